/*
 * Turns a mask of the TypeBits bits into an android.view.WindowInsets.Type mask: 1 status bars,
 * 2 navigation bars, 4 caption bar, 8 ime, 16 system gestures, 32 tappable element, 64 mandatory
 * system gestures and 128 display cutout. Bits 256 and 512 have no platform type here.
 */
package viewcompat;

import android.view.WindowInsets;

public final class TypeMaskMapperOne {
    public static int toPlatform(int type) {
        int result = 0;
        if ((type & 1) != 0) result |= WindowInsets.Type.statusBars();
        if ((type & 2) != 0) result |= WindowInsets.Type.navigationBars();
        if ((type & 4) != 0) result |= WindowInsets.Type.captionBar();
        if ((type & 8) != 0) result |= WindowInsets.Type.ime();
        if ((type & 16) != 0) result |= WindowInsets.Type.systemGestures();
        if ((type & 32) != 0) result |= WindowInsets.Type.tappableElement();
        if ((type & 64) != 0) result |= WindowInsets.Type.mandatorySystemGestures();
        if ((type & 128) != 0) result |= WindowInsets.Type.displayCutout();
        return result;
    }
}
