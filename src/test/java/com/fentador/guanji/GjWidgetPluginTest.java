package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;
import android.widget.RemoteViews;

import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GjWidgetPluginTest.Launcher.class)
public class GjWidgetPluginTest {
    /** The launcher: takes the pin as Robolectric does and keeps the preview it was shown. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        static RemoteViews preview;

        @Implementation(minSdk = 26)
        @Override protected boolean requestPinAppWidget(ComponentName p, Bundle extras, PendingIntent cb) {
            preview = extras.getParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW);
            return super.requestPinAppWidget(p, extras, cb);
        }
    }

    /** The WebView's renderer: lays out and writes a two-page PDF. */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
                                               LayoutResultCallback r, Bundle e) {
                    r.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }
                @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c,
                                              WriteResultCallback r) {
                    try {
                        new FileOutputStream(d.getFileDescriptor()).write("%PDF\n/Type /Page\n/Type /Page\n".getBytes());
                        r.onWriteFinished(p);
                    } catch (IOException ex) { r.onWriteFailed(ex.toString()); }
                }
            };
        }
    }

    /** The device's PDF renderer: counts the page objects. */
    @Implements(android.graphics.pdf.PdfRenderer.class)
    public static class Pages {
        private int n;
        @Implementation protected void __constructor__(ParcelFileDescriptor in) throws IOException {
            byte[] b = new byte[256];
            n = new String(b, 0, new FileInputStream(in.getFileDescriptor()).read(b)).split("/Type /Page").length - 1;
        }
        @Implementation protected int getPageCount() { return n; }
        @Implementation protected void close() { }
    }

    /** The system print service: takes the job as "created", keeps its adapter, answers its state. */
    @Implements(PrintManager.class)
    public static class PrintService {
        @RealObject PrintManager real;
        static PrintDocumentAdapter adapter;
        static PrintJobInfo info;

        @Implementation protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes at) throws Exception {
            adapter = a;
            return job(PrintJobInfo.STATE_CREATED, real);
        }
        @Implementation protected PrintJobInfo getPrintJobInfo(PrintJobId id) { return info; }
    }

    private static PrintJob job(int state, PrintManager pm) throws Exception {
        PrintService.info = new PrintJobInfo();
        PrintService.info.setState(state);
        Constructor<PrintJob> c = PrintJob.class.getDeclaredConstructor(PrintJobInfo.class, PrintManager.class);
        c.setAccessible(true);
        return c.newInstance(PrintService.info, pm);
    }

    private static String send(MainActivity a, String method, String options) throws Exception {
        return AppStart.send(a, "GjWidget", method, options);
    }

    private static JSONObject answer(MainActivity a, String id) throws Exception {
        return AppStart.answer(a, id).getJSONObject("data");
    }

    private static JSONObject call(MainActivity a, String method, String options) throws Exception {
        JSONObject r = AppStart.call(a, "GjWidget", method, options);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    private static MainActivity start() {
        return AppStart.launch(new Intent(Intent.ACTION_MAIN));
    }

    private static void focus(Activity a, boolean on) {
        ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(on);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher lists the five providers from the manifest and has placed widget id of provider p. */
    private static AppWidgetManager place(Context c, Class<?> p, int id) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        for (Class<?> cls : GanzhiWidget.PROVIDERS) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(c, cls);
            shadowOf(m).addInstalledProvider(info);
        }
        if (p != null) shadowOf(m).bindAppWidgetId(id, new ComponentName(c, p));
        return m;
    }

    @Test
    public void setBarsPaintsSavesAndReappliesTheBars() throws Exception {
        MainActivity a = start();
        call(a, "setBars", "{\"top\":\"#112233\",\"bottom\":\"#445566\",\"dark\":true}");
        SharedPreferences sp = a.getSharedPreferences(GjBars.PREF, Context.MODE_PRIVATE);
        assertEquals(0xFF445566, sp.getInt("bottom", 0));
        assertEquals(0xFF112233, shadowOf(a.getBridge().getWebView()).getBackgroundColor());
        assertFalse(new WindowInsetsControllerCompat(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
        a.getWindow().getDecorView().setBackground(null);
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        assertTrue(a.getWindow().getDecorView().getBackground() instanceof GjBars.SplitBg);

        JSONObject bad = AppStart.call(a, "GjWidget", "setBars", "{\"top\":\"red\"}");
        assertEquals("bad_args", bad.getJSONObject("error").getString("message"));
    }

    @Test
    public void gjBarsParseTakesOnlyHashAndSixHexDigits() {
        assertEquals(Integer.valueOf(0xFF1A2B3C), GjBars.parse("#1A2B3C"));
        assertEquals(Integer.valueOf(0xFFABCDEF), GjBars.parse("#abcdef"));
        for (String s : new String[] {null, "", "#FFF", "1A2B3C", "#1A2B3C4D", "#GGGGGG"}) assertNull(s, GjBars.parse(s));
    }

    @Test
    public void setFeedSavesAValidFeedWithItsBaseAndRedraws() throws Exception {
        MainActivity a = start();
        AppWidgetManager m = place(a, GanzhiWidgetMini.class, 41);
        String feed = "{\"ok\":true,\"ver\":3,\"days\":[]}";
        assertTrue(call(a, "setFeed", new JSONObject().put("json", feed).put("base", "http://127.0.0.1:8080").toString()).getBoolean("ok"));
        SharedPreferences sp = WidgetPalette.prefs(a);
        assertEquals(feed, sp.getString(GanzhiWidget.KEY_FEED_JSON, ""));
        assertEquals("http://127.0.0.1:8080", sp.getString(GanzhiWidget.KEY_FEED_BASE, ""));
        assertEquals(3, sp.getLong(GanzhiWidget.KEY_FEED_VER, 0));
        assertNotNull(shadowOf(m).getViewFor(41));

        assertFalse(call(a, "setFeed", "{\"json\":\"{\\\"ok\\\":false,\\\"days\\\":[]}\"}").getBoolean("ok"));
        assertEquals(feed, sp.getString(GanzhiWidget.KEY_FEED_JSON, ""));
    }

    @Test
    public void setThemeSavesHemisphereAndPlaceOnlyWhenSent() throws Exception {
        MainActivity a = start();
        call(a, "setTheme", "{\"palette\":\"wood\",\"appearance\":\"dark\",\"style\":\"ink\",\"quote\":false}");
        SharedPreferences sp = WidgetPalette.prefs(a);
        assertEquals(WidgetPalette.normalizeKey("wood") + " dark ink off", sp.getString(WidgetPalette.KEY_APP_PALETTE, "")
                + " " + sp.getString(WidgetPalette.KEY_APP_APPEARANCE, "") + " " + sp.getString(WidgetPalette.KEY_APP_STYLE, "")
                + " " + sp.getString(WidgetPalette.KEY_APP_QUOTE, ""));
        assertFalse(sp.contains(WidgetHemi.KEY_TZ) || sp.contains(WidgetPlace.KEY_LNG));

        call(a, "setTheme", "{\"hemiTz\":\"Australia/Sydney\",\"hemiSouth\":true,\"placeLng\":151.2}");
        assertEquals("ink", sp.getString(WidgetPalette.KEY_APP_STYLE, ""));
        assertEquals("1 151.2 Australia/Sydney", sp.getString(WidgetHemi.KEY_SOUTH, "") + " "
                + sp.getString(WidgetPlace.KEY_LNG, "") + " " + sp.getString(WidgetPlace.KEY_TZ, ""));
    }

    @Test
    public void refreshRedrawsPlacedWidgets() throws Exception {
        MainActivity a = start();
        AppWidgetManager m = place(a, GanzhiWidgetBar.class, 42);
        call(a, "refresh", "{}");
        assertNotNull(shadowOf(m).getViewFor(42));
    }

    @Test
    public void getStatusCountsPlacedWidgetsBySize() throws Exception {
        MainActivity a = start();
        place(a, GanzhiWidgetBar.class, 51);
        place(a, GanzhiWidgetMini.class, 52);
        shadowOf(place(a, GanzhiWidgetMini.class, 53)).setRequestPinAppWidgetSupported(true);
        JSONObject s = call(a, "getStatus", "{}");
        assertEquals("android true 3 [\"mini\",\"bar\"] 35", s.getString("platform") + " " + s.getBoolean("pinSupported")
                + " " + s.getInt("installed") + " " + s.getJSONArray("sizes") + " " + s.getString("osVersion"));
        assertFalse(s.getBoolean("harmony") || s.getBoolean("hmContainer"));
        assertEquals("", s.getString("harmonyVer") + s.getString("hmSig"));
    }

    @Test
    public void requestPinPinsWithPreviewAndRaisesPinnedEvent() throws Exception {
        MainActivity a = start();
        assertEquals("{\"ok\":false,\"supported\":false,\"shown\":false}", call(a, "requestPin", "{\"size\":\"bar\"}").toString());
        AppWidgetManager m = place(a, null, 0);
        shadowOf(m).setRequestPinAppWidgetSupported(true);
        focus(a, true);
        String id = send(a, "requestPin", "{\"size\":\"bar\"}");
        focus(a, false); // the launcher's pin dialog takes the window's focus
        assertEquals("{\"ok\":true,\"supported\":true,\"shown\":true}", answer(a, id).toString());
        assertEquals(R.layout.widget_ganzhi_bar, Launcher.preview.getLayoutId());
        int bar = m.getAppWidgetIds(new ComponentName(a, GanzhiWidgetBar.class))[0];
        assertNotNull(shadowOf(m).getViewFor(bar));
        String event = "triggerEvent(\"gjWidgetPinned\", \"window\", {\"id\":" + bar + ",\"size\":\"bar\"})";
        assertTrue(AppStart.SCRIPTS.toString(), AppStart.SCRIPTS.stream().anyMatch(js -> js.contains(event)));
    }

    @Test
    public void pinShortcutPinsTheLauncherEntry() throws Exception {
        MainActivity a = start();
        focus(a, true);
        JSONObject r = call(a, "pinShortcut", "{\"id\":\"sc_ai\",\"title\":\" \\t \"}");
        assertEquals("{\"ok\":true,\"supported\":true,\"shown\":false}", r.toString());
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        ShortcutInfo ai = sm.getPinnedShortcuts().get(0);
        assertEquals(a.getString(R.string.gj_sc_ai), ai.getShortLabel() + "");
        assertEquals(a.getString(R.string.gj_sc_ai), ai.getLongLabel() + "");
        assertEquals(R.drawable.gj_sc_ai, ai.getIcon().getResId());
        Intent open = ai.getIntent();
        assertEquals(new ComponentName(a, MainActivity.class), open.getComponent());
        assertEquals("com.fentador.guanji.ROUTE sc_ai", open.getAction() + " " + open.getStringExtra("gj_route"));

        assertEquals("{\"ok\":false,\"supported\":true,\"shown\":false}", call(a, "pinShortcut", "{\"id\":\"sc_x\"}").toString());
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        assertFalse(call(a, "pinShortcut", "{\"id\":\"sc_paipan\"}").getBoolean("supported"));
    }

    @Test
    public void setShortcutsWritesTheBatchAndDisablesAiWhenLeftOut() throws Exception {
        MainActivity a = start();
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        call(a, "pinShortcut", "{\"id\":\"sc_ai\"}");
        JSONObject r = call(a, "setShortcuts", "{\"items\":[{\"id\":\"sc_paipan\",\"title\":\"Chart\\u0007 of the day\"}]}");
        assertEquals("{\"ok\":true,\"count\":1,\"supported\":true}", r.toString());
        ShortcutInfo p = sm.getDynamicShortcuts().get(0);
        assertEquals("Chart of the day", p.getShortLabel() + "");
        assertEquals(R.drawable.gj_sc_paipan, p.getIcon().getResId());
        ShortcutInfo ai = sm.getPinnedShortcuts().get(0);
        assertThrows(IllegalArgumentException.class, () -> sm.createShortcutResultIntent(ai)); // disabled
        assertTrue(call(a, "pinShortcut", "{\"id\":\"sc_ai\"}").getBoolean("ok")); // enabled again first
    }

    @Test
    public void gjShortcutsSetDropsRepeatsAndCutsToTheDeviceLimit() throws Exception {
        Context c = start();
        ShortcutManager sm = c.getSystemService(ShortcutManager.class);
        assertEquals(2, GjShortcuts.set(c, new JSONArray(
                "[{\"id\":\"sc_ai\"},{\"id\":\"sc_ai\",\"title\":\"2nd\"},\"sc_x\",{\"id\":\"sc_x\"},{\"id\":\"sc_paipan\"}]")));
        assertEquals(2, sm.getDynamicShortcuts().size());
        assertEquals(c.getString(R.string.gj_sc_ai), sm.getDynamicShortcuts().stream()
                .filter(s -> s.getId().equals("sc_ai")).findFirst().get().getShortLabel() + "");
        shadowOf(sm).setMaxShortcutCountPerActivity(1);
        assertEquals(1, GjShortcuts.set(c, new JSONArray("[{\"id\":\"sc_paipan\"},{\"id\":\"sc_ai\"}]")));
        assertEquals("sc_paipan", sm.getDynamicShortcuts().get(0).getId());
        assertEquals(1, sm.getDynamicShortcuts().size());
    }

    @Test
    public void hapticPlaysConfirmOrTickAndNothingForPrepare() throws Exception {
        MainActivity a = start();
        WebView wv = a.getBridge().getWebView();
        call(a, "haptic", "{\"type\":\"confirm\"}");
        call(a, "haptic", "{\"type\":\"prepare\"}");
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(wv).lastHapticFeedbackPerformed());
        call(a, "haptic", "{}");
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(wv).lastHapticFeedbackPerformed());
    }

    @Test
    public void hapticKindMapsTheType() {
        assertEquals("0 2 1 1 1", GjWidgetPlugin.hapticKind("prepare") + " " + GjWidgetPlugin.hapticKind("confirm") + " "
                + GjWidgetPlugin.hapticKind("tick") + " " + GjWidgetPlugin.hapticKind(null) + " " + GjWidgetPlugin.hapticKind("Confirm"));
    }

    @Test
    public void moveToBackSendsTheTaskBack() throws Exception {
        MainActivity a = start();
        call(a, "moveToBack", "{}");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void printAndExportPdfReportAFailureCodeWithoutRendererOrPrintService() throws Exception {
        MainActivity a = start();
        for (int i = 0; i < 2; i++) { // the second round finds both locks released
            assertEquals("{\"ok\":false,\"error\":\"no_print_service\"}", call(a, "print", "{}").toString());
            assertEquals("{\"ok\":false,\"error\":\"NullPointerException\"}", call(a, "exportPdf", "{}").toString());
        }
    }

    @Test
    @Config(shadows = {Renderer.class, PrintService.class})
    public void printHandsTheWebViewToThePrintServiceAndReportsTheJob() throws Exception {
        MainActivity a = start();
        String id = send(a, "print", "{\"jobName\":\" Bazi: 2024 *chart*.pdf \"}");
        assertEquals("{\"ok\":false,\"error\":\"busy\"}", call(a, "print", "{}").toString());
        PrintService.adapter.onStart();
        PrintService.adapter.onFinish(); // the print dialog closed with the job still "created"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * GjWidgetPlugin.PRINT_SETTLE_MS));
        PrintService.info.setState(PrintJobInfo.STATE_CANCELED);
        assertEquals("{\"ok\":true,\"cancelled\":true,\"state\":\"cancelled\",\"jobName\":\"Bazi 2024 chart\"}",
                answer(a, id).toString());
    }

    private static ShadowActivity.IntentForResult chooser(MainActivity a) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            if (r != null) return r;
            Thread.sleep(5);
        }
        throw new AssertionError("no chooser");
    }

    @Test
    @Config(shadows = {Renderer.class, Pages.class})
    public void exportPdfWritesSweepsSharesAndReportsThePick() throws Exception {
        MainActivity a = start();
        File dir = new File(a.getCacheDir(), GjWidgetPlugin.PDF_DIR), old = new File(dir, "o.pdf"), recent = new File(dir, "r.pdf");
        dir.mkdirs();
        Files.write(old.toPath(), new byte[1]);
        Files.write(recent.toPath(), new byte[1]);
        old.setLastModified(System.currentTimeMillis() - GjWidgetPlugin.PDF_KEEP_MS - 60000);

        String id = send(a, "exportPdf", "{\"fileName\":\"  Report.PDF .\"}");
        ShadowActivity.IntentForResult chooser = chooser(a);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals("{\"ok\":false,\"error\":\"busy\"}", call(a, "exportPdf", "{}").toString());
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertEquals("content://com.fentador.guanji.fileprovider/reports/Report.pdf", share.getParcelableExtra(Intent.EXTRA_STREAM) + "");
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The device's chooser: the user picks a mail app, which fires the IntentSender, and it closes.
        IntentSender picked = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        picked.sendIntent(a, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.mail", "com.mail.Send")), null, null);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        JSONObject r = answer(a, id);
        assertTrue(r.getBoolean("ok") && r.getBoolean("shared") && !r.getBoolean("cancelled"));
        assertEquals("com.mail/.Send Report.pdf 2", r.getString("target") + " " + r.getString("fileName") + " " + r.getInt("pages"));
        assertTrue(new File(r.getString("path")).length() > 0);

        id = send(a, "exportPdf", "{}");
        shadowOf(a).receiveResult(chooser(a).intent, Activity.RESULT_CANCELED, null); // backed out this time
        r = answer(a, id);
        assertTrue(r.getBoolean("cancelled") && !r.getBoolean("shared") && !r.has("target"));
        assertEquals("GuanJi.pdf", r.getString("fileName"));
    }

    @Test
    public void cleanJobNameAndPdfFileName() {
        assertEquals("Report", GjWidgetPlugin.cleanJobName("  Report.PDF ."));
        assertEquals("a", GjWidgetPlugin.cleanJobName("a.pdf.pdf"));
        assertEquals("Bazi 2024 chart", GjWidgetPlugin.cleanJobName("\u200BBazi:\u3000 2024 *chart*\uFEFF"));
        assertEquals("GuanJi", GjWidgetPlugin.cleanJobName(null));
        assertEquals("GuanJi", GjWidgetPlugin.cleanJobName(" ./\\ .pdf "));
        String cut = GjWidgetPlugin.cleanJobName("\uD83D\uDE00".repeat(101));
        assertEquals(100, cut.codePointCount(0, cut.length()));
        assertEquals("x".repeat(99), GjWidgetPlugin.cleanJobName("x".repeat(99) + ". y"));
        assertEquals("Report.pdf", GjWidgetPlugin.pdfFileName("Report.pdf"));
        assertEquals("GuanJi.pdf", GjWidgetPlugin.pdfFileName(""));
    }

    @Test
    public void busyAtAndPdfExpired() {
        assertFalse(GjWidgetPlugin.busyAt(0, 5));
        assertTrue(GjWidgetPlugin.busyAt(1000, 600999));
        assertFalse(GjWidgetPlugin.busyAt(1000, 601000));
        assertFalse(GjWidgetPlugin.pdfExpired(0, 86_400_000L));
        assertTrue(GjWidgetPlugin.pdfExpired(0, 86_400_001L));
    }

    @Test
    @Config(shadows = PrintService.class)
    public void printStateAndPrintStateSettled() throws Exception {
        PrintManager pm = (PrintManager) start().getSystemService(Context.PRINT_SERVICE);
        assertEquals("", GjWidgetPlugin.printState(null));
        String[] names = {"created", "queued", "started", "blocked", "completed", "failed", "cancelled"};
        int[] states = {PrintJobInfo.STATE_CREATED, PrintJobInfo.STATE_QUEUED, PrintJobInfo.STATE_STARTED,
            PrintJobInfo.STATE_BLOCKED, PrintJobInfo.STATE_COMPLETED, PrintJobInfo.STATE_FAILED, PrintJobInfo.STATE_CANCELED};
        for (int i = 0; i < states.length; i++) assertEquals(names[i], GjWidgetPlugin.printState(job(states[i], pm)));
        assertFalse(GjWidgetPlugin.printStateSettled("created", 7));
        assertTrue(GjWidgetPlugin.printStateSettled("created", 8));
        assertTrue(GjWidgetPlugin.printStateSettled("queued", 0));
        assertTrue(GjWidgetPlugin.printStateSettled("", 0));
    }
}
