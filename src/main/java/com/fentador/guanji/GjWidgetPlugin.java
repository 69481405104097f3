/*
 * Bridges the web layer to native Android features: system bars, home-screen widget state and
 * pinning, launcher shortcuts, haptics, moving the task to the background, printing the WebView,
 * and exporting it as a shared A4 PDF. Each @PluginMethod reads its arguments from the PluginCall
 * and resolves with a JSObject; most failures resolve with ok=false and an error code instead of
 * rejecting. Printing and PDF export each hold a process-wide timestamp lock that is taken on
 * entry and cleared on every finishing path. PDF export runs in order: write the file, open the
 * chooser, wait for the chosen-component broadcast, then report. Static state (inst, the locks,
 * pdfChosen, the main handler) is shared by all instances.
 */
package com.fentador.guanji;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.GjPdfWriter;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;
import android.widget.RemoteViews;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Capacitor exposes this class to JavaScript under the plugin name "GjWidget".
 */
@CapacitorPlugin(name = "GjWidget")
public class GjWidgetPlugin extends Plugin {

    /**
     * Set in load(); null until the plugin has loaded, in which case notifyPinned drops its event.
     */
    private static volatile GjWidgetPlugin inst; // for background event pushes (gjWidgetPinned)

    /**
     * Private broadcast action that the chooser's IntentSender fires when the user picks a share
     * target.
     */
    static final String ACTION_PDF_CHOSEN = "com.fentador.guanji.PDF_CHOSEN";
    /**
     * Delay after the chooser closes before pdfChosen is read, so a late broadcast is still
     * counted.
     */
    static final long PDF_CHOSEN_WAIT_MS = 700;

    /**
     * Resolution handed to the PDF print attributes, in dots per inch both ways.
     */
    static final int PDF_DPI = 72;

    // 1 mil = 1/1000 inch, the unit PrintAttributes.Margins takes.
    public static int mmToMils(double mm) {
        // Example: 16 mm gives 16 * 1000 / 25.4 = 629.92, which rounds to 630 mils; 15 mm gives
        // 590.55, which rounds to 591.
        return (int) Math.round(mm * 1000.0 / 25.4);
    }

    /**
     * Top/bottom minimum margins of the exported PDF, computed once when the class loads.
     */
    static final int MARGIN_TB_MILS = mmToMils(16);
    static final int MARGIN_LR_MILS = mmToMils(15);

    // Process-wide locks: a second print()/exportPdf() while one is running is answered "busy";
    // a lock older than PRINT_STALE_MS counts as released.
    private static final AtomicLong printingSince = new AtomicLong(0);
    /**
     * Ten minutes, so a lock that was never cleared stops blocking new requests after that time.
     */
    static final long PRINT_STALE_MS = 600000L;
    /**
     * A value of 0 means free. Example with since=1000: at now=600999 the gap is 599999, so busy;
     * at now=601000 the gap is 600000, so free.
     */
    public static boolean busyAt(long since, long now) {
        return since != 0 && now - since < PRINT_STALE_MS;
    }

    /**
     * Start time of the running PDF export in ms, 0 when none; cleared by pdfFail,
     * exportPdfReport, or a result with no call.
     */
    private static final AtomicLong pdfSince = new AtomicLong(0);
    /**
     * null means no broadcast since the last reset, "" means a broadcast came without a component,
     * any other value is the flattened chosen component.
     */
    private static final AtomicReference<String> pdfChosen = new AtomicReference<>();
    /**
     * Guards ensureChosenReceiver so the receiver is registered only once per process.
     */
    private static volatile boolean chosenReceiverOn = false;

