/*
 * Orders WidgetQuote.Item values by compareById; any other element type fails the cast with
 * ClassCastException.
 */
package com.fentador.guanji;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return WidgetQuote.compareById((WidgetQuote.Item) a, (WidgetQuote.Item) b);
    }
}
