/*
 * The platform View.AccessibilityDelegate of an AccessibilityDelegateCompat: set it on a view and
 * the view's actions, event and node-info initialisation go to the compat.
 */
package viewcompat;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.NodeInfoWrapper;

public final class DelegateBridge extends View.AccessibilityDelegate {
    public final AccessibilityDelegateCompat compat;

    public DelegateBridge(AccessibilityDelegateCompat compat) {
        this.compat = compat;
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return compat.performAccessibilityAction(host, action, args);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        compat.onInitializeEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        compat.onInitializeNodeInfo(host, new NodeInfoWrapper(info));
    }
}
