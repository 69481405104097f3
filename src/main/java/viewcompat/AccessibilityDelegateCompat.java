/*
 * Wraps a platform View.AccessibilityDelegate and forwards event and node-info initialisation to
 * it. It adds a fallback for clicks on ClickableSpans that are stored in the host's view tags.
 * Each instance builds a DelegateBridge around itself at construction.
 */
package viewcompat;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import accessibility.ActionWrapper;
import accessibility.NodeInfoWrapper;

public class AccessibilityDelegateCompat {
    /**
     * Shared delegate used by the no-argument constructor, so default wrappers forward to a plain
     * View.AccessibilityDelegate.
     */
    public static final View.AccessibilityDelegate defaultDelegate = new View.AccessibilityDelegate();
    public final View.AccessibilityDelegate delegate;
    public final DelegateBridge bridge;

    public AccessibilityDelegateCompat() {
        this(defaultDelegate);
    }

    public AccessibilityDelegateCompat(View.AccessibilityDelegate delegate) {
        this.delegate = delegate;
        bridge = new DelegateBridge(this);
    }

    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        List<ActionWrapper> actions = (List<ActionWrapper>) host
                .getTag(2131296531);
        if (actions == null)
            actions = Collections.emptyList();
        // scans the registered actions for the requested id
        int i = 0;
        for (; i < actions.size()
                && actions.get(i).action.getId() != action; i++) {
        }
        // A registered action with a command is performed first, then the wrapped delegate gets
        // its chance. The span fallback runs only when both return false and the action id
        // matches the clickable-span action.
        boolean handled = i < actions.size() && actions.get(i).command != null
                && actions.get(i).command.test(host, args);
        if (!handled) handled = delegate.performAccessibilityAction(host, action, args);
        if (!handled && action == 2131296269)
            if (args != null) {
                CharSequence text;
                // -1 marks a missing id; if no span is registered under the id, the lookup yields
                // null and the method returns false.
                int spanId = args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);
                SparseArray<WeakReference<ClickableSpan>> spans = (SparseArray<WeakReference<ClickableSpan>>) host
                        .getTag(2131296532);
                if (spans != null) {
                    WeakReference<ClickableSpan> span = spans.get(spanId);
                    if (span != null) {
                        ClickableSpan clickableSpan = span.get();
                        if (clickableSpan != null) {
                            // The span is clicked only if it still appears in the host's current
                            // accessibility text, so a span stored for older text is ignored even
                            // while its weak reference is alive.
                            text = host.createAccessibilityNodeInfo().getText();
                            ClickableSpan[] textSpans;
                            if (text instanceof Spanned) {
                                textSpans = ((Spanned) text)
                                        .getSpans(0, text.length(), ClickableSpan.class);
                            } else {
                                textSpans = null;
                            }
                            for (int k = 0; textSpans != null && k < textSpans.length; k++) {
                                if (clickableSpan.equals(textSpans[k])) {
                                    clickableSpan.onClick(host);
                                    return true;
                                }
                            }
                        }
                    }
                }
                // Reached when the span is gone, collected or no longer in the text; null args
                // instead fall through to the delegate's result.
                return false;
            }

        return handled;
    }

    public void onInitializeEvent(View host, AccessibilityEvent event) {
        delegate.onInitializeAccessibilityEvent(host, event);
    }

    public void onInitializeNodeInfo(View host, NodeInfoWrapper info) {
        // Passes the platform node held by the wrapper, so the delegate edits the same object the
        // wrapper exposes.
        delegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo);
    }
}
