package com.fentador.guanji;

/**
 * 条形 Widget，全部行为继承自 {@link GanzhiWidget}。
 */
public class GanzhiWidgetBar extends GanzhiWidget {}
