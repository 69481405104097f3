package com.fentador.guanji;

/** 方形宫格。逻辑全部在 {@link GanzhiWidget}。 */
public class GanzhiWidgetSquare extends GanzhiWidget {
}
