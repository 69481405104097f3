/*
 * Static wrappers around ShortcutInfo.Builder setup and one EditorInfo field, each making a single
 * platform call with its arguments.
 */
package com.fentador.guanji;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.view.inputmethod.EditorInfo;

public abstract class ShortcutCompat {

    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /** 空操作。 */
    public static void noOp() {}

    public static void clearDisabledMessage(ShortcutInfo.Builder builder) {
        // Passes null, which leaves the shortcut with no disabled message.
        builder.setDisabledMessage(null);
    }

    public static void setShortcutIcon(ShortcutInfo.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }

    public static void setShortcutExtras(ShortcutInfo.Builder builder, PersistableBundle extras) {
        builder.setExtras(extras);
    }

    public static void setShortcutLongLabel(ShortcutInfo.Builder builder, String longLabel) {
        builder.setLongLabel(longLabel);
    }

    public static void setEditorMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the caller's array itself, so later changes to that array are seen through the
        // EditorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static void resetShortcutRank(ShortcutInfo.Builder builder) {
        // Sets the rank explicitly to 0 instead of leaving it unset.
        builder.setRank(0);
    }
}
