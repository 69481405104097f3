package com.fentador.guanji;

/** 大宫格。逻辑全部在 {@link GanzhiWidget}。 */
public class GanzhiWidgetLarge extends GanzhiWidget {
}
