/*
 * Shows and hides the soft keyboard for the attached view through its WindowInsetsController. It
 * falls back to the base class when there is no view or controller. The view field must be set
 * before either call for the platform path to be used.
 */
package viewcompat;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImeVisibilityController extends core.ImeControllerBase {
    public View view;

    public ImeVisibilityController(int type, Object value) {
        super(type, value);
    }

    @Override
    public final void showImeInsets() {
        View view = this.view;
        if (view != null) {
            if (Build.VERSION.SDK_INT < 33) {
                ((InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE)).isActive();
            }
        }
        // With no view there is no controller, so only the base showImeInsets takes effect; the
        // base call also runs after a successful show.
        WindowInsetsController windowInsetsController = view != null
                ? view.getWindowInsetsController()
                : null;
        if (windowInsetsController != null) {
            windowInsetsController.show(WindowInsets.Type.ime());
        }
        super.showImeInsets();
    }

    @Override
    public final void hideImeInsets() {
        View v = view;
        WindowInsetsController windowInsetsController = v != null
                ? v.getWindowInsetsController()
                : null;
        if (windowInsetsController != null) {
            // The flag is handed to ImeControllableListener. If it is still false after
            // registration, the input method manager hides the keyboard directly before the
            // controller hides the ime type.
            AtomicBoolean imeControllable = new AtomicBoolean(false);
            WindowInsetsController.OnControllableInsetsChangedListener listener = new ImeControllableListener(
                    imeControllable);
            windowInsetsController.addOnControllableInsetsChangedListener(listener);
            if (!imeControllable.get()) {
                if (v != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            // The listener is only needed during this call, so it is detached before hiding.
            windowInsetsController.removeOnControllableInsetsChangedListener(listener);
            windowInsetsController.hide(WindowInsets.Type.ime());
            return;
        }
        // The base hideImeInsets runs only when there is no controller, unlike showImeInsets.
        super.hideImeInsets();
    }
}
