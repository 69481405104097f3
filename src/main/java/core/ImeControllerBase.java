/*
 * Base of the soft-keyboard controllers, and the result type of IntentContract.createOptions: it
 * holds a kind and a value. When the value is a View, showImeInsets and hideImeInsets show and hide
 * the soft keyboard for that view through the input method manager; otherwise they do nothing.
 */
package core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ImeControllerBase {
    public final int type;
    public final Object value;

    public ImeControllerBase(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public void showImeInsets() {
        if (value instanceof View) {
            View view = (View) value;
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        }
    }

    public void hideImeInsets() {
        if (value instanceof View) {
            View view = (View) value;
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
