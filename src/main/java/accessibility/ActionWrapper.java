/*
 * One accessibility action registered on a view: action holds the platform
 * AccessibilityNodeInfo.AccessibilityAction.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public final class ActionWrapper {
    public final Object action;

    public ActionWrapper(AccessibilityNodeInfo.AccessibilityAction action) {
        this.action = action;
    }
}
