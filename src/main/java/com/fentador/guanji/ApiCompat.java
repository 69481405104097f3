/*
 * Static one-call wrappers over Android platform classes for font building, text shaping,
 * ContentInfo.Builder setup, and RemoteViews creation and colour setters. Each method makes
 * exactly one platform call with its arguments unchanged, so the platform's own preconditions and
 * exceptions apply as they are.
 */
package com.fentador.guanji;

import android.content.ClipData;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.widget.RemoteViews;

import java.util.HashMap;

public abstract class ApiCompat {

    public static Font.Builder createFontBuilder(Font font) {
        return new android.graphics.fonts.Font.Builder(font);
    }

    public static Font getGlyphFont(PositionedGlyphs glyphs) {
        // Takes the font of glyph 0; for a run from shapeSpaceRun, that is the font the paint
        // resolved for the space.
        return glyphs.getFont(0);
    }

    public static PositionedGlyphs shapeSpaceRun(Paint paint) {
        // Shapes only the single-space string: range 0..1, context 0..1, placed at origin (0, 0),
        // left to right.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    public static ContentInfo.Builder createContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static RemoteViews createRemoteViews(HashMap viewsBySize) {
        // The raw map goes straight to the platform's map constructor, so its keys and values must
        // be the types that constructor takes.
        return new RemoteViews(viewsBySize);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setContentLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setContentExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }

    public static void setRemoteTextColor(RemoteViews views, int viewId, int color, int nightColor) {
        // The string names the setter invoked on the target view; color applies in normal mode and
        // nightColor in night mode.
        views.setColorInt(viewId, "setTextColor", color, nightColor);
    }

    public static void setRemoteDialTintList(RemoteViews views, int viewId, ColorStateList tint) {
        // The single-list variants set one list for every mode, and the Lists variants take a
        // second list for night mode.
        views.setColorStateList(viewId, "setDialTintList", tint);
    }

    public static void setRemoteDialTintLists(RemoteViews views, int viewId, ColorStateList tint, ColorStateList nightTint) {
        views.setColorStateList(viewId, "setDialTintList", tint, nightTint);
    }

    public static void setRemoteColorFilter(RemoteViews views, int viewId, int color, int nightColor) {
        views.setColorInt(viewId, "setColorFilter", color, nightColor);
    }

    public static void setRemoteHourHandTintList(RemoteViews views, int viewId, ColorStateList tint) {
        views.setColorStateList(viewId, "setHourHandTintList", tint);
    }

    public static void setRemoteHourHandTintLists(RemoteViews views, int viewId, ColorStateList tint, ColorStateList nightTint) {
        views.setColorStateList(viewId, "setHourHandTintList", tint, nightTint);
    }

    public static void setRemoteMinuteHandTintList(RemoteViews views, int viewId, ColorStateList tint) {
        views.setColorStateList(viewId, "setMinuteHandTintList", tint);
    }

    public static void setRemoteMinuteHandTintLists(RemoteViews views, int viewId, ColorStateList tint, ColorStateList nightTint) {
        views.setColorStateList(viewId, "setMinuteHandTintList", tint, nightTint);
    }

    public static void setRemoteSecondHandTintList(RemoteViews views, int viewId, ColorStateList tint) {
        views.setColorStateList(viewId, "setSecondHandTintList", tint);
    }

    public static void setRemoteSecondHandTintLists(RemoteViews views, int viewId, ColorStateList tint, ColorStateList nightTint) {
        views.setColorStateList(viewId, "setSecondHandTintList", tint, nightTint);
    }
}
