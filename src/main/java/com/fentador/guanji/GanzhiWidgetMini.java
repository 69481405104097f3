package com.fentador.guanji;

/** 最小宫格。逻辑全部在 {@link GanzhiWidget}。 */
public class GanzhiWidgetMini extends GanzhiWidget {
}