    @PluginMethod public void setBars(PluginCall call) {
        Integer top = GjBars.parse(call.getString("top", ""));
        // bottom falls back to the "top" argument when it is absent, so one colour can set both
        // bars.
        Integer bot = GjBars.parse(call.getString("bottom", call.getString("top", "")));
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        if (top == null || bot == null) {
            call.reject("bad_args", null, null, null);
            return;
        }
        // Saved before any activity check, so the colours persist even when there is no activity
        // to apply them to now.
        GjBars.save(getContext(), top, bot, dark);
        AppCompatActivity a = getActivity();
        if (a == null) { call.resolve(); return; }
        // Window changes must run on the UI thread; the call resolves only after apply returns.
        a.runOnUiThread(() -> { GjBars.apply(a, top, bot, dark); call.resolve(); });
    }

    // Registered once per process. The chooser reports the picked component in
    // EXTRA_CHOSEN_COMPONENT; a cancel sends nothing, which tells "shared" from "cancelled".
    private static synchronized void ensureChosenReceiver(Context ctx) {
        if (chosenReceiverOn) return;
        // Registered on the context the caller passes (sharePdf passes the application context),
        // so the receiver is not tied to a single activity.
        ContextCompat.registerReceiver(ctx, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                ComponentName cn = i.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                // Runs on delivery and overwrites any earlier value; exportPdfReport consumes it
                // with getAndSet(null).
                pdfChosen.set(cn == null ? "" : cn.flattenToShortString());
            }
        }, new IntentFilter(ACTION_PDF_CHOSEN), ContextCompat.RECEIVER_NOT_EXPORTED);
        chosenReceiverOn = true;
    }

    /**
     * Used when the raw name is null or nothing is left after cleaning.
     */
    static final String JOB_NAME_FALLBACK = "GuanJi";
    /**
     * Maximum length of the cleaned name, counted in code points.
     */
    static final int JOB_NAME_MAX = 100;

    // Code points, not chars, so astral characters are kept or dropped whole.
    public static String cleanJobName(String raw) {
        if (raw == null) return JOB_NAME_FALLBACK;
        StringBuilder sb = new StringBuilder();
        boolean pendingSpace = false;
        int i = 0;
        while (i < raw.length()) {
            // codePointAt reads a surrogate pair as one value, and charCount advances i past both
            // chars.
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            // drop control characters, file-name reserved characters, zero-width/bidi marks and the BOM
            if (cp < 32 || (cp >= 127 && cp < 160) || "/\\:*?\"<>|".indexOf(cp) >= 0
                    || (cp >= 0x200B && cp <= 0x200F) || (cp >= 0x202A && cp <= 0x202E)
                    || (cp >= 0x2060 && cp <= 0x2069) || cp == 0xFEFF) {
                continue;
            }
            // any run of whitespace collapses to one ASCII space, none at the start
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // The space is only remembered when text already exists, so leading whitespace
                // vanishes; a trailing run is never written because nothing follows it.
                pendingSpace = sb.length() > 0;
                continue;
            }
            if (pendingSpace) {
                sb.append(' ');
                pendingSpace = false;
            }
            sb.appendCodePoint(cp);
        }
        String name = sb.toString();
        // strip surrounding dots/spaces and any ".pdf" suffix until nothing changes
        while (true) {
            // Example: "Report.PDF ." first loses the trailing " .", then ".PDF"
            // case-insensitively, leaving "Report"; the next pass changes nothing and the loop
            // ends.
            String stripped = name.replaceAll("[\\s.]+$", "");
            // Repeating the loop means "a.pdf.pdf" loses both suffixes, one per pass.
            if (stripped.length() >= 4 && stripped.regionMatches(true, stripped.length() - 4, ".pdf", 0, 4)) {
                stripped = stripped.substring(0, stripped.length() - 4);
            }
            stripped = stripped.replaceAll("^[\\s.]+|[\\s.]+$", "");
            if (stripped.equals(name)) break;
            name = stripped;
        }
        if (name.codePointCount(0, name.length()) > JOB_NAME_MAX) {
            // Cuts at a code-point boundary so no surrogate is split, then removes dots or spaces
            // that the cut left at the end.
            name = name.substring(0, name.offsetByCodePoints(0, JOB_NAME_MAX)).replaceAll("[\\s.]+$", "");
        }
        return name.isEmpty() ? JOB_NAME_FALLBACK : name;
    }

    public static String pdfFileName(String name) {
        // The ".pdf" suffix is added only after cleaning, so a caller's own suffix is never
        // doubled.
        return cleanJobName(name) + ".pdf";
    }

    @PluginMethod public void exportPdf(PluginCall call) {
        // The name is cleaned up front; it becomes both the file name in the cache and the
        // WebView's document name.
        String fileName = pdfFileName(call.getString("fileName", null));
        AppCompatActivity activity = getActivity();
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        // No lock is taken yet, so this early failure needs no release.
        if (activity == null || wv == null) { call.resolve(printFail("no_webview")); return; }
        long nowMs = System.currentTimeMillis();
        long su = pdfSince.get();
        // compareAndSet against the value just read makes sure only one of two racing callers
        // takes the lock; the loser gets "busy".
        if (busyAt(su, nowMs) || !pdfSince.compareAndSet(su, nowMs)) {
            call.resolve(printFail("busy"));
            return;
        }
        // WebView print adapters must be created on the UI thread; any RuntimeException inside
        // releases the lock through pdfFail.
        activity.runOnUiThread(() -> { try {
            File reportsDir = new File(activity.getCacheDir(), PDF_DIR);
            // A failure here releases the lock and resolves with "io:mkdir".
            if (!reportsDir.isDirectory() && !reportsDir.mkdirs()) { pdfFail(call, "io:mkdir"); return; }
            // sweep reports older than PDF_KEEP_MS
            File[] swept = reportsDir.listFiles();
            // Uses the time read before the UI-thread hop. Files in the reports folder older than
            // one day are deleted; a same-named file that is newer is left in place and out points
            // to it.
            if (swept != null) for (File f : swept) if (pdfExpired(f.lastModified(), nowMs)) f.delete();

            // A file with the same cleaned name as an earlier export gets the same path.
            File out = new File(reportsDir, fileName);
            PrintAttributes attrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution(
                        "gj_pdf", "PDF", PDF_DPI, PDF_DPI))
                    .setMinMargins(new PrintAttributes.Margins(
                        MARGIN_LR_MILS, MARGIN_TB_MILS, MARGIN_LR_MILS, MARGIN_TB_MILS))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build();
            // The callback receives null on success or an error string, and hands control to
            // exportPdfSaved.
            GjPdfWriter.write(wv.createPrintDocumentAdapter(fileName), attrs, out,
                new CancellationSignal(),
                error -> exportPdfSaved(out, call, activity, error));
        } catch (RuntimeException ex) {
            pdfFail(call, ex.getClass().getSimpleName());
        } });
    }

    /** Called once the writer has finished: share the file, or report why there is none. */
    private void exportPdfSaved(File out, PluginCall call, Activity activity, String error) {
        // A missing or zero-length file counts as failure even when the writer gave no error; the
        // lock stays held while sharing goes on.
        if (error == null && out.isFile() && out.length() != 0) { sharePdf(call, activity, out); return; }
        pdfFail(call, error == null ? "empty" : error);
    }

    /** The chooser has closed — the user picked a target or backed out. */
    @ActivityCallback private void exportPdfResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to report, so only the lock is released.
        if (call == null) { pdfSince.set(0); return; }
        // Copied into locals so the delayed report uses the file and page count captured for this
        // share.
        final File pdfPath = pdfOut;
        final int pdfPageCount = pdfPagesN;
        // The chosen-component broadcast may arrive after the activity result, so wait before reading it.
        main().postDelayed(new PluginRunnable(this, pdfPath, pdfPageCount, call), PDF_CHOSEN_WAIT_MS);
    }

    private void exportPdfReport(File file, int pages, PluginCall call) {
        // getAndSet(null) consumes the broadcast so it cannot carry over into a later export.
        String target = pdfChosen.getAndSet(null);
        pdfSince.set(0);
        JSObject r = new JSObject();
        r.put("ok", true);
        // Any broadcast, even one without a component (""), counts as shared; no broadcast counts
        // as cancelled.
        r.put("shared", target != null);
        r.put("cancelled", target == null);
        // The target key is left out when the broadcast had no component.
        if (target != null && !target.isEmpty()) {
            r.put("target", target);
        }
        if (file != null) {
            r.put("path", file.getAbsolutePath());
            r.put("fileName", file.getName());
        }
        r.put("pages", pages);
        call.resolve(r);
        if (getBridge() != null) {
            Bridge bridge = getBridge();
            // Releases the call that startActivityForResult kept in the bridge's saved calls, once
            // it has been resolved.
            bridge.releaseCall(call);
        }
    }

    /**
     * Lazily creates one main-looper Handler that all instances share; synchronized so two threads
     * never create two.
     */
    private static synchronized Handler main() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    private static Handler mainHandler;

    private File pdfOut;

    private int pdfPagesN;

    /**
     * Example: a file modified 86,400,001 ms before now is expired; one exactly 86,400,000 ms old
     * is kept.
     */
    public static boolean pdfExpired(long lastModified, long nowMs) {
        return nowMs - lastModified > PDF_KEEP_MS;
    }

    /**
     * One day in ms (86,400,000), small enough that the int product does not overflow.
     */
    static final long PDF_KEEP_MS = 24 * 60 * 60 * 1000;

    /**
     * Returns 0 for an unreadable file or any failure while opening the PDF, so the reported page
     * count never throws.
     */
    public static int pdfPages(File f) {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(pfd)) {
            return r.getPageCount();
        } catch (Exception e) { return 0; }
    }

    private void sharePdf(PluginCall call, Activity activity, File pdf) {
        Uri uri;
        try {
            // The authority is the package name plus ".fileprovider"; when the file cannot be
            // mapped, the export fails with "no_provider".
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", pdf);
        } catch (IllegalArgumentException e) {
            pdfFail(call, "no_provider");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TITLE, pdf.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Setting ClipData as well as EXTRA_STREAM lets the read-URI grant flag apply to the
        // shared URI.
        send.setClipData(ClipData.newUri(activity.getContentResolver(), pdf.getName(), uri));
        ensureChosenReceiver(activity.getApplicationContext());
        // Clearing before the chooser opens stops a stale pick from an earlier share from being
        // reported for this one.
        pdfChosen.set(null);
        // On API 31+ the PendingIntent must be mutable so the system can add
        // EXTRA_CHOSEN_COMPONENT; FLAG_UPDATE_CURRENT reuses request code 27248 for every export.
        int flags = (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent chosen = PendingIntent.getBroadcast(activity, 27248,
                new Intent(ACTION_PDF_CHOSEN).setPackage(activity.getPackageName()), flags);
        // Stored on the instance because exportPdfResult receives only the call and the activity
        // result.
        this.pdfOut = pdf;
        // Counted before the chooser opens, while the file is known to exist.
        pdfPagesN = pdfPages(pdf);
        try {
            // The call is saved and later comes back to exportPdfResult by method name.
            startActivityForResult(call, Intent.createChooser(send, null, chosen.getIntentSender()),
                    "exportPdfResult");
        } catch (RuntimeException e) {
            pdfFail(call, e.getClass().getSimpleName());
        }
    }

    private void pdfFail(PluginCall call, String error) {
        // Every failed export path ends here, so the lock is always released before the error is
        // reported.
        pdfSince.set(0);
        call.resolve(printFail(error));
    }

    public static void notifyPinned(int id, String size) {
        // Read once into a local so a concurrent change to inst cannot cause a null dereference
        // between the check and the use.
        Plugin p = inst;
        if (p == null || p.getBridge() == null) return;
        try {
            JSObject e = new JSObject();
            e.put("id", id); e.put("size", size);
            p.getBridge().triggerWindowJSEvent("gjWidgetPinned", e.toString());
        } catch (RuntimeException ignored) { }
    }

    @Override
    public void load() {
        inst = this;
    }

    @PluginMethod public void refresh(PluginCall call) {
        // Resolves without waiting on any result from the widget update.
        GanzhiWidget.updateAll(getContext()); call.resolve();
    }

    @PluginMethod public void setFeed(PluginCall call) {
        String json = call.getString("json", "");
        String hemi = call.getString("base", null);
        // The widgets are redrawn only when saveFeed reports success; the result is returned as
        // ok.
        boolean ok = GanzhiWidget.saveFeed(getContext(), json, hemi);
        if (ok) GanzhiWidget.updateAll(getContext());
        JSObject r = new JSObject(); r.put("ok", ok); call.resolve(r);
    }

    @PluginMethod public void setTheme(PluginCall call) {
        String palette = call.getString("palette", "");
        String appearance = call.getString("appearance", "auto");
        String style = call.getString("style", null);
        Boolean quote = call.getBoolean("quote", null);
        // The appearance argument defaults to "auto"; style and quote may be null when not sent.
        WidgetPalette.saveApp(getContext(), palette, appearance, style, quote);
        // Hemisphere and place are only saved when the caller sent them.
        JSONObject raw = call.getData();
        // Checking the raw key rather than the value tells "not sent" apart from "sent as null".
        if (raw != null && raw.has("hemiTz")) {
            WidgetHemi.save(getContext(), call.getBoolean("hemiSouth", null), call.getString("hemiTz", null));
        }
        if (raw != null && raw.has("placeLng")) {
            Context ctx = getContext();
            Object lngv = raw.opt("placeLng");
            Double lng;
            // JSON numbers can arrive as Double, Float or Integer; any other type, Long or string
            // included, is saved as null.
            if (lngv instanceof Double) {
                lng = (Double) lngv;
            } else if (lngv instanceof Float) {
                lng = ((Float) lngv).doubleValue();
            } else if (lngv instanceof Integer) {
                lng = ((Integer) lngv).doubleValue();
            } else {
                lng = null;
            }
            // The place is saved with the same hemiTz argument that the hemisphere block reads.
            WidgetPlace.save(ctx, lng, call.getString("hemiTz", null));
        }
        GanzhiWidget.updateAll(getContext());
        call.resolve();
    }

    @PluginMethod public void launchRoute(PluginCall call) {
        JSObject o = new JSObject();
        // Returns whatever MainActivity.takePendingRoute yields under the key "route".
        o.put("route", MainActivity.takePendingRoute());
        call.resolve(o);
    }

    public static String printState(PrintJob job) {
        // A null job, or any query that throws, maps to "", which printStateSettled treats as
        // settled.
        if (job == null) return "";
        try {
            // The order of checks sets priority: a job that is cancelled is reported as such
            // before any other flag is looked at.
            if (job.isCancelled()) return "cancelled";
            if (job.isFailed()) return "failed";
            if (job.isCompleted()) return "completed";
            if (job.isBlocked()) return "blocked";
            if (job.isStarted()) return "started";
            if (job.isQueued()) return "queued";
            return "created";
        } catch (RuntimeException e) { return ""; }
    }

    public static boolean printStateSettled(String state, int tries) {
        // Only "created" keeps waiting. Example: after 8 tries at 400 ms each, about 3.2 s, the
        // state is reported even if still "created".
        return !"created".equals(state) || tries >= PRINT_SETTLE_TRIES;
    }

    @PluginMethod public void print(PluginCall call) {
        String jobName = cleanJobName(call.getString("jobName", null));
        Activity activity = getActivity();
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (activity == null || wv == null) { call.resolve(printFail("no_webview")); return; }
        long nowMs = System.currentTimeMillis();
        long su = printingSince.get();
        // Same lock scheme as exportPdf, but with its own timestamp, so a print and a PDF export
        // can run at the same time.
        if (busyAt(su, nowMs) || !printingSince.compareAndSet(su, nowMs)) {
            call.resolve(printFail("busy"));
            return;
        }
        activity.runOnUiThread(() -> printBody(activity, call, wv, jobName));
    }

    private static JSObject printFail(String error) {
        JSObject r = new JSObject();
        r.put("ok", false);
        r.put("error", error);
        return r;
    }

    /**
     * Run from FinishAdapter.onFinish; the lock is released here, after the system print flow has
     * finished.
     */
    private static void printDoneBody(AtomicBoolean done, PluginCall call,
                                     AtomicReference<PrintJob> jobRef, String jobName) {
        // resolve only once
        if (!done.compareAndSet(false, true)) return;
        printingSince.set(0);
        // If this runs before jobRef is set, the job is null, the state is "", and the call
        // resolves at once.
        resolvePrint(call, jobRef.get(), jobName, 0);
    }

    /** While the job is still "created", re-check every PRINT_SETTLE_MS, up to PRINT_SETTLE_TRIES times. */
    private static void resolvePrint(PluginCall call, PrintJob job, String jobName, int tries) {
        String state = printState(job);
        if (!printStateSettled(state, tries)
                && main().postDelayed(new PluginRunnable(call, job, jobName, tries), PRINT_SETTLE_MS)) return;
        JSObject r = new JSObject();
        r.put("ok", true);
        // cancelled is true only for the "cancelled" state; "failed" still resolves with ok=true
        // and the state reported.
        r.put("cancelled", "cancelled".equals(state));
        r.put("state", state);
        r.put("jobName", jobName);
        call.resolve(r);
    }

    /** The delayed print re-check: one more try of resolvePrint. */
    static void runResolvePrint(PluginCall call, PrintJob job, String jobName, int tries) {
        resolvePrint(call, job, jobName, tries + 1);
    }

    /** The delayed report once the share chooser has closed. */
    static void runExportPdfResult(GjWidgetPlugin p, File file, int pages, PluginCall call) {
        p.exportPdfReport(file, pages, call);
    }

    /** The 900 ms reply of requestPin. */
    static void runRequestPin(GjWidgetPlugin p, JSObject ret, PluginCall call) {
        p.requestPinReply(ret, call);
    }

    /** The 900 ms reply of pinShortcut. */
    static void runPinShortcut(GjWidgetPlugin p, JSObject ret, PluginCall call) {
        p.pinShortcutReply(ret, call);
    }

    static final int PRINT_SETTLE_TRIES = 8;
    static final long PRINT_SETTLE_MS = 400;

    @PluginMethod public void haptic(PluginCall call) {
        // "prepare" = no feedback, "confirm" = confirm effect, anything else = clock tick
        String t = call.getString("type", "tick");
        // Example: "prepare" gives 0 and resolves with no feedback, "confirm" gives 2, and "tick",
        // null or any other value gives 1.
        int kind = hapticKind(t);
        if (kind == 0) { call.resolve(); return; }
        boolean confirm = kind == 2;
        try {
            WebView v = getBridge() == null ? null : getBridge().getWebView();
            // Posted to the WebView's thread; the call resolves right away without waiting for the
            // feedback.
            if (v != null) v.post(() -> {
                try {
                    // Before API 30, CONFIRM is not available, so KEYBOARD_TAP stands in for the
                    // confirm effect.
                    v.performHapticFeedback(confirm
                        ? (Build.VERSION.SDK_INT >= 30
                            ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.KEYBOARD_TAP)
                        : HapticFeedbackConstants.CLOCK_TICK);
                } catch (RuntimeException ignored) { }
            });
        } catch (RuntimeException ignored) { }
        call.resolve();
    }

    public static int hapticKind(String type) {
        return "prepare".equals(type) ? 0 : "confirm".equals(type) ? 2 : 1;
    }

    @PluginMethod public void moveToBack(PluginCall call) {
        Activity a = getActivity();
        if (a == null) { call.reject("no_activity", null, null, null); return; }
        a.runOnUiThread(new MultiTargetTask(1, a, call));
    }

    static void runMoveToBack(Activity a, PluginCall call) {
        // true lets the task go to the back even when this is not its root activity.
        a.moveTaskToBack(true);
        call.resolve();
    }

    /** Opens the system print dialog for the WebView; the lock is released when the adapter finishes. */
    private static void printBody(Activity a, PluginCall call, WebView wv, String jobName) {
        try {
            // Runs on the UI thread; every early exit below clears printingSince itself, because
            // FinishAdapter will never run on those paths.
            final PrintManager pm = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
            if (pm == null) { printingSince.set(0); call.resolve(printFail("no_print_service")); return; }
            final AtomicReference<PrintJob> jobRef = new AtomicReference<>();
            final AtomicBoolean done = new AtomicBoolean(false);
            // The wrapper forwards every callback to the WebView's adapter and calls printDoneBody
            // once the print flow finishes.
            PrintDocumentAdapter adapter = new FinishAdapter(wv.createPrintDocumentAdapter(jobName),
                () -> printDoneBody(done, call, jobRef, jobName));
            PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .build();
            PrintJob job = pm.print(jobName, adapter, attrs);
            // Without the print feature print() gives no job and the adapter never runs.
            if (job == null) { printingSince.set(0); call.resolve(printFail("no_print_service")); return; }
            // Kept so printDoneBody can query the job state once the adapter finishes.
            jobRef.set(job);
        } catch (RuntimeException ex) {
            printingSince.set(0); call.resolve(printFail(ex.getClass().getSimpleName()));
        }
    }

    private void pinShortcutReply(JSObject ret, PluginCall call) {
        // The pin dialog counts as shown when the activity has lost window focus.
        boolean focused;
        try {
            Activity a = getActivity();
            // Any failure in the focus check counts as still focused, which leads to shown=false.
            focused = a != null && a.hasWindowFocus();
        } catch (RuntimeException ex) { focused = true; }
        // The reply has shown=true when the activity no longer has window focus 900 ms after the
        // request.
        ret.put("shown", !focused);
        call.resolve(ret);
    }

    @PluginMethod public void pinShortcut(PluginCall call) {
        int r = GjShortcuts.pin(getContext(), call.getString("id", ""), call.getString("title", ""),  call.getString("long", ""));
        JSObject ret = new JSObject();
        ret.put("ok", r == 1);
        ret.put("supported", r != -1);
        // 1 means the request went through and -1 means unsupported; any other code resolves at
        // once with shown=false.
        if (r != 1) { ret.put("shown", false); call.resolve(ret); return; }
        // Waits 900 ms so the system pin dialog can take focus before it is checked.
        new Handler(Looper.getMainLooper()).postDelayed(
            new PluginCallRunnable(this, ret, call, 1), 900);
    }

    @PluginMethod public void requestPin(PluginCall call) {
        String size = call.getString("size", "wide");
        JSObject ret = new JSObject();
        int r = pin(getContext(), size);
        ret.put("ok", r == 1);
        // pin returns -1 when pinning is unsupported, so 0 still counts as supported but not ok.
        ret.put("supported", r >= 0);
        if (r != 1) { ret.put("shown", false); call.resolve(ret); return; }
        new Handler(Looper.getMainLooper()).postDelayed(
            new PluginCallRunnable(this, ret, call, 0), 900);
    }

    private void requestPinReply(JSObject ret, PluginCall call) {
        // The pin dialog counts as shown when the activity has lost window focus.
        boolean focused;
        try {
            Activity a = getActivity();
            focused = a != null && a.hasWindowFocus();
        } catch (RuntimeException ex) { focused = true; }
        // Same focus rule as pinShortcutReply: shown=true only when the activity has lost window
        // focus.
        ret.put("shown", !focused);
        call.resolve(ret);
    }

    @PluginMethod public void setShortcuts(PluginCall call) {
        JSArray a = call.getArray("items");
        // A negative result means unsupported; count is then reported as 0.
        int n = GjShortcuts.set(getContext(), a);
        JSObject r = new JSObject();
        r.put("ok", n >= 0);
        r.put("count", Math.max(0, n));
        r.put("supported", n >= 0);
        call.resolve(r);
    }

    @PluginMethod public void getStatus(PluginCall call) {
        JSObject ret = new JSObject();
        Context ctx = getContext();
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // Pinning needs API 26+ and a launcher that accepts pin requests.
        boolean supported = Build.VERSION.SDK_INT >= 26 && m != null && m.isRequestPinAppWidgetSupported();
        int count = 0;
        // distinct sizes of the widgets currently placed
        Set<String> sizes = new LinkedHashSet<>();
        // A LinkedHashSet keeps sizes unique, in the order of GanzhiWidget.PROVIDERS.
        if (m != null) for (Class<?> p : GanzhiWidget.PROVIDERS) {
            int[] ids = m.getAppWidgetIds(new ComponentName(ctx, p));
            // Each provider with at least one placed widget adds its id count and contributes its
            // size key once.
            if (ids != null && ids.length > 0) { count += ids.length; sizes.add(WidgetTier.key(GanzhiWidget.tierOfProvider(p.getName()))); }
        }
        ret.put("platform", "android");
        ret.put("pinSupported", supported);
        ret.put("installed", count);
        JSArray ss = new JSArray(); for (String s : sizes) ss.put(s);
        ret.put("sizes", ss);
        ret.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        ret.put("brand", DeviceOs.readBrand());
        boolean harmony = DeviceOs.readHarmony();
        ret.put("harmony", harmony);
        // The Harmony version is read only when Harmony is detected, and is "" otherwise.
        ret.put("harmonyVer", harmony ? DeviceOs.readHarmonyVer() : "");
        int hm = DeviceOs.readContainerSignals();
        // hmContainer is true when any container signal bit is set; hmSig carries the text form of
        // those bits.
        ret.put("hmContainer", hm != 0); ret.put("hmSig", DeviceOs.sigText(hm));
        call.resolve(ret);
    }

    /**
     * Asks the launcher to pin a widget of the given size.
     * Returns 1 when the request was accepted, 0 when it failed, -1 when pinning is not supported.
     */
    public static int pin(Context ctx, String size) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // Checked before building the preview, so unsupported devices do no extra work and return
        // -1.
        if (Build.VERSION.SDK_INT < 26 || m == null || !m.isRequestPinAppWidgetSupported()) return -1;
        try {
            ComponentName provider = new ComponentName(ctx, GanzhiWidget.providerOf(size));
            Bundle extras = new Bundle();
            RemoteViews preview = GanzhiWidget.buildPreview(ctx, size);
            // The preview is optional; without it the launcher shows its own default.
            if (preview != null) extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, preview);
            int pinFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // Request code 2 with FLAG_UPDATE_CURRENT reuses one callback slot; the broadcast goes
            // to GanzhiWidget with the PINNED action once the widget is placed.
            PendingIntent cb = PendingIntent.getBroadcast(ctx, 2,
                new Intent(ctx, GanzhiWidget.class).setAction("com.fentador.guanji.widget.PINNED"), pinFlags);
            return m.requestPinAppWidget(provider, extras, cb) ? 1 : 0;
        } catch (RuntimeException e) { return 0; }
    }

    /**
     * Subfolder of the cache dir that holds exported PDFs and is swept by age.
     */
    static final String PDF_DIR = "reports";

    /** Delegates to the wrapped adapter and runs onDone after its onFinish, even if that throws. */
    public static final class FinishAdapter extends PrintDocumentAdapter {
        /**
         * All layout, write and start work is left to this wrapped adapter.
         */
        private final PrintDocumentAdapter in;
        private final Runnable onDone;
        public FinishAdapter(PrintDocumentAdapter in, Runnable onDone) {
            this.in = in;
            this.onDone = onDone;
        }
        @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
                                       LayoutResultCallback r, Bundle e) { in.onLayout(o, n, c, r, e); }
        @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c,
                                      WriteResultCallback r) { in.onWrite(p, d, c, r); }
        @Override public void onStart() { in.onStart(); }
        @Override public void onFinish() {
            // finally makes sure onDone runs even when the wrapped onFinish throws, so the print
            // lock is always released.
            try { in.onFinish(); } finally { onDone.run(); }
        }
    }
}
