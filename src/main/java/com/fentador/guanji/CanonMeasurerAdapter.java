/*
 * One object serves three interfaces by forwarding each call unchanged to a static helper: zone
 * canonicalisation, system-bar padding of a view, and em-based text width.
 */
package com.fentador.guanji;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class CanonMeasurerAdapter implements WidgetHemi.Canon, OnApplyWindowInsetsListener, WidgetFit.Measurer {
    @Override
    public String of(String id) {
        return WidgetHemi.canonicalZone(id);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return GanzhiWidgetConfigActivity.padForSystemBars(view, insets);
    }

    @Override
    public float width(String text, float size, int face) {
        return WidgetFit.emWidth(text, size, face);
    }
}
