/*
 * A snapshot of window insets, held as the platform WindowInsets it was taken from; the snapshot
 * made without one holds zero insets for every type. Its source answers getInsets for a type mask
 * of the TypeBits bits, translated to the platform types through TypeMaskMapperTwo.
 */
package viewcompat;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class InsetsSnapshot {
    public final WindowInsets platformInsets;
    public final Source source = new Source();

    public InsetsSnapshot() {
        this(null);
    }

    public InsetsSnapshot(WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }

    public final class Source {
        public graphics.InsetValues getInsets(int typeMask) {
            return graphics.InsetValues.of(platformInsets == null
                    ? Insets.NONE
                    : platformInsets.getInsets(TypeMaskMapperTwo.toPlatform(typeMask)));
        }
    }
}
