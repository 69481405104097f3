/*
 * Builds a launch Intent from an input and turns the returned Intent and result code into an
 * output; options default to null.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import core.ImeControllerBase;

public abstract class IntentContract {

    public abstract Intent createIntent(Context context, Object input);

    public ImeControllerBase createOptions(Context context, Object input) {
        return null;
    }

    public abstract Object parseResult(Intent intent, int resultCode);

}
