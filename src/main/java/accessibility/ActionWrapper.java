/*
 * One accessibility action registered on a view: action holds the platform
 * AccessibilityNodeInfo.AccessibilityAction, and command, when set, performs it on the view.
 */
package accessibility;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.BiPredicate;

public final class ActionWrapper {
    public final AccessibilityNodeInfo.AccessibilityAction action;
    public final BiPredicate<View, Bundle> command;

    public ActionWrapper(AccessibilityNodeInfo.AccessibilityAction action,
                         BiPredicate<View, Bundle> command) {
        this.action = action;
        this.command = command;
    }
}
