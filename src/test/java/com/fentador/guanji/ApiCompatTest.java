/*
 * Calls the ApiCompat and ShortcutCompat static helpers on real platform builders and views, then
 * reads the built objects back to check that each setter reached its target. The first test covers
 * a ContentInfo builder and a RemoteViews made from the app's large widget layout. The second
 * covers a ShortcutInfo builder and an EditorInfo.
 */
package com.fentador.guanji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AnalogClock;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void contentInfoAndRemoteViewSettersReachTheViews() {
        Bundle extras = new Bundle();
        // The builder is created from a plain-text ClipData and the clipboard source; flags, link
        // URI and extras are then set only through the helpers, and build() shows the flags and
        // link took effect.
        ContentInfo.Builder b = ApiCompat.createContentInfoBuilder(ClipData.newPlainText("t", "x"), ContentInfo.SOURCE_CLIPBOARD);
        ApiCompat.setContentFlags(b, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT);
        ApiCompat.setContentLinkUri(b, Uri.parse("https://example.org/"));
        ApiCompat.setContentExtras(b, extras);
        ContentInfo info = b.build();
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.getFlags());
        assertEquals("https://example.org/", info.getLinkUri().toString());

        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_ganzhi_large);
        // Two colors are passed; after apply, the TextView in this test's configuration must show
        // the first one, 0xFF112233.
        ApiCompat.setRemoteTextColor(views, R.id.w_date, 0xFF112233, 0xFFEEDDCC);
        ApiCompat.setRemoteDialTintList(views, R.id.w_analog, ColorStateList.valueOf(0xFF445566));
        // apply inflates the RemoteViews into real views under a throwaway FrameLayout, so the
        // checks read what a host would draw.
        View v = views.apply(ctx, new FrameLayout(ctx));
        assertEquals(0xFF112233, ((TextView) v.findViewById(R.id.w_date)).getCurrentTextColor());
        assertEquals(0xFF445566, ((AnalogClock) v.findViewById(R.id.w_analog)).getDialTintList().getDefaultColor());
    }

    @Test
    public void shortcutBuilderSettersAndEditorMimeTypes() {
        ShortcutInfo.Builder b = ShortcutCompat.createShortcutBuilder(ctx, "sc_ai");
        b.setShortLabel("AI").setIntent(new Intent(Intent.ACTION_VIEW));
        ShortcutCompat.setShortcutLongLabel(b, "AI chat");
        ShortcutCompat.setShortcutIcon(b, Icon.createWithResource(ctx, R.drawable.gj_sc_ai));
        PersistableBundle extras = new PersistableBundle();
        extras.putString("k", "v");
        ShortcutCompat.setShortcutExtras(b, extras);
        // After resetShortcutRank the built shortcut must report rank 0.
        ShortcutCompat.resetShortcutRank(b);
        ShortcutInfo s = b.build();
        assertEquals("AI chat", s.getLongLabel());
        assertEquals("v", s.getExtras().getString("k"));
        assertEquals(0, s.getRank());

        EditorInfo editor = new EditorInfo();
        String[] types = {"image/*"};
        // The editor's contentMimeTypes must hold the same entries as the array passed in.
        ShortcutCompat.setEditorMimeTypes(editor, types);
        assertArrayEquals(types, editor.contentMimeTypes);
    }
}
