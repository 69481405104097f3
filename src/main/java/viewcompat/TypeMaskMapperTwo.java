/*
 * Maps as TypeMaskMapperOne does and adds bit 512, the system overlays (platform API 34).
 */
package viewcompat;

import android.view.WindowInsets;

public final class TypeMaskMapperTwo {
    public static int toPlatform(int type) {
        int result = TypeMaskMapperOne.toPlatform(type);
        if ((type & 512) != 0) result |= WindowInsets.Type.systemOverlays();
        return result;
    }
}
