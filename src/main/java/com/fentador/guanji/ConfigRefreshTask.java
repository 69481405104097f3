/*
 * Captures an activity, two radio groups, a label, an anchor view, a checked flag and a switch
 * when built. On run() it passes them unchanged to
 * GanzhiWidgetConfigActivity.updateDependentViews, so the update can be queued anywhere a Runnable
 * is accepted.
 */
package com.fentador.guanji;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

public final class ConfigRefreshTask implements Runnable {
    public final GanzhiWidgetConfigActivity activity;
    public final RadioGroup firstRadioGroup;
    public final RadioGroup secondRadioGroup;
    public final TextView label;
    public final View anchorView;
    /**
     * checked is fixed when the task is built, so it holds the state at that moment, not at the
     * time run() executes.
     */
    public final boolean checked;
    public final Switch toggleSwitch;

    public ConfigRefreshTask(GanzhiWidgetConfigActivity activity, RadioGroup firstRadioGroup, RadioGroup secondRadioGroup, TextView label, View anchorView, boolean checked, Switch toggleSwitch) {
        this.activity = activity;
        this.firstRadioGroup = firstRadioGroup;
        this.secondRadioGroup = secondRadioGroup;
        this.label = label;
        this.anchorView = anchorView;
        this.checked = checked;
        this.toggleSwitch = toggleSwitch;
    }

    @Override
    public final void run() {
        // Fields are forwarded in constructor order, and the helper's parameter order must match
        // that order.
        GanzhiWidgetConfigActivity.updateDependentViews(activity, firstRadioGroup, secondRadioGroup, label, anchorView, checked, toggleSwitch);
    }
}
