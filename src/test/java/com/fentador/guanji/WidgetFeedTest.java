/*
 * The quote feed the widget fetches: the page sets a feed and the server's base through
 * GjWidget.setFeed, and a refresh past the feed's ttl asks the quote-feed stand-in (FeedServer) on
 * loopback. A large widget bound through Robolectric's ShadowAppWidgetManager shows the quote.
 */
package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.TextView;

import com.fentador.guanji.feed.FeedServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetFeedTest {
    /** The feed the page hands over itself: one quote, asked again after 60 seconds. */
    private static final String PAGE = "{\"ok\":true,\"ver\":1,\"ttl\":60,\"days\":[],"
            + "\"pool\":[{\"id\":\"page\",\"zh\":\"\u9875\u9762\u4e4b\u8a00\",\"en\":\"Said by the page\"}]}";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
    private FeedServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Binds a large widget shown at 320 x 400 dp, as a launcher does. */
    private int place(int id) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(ctx, GanzhiWidgetLarge.class);
        shadowOf(awm).addBoundWidget(id, info);
        Bundle options = new Bundle();
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(Arrays.asList(new SizeF(320, 400))));
        awm.updateAppWidgetOptions(id, options);
        return id;
    }

    /** Starts the stand-in over quotes and the app, and sets the page's feed with the stand-in's base. */
    private void setFeed(Path quotes) throws Exception {
        server = new FeedServer(quotes);
        String base = server.start();
        MainActivity a = AppStart.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        JSONObject r = AppStart.call(a, "GjWidget", "setFeed",
                new JSONObject().put("json", PAGE).put("base", base).toString());
        assertTrue(r.getJSONObject("data").getBoolean("ok"));
    }

    /**
     * Moves the last fetch time back by seconds, as if that much time had passed, sends the alarm's
     * refresh broadcast and waits for a fetch it started.
     */
    private void refreshAfter(long seconds) throws InterruptedException {
        SharedPreferences prefs = WidgetPalette.prefs(ctx);
        prefs.edit().putLong(GanzhiWidget.KEY_FEED_TS, prefs.getLong(GanzhiWidget.KEY_FEED_TS, 0L) - seconds * 1000L)
                .commit();
        ctx.sendBroadcast(new Intent(GanzhiWidget.ACTION_REFRESH).setClass(ctx, GanzhiWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("gj-widget-feed".equals(t.getName())) t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String quote(int id) {
        View v = shadowOf(awm).getViewFor(id);
        assertNotNull("widget " + id + " not drawn", v);
        return ((TextView) v.findViewById(R.id.w_quote)).getText().toString();
    }

    private String stored() {
        return WidgetPalette.prefs(ctx).getString(GanzhiWidget.KEY_FEED_JSON, "");
    }

    @Test
    public void refreshPastTheTtlFetchesTheFeedAndShowsTodaysQuote() throws Exception {
        int id = place(71);
        setFeed(Paths.get(FeedServer.QUOTES));
        assertEquals("Said by the page", quote(id));
        refreshAfter(61);
        WidgetQuote.Feed fed = WidgetQuote.parseFeed(stored());
        String today = GanzhiWidget.dayKey(System.currentTimeMillis());
        WidgetQuote.Day day = null;
        for (WidgetQuote.Day d : fed.days) if (d.d.equals(today)) day = d;
        assertNotNull("no day " + today + " in " + stored(), day);
        assertEquals(WidgetQuote.dayText(day, GanzhiWidget.langOf(ctx.getResources())), quote(id));
    }

    @Test
    public void badAnswerIsNotKeptNorAskedAgainBeforeTheTtlAndNoAnswerKeepsTheOldFeed() throws Exception {
        int id = place(72);
        Path quotes = tmp.getRoot().toPath().resolve("quotes.tsv");
        setFeed(quotes); // no quote file yet: the server answers {"ok":false}
        refreshAfter(61);
        assertEquals(PAGE, stored());
        assertEquals("Said by the page", quote(id));
        // The server would now answer a good feed, but the bad answer's ttl has not passed.
        Files.copy(Paths.get(FeedServer.QUOTES), quotes);
        refreshAfter(30);
        assertEquals(PAGE, stored());
        // Past the ttl nothing answers: the old feed stays and every widget is drawn, a new one too.
        server.stop();
        server = null;
        int added = place(73);
        refreshAfter(31);
        assertEquals(PAGE, stored());
        assertEquals("Said by the page", quote(id));
        assertEquals("Said by the page", quote(added));
    }

    @Test
    public void validFeedAndParseFeedRejectWhatIsNotAFeed() {
        assertTrue(WidgetQuote.validFeed(PAGE));
        char[] big = new char[262_145];
        Arrays.fill(big, ' ');
        for (String bad : new String[]{null, "", "{\"ok\":true,", "[]", "{\"ok\":true}", "{\"days\":[]}",
                "{\"ok\":true,\"days\":[]}" + new String(big)}) {
            assertFalse(bad, WidgetQuote.validFeed(bad));
        }
        for (String bad : new String[]{"[1]", "{\"ok\":true,\"days\":7}"}) {
            try {
                WidgetQuote.parseFeed(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        WidgetQuote.Feed f = WidgetQuote.parseFeed("{\"ok\":true,\"days\":[3,{\"d\":\"2025-06-15\"}]}");
        assertEquals(1, f.days.size());
        assertEquals(21_600L, f.ttl);
        assertTrue(f.pool.isEmpty());
    }
}
