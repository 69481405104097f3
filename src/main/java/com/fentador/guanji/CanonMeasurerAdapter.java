/*
 * One object serves three interfaces by forwarding each call unchanged to a static helper: zone
 * canonicalisation, system-bar padding of a view, and em-based text width.
 */
package com.fentador.guanji;

import android.view.View;

import viewcompat.p1_2;

public final class CanonMeasurerAdapter implements WidgetHemi.Canon, e0.u_2, WidgetFit.Measurer {
    @Override
    public String of(String id) {
        return WidgetHemi.canonicalZone(id);
    }

    @Override
    public p1_2 f(View view, p1_2 insets) {
        return GanzhiWidgetConfigActivity.padForSystemBars(view, insets);
    }

    @Override
    public float width(String text, float textSize, int textStyle) {
        return WidgetFit.emWidth(text, textSize, textStyle);
    }
}
