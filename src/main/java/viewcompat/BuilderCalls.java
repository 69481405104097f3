/*
 * The calls made on the platform WindowInsets.Builder: setInsets stores insets for a platform type
 * mask.
 */
package viewcompat;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class BuilderCalls {
    public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }
}
