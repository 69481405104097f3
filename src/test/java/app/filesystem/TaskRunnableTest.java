/*
 * Runs TaskRunnable with each first-argument kind these tests use (0, 1, 2, 3, 5) and checks its
 * effect. Those effects are a download result resolved or rejected on a plugin call, a back
 * dispatcher wired into an activity, queued JavaScript flushed into a WebView, and a typeface set
 * on a TextView. RecordingCall keeps every resolve and reject in a list, and BackActivity keeps
 * every callback registered on its platform back dispatcher. A separate test drives g.p_2 by hand
 * through a list-backed executor.
 */
package app.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.webkit.WebView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {

    /** Records how the call was finished, as Capacitor's bridge would hear it. */
    private static final class RecordingCall extends PluginCall {
        /**
         * Resolve adds the data object, while reject adds the message and then the exception, so
         * the list shows which path ran and in what order.
         */
        final List<Object> answers = new ArrayList<>();

        RecordingCall() {
            // No message handler is passed, so the test relies on resolve and reject being
            // overridden here and never reaching a bridge.
            super(null, "Filesystem", "1", "downloadFile", new JSObject());
        }

        @Override public void resolve(JSObject data) { answers.add(data); }

        /**
         * The test expects the reject path to reach this four-argument overload; the code and data
         * arguments are not recorded.
         */
        @Override public void reject(String msg, String code, Exception ex, JSObject data) {
            answers.add(msg);
            answers.add(ex);
        }
    }

    /** An activity whose platform back dispatcher records the callbacks registered on it. */
    public static class BackActivity extends ComponentActivity {
        final List<OnBackInvokedCallback> registered = new ArrayList<>();

        @Override
        public OnBackInvokedDispatcher getOnBackInvokedDispatcher() {
            // Each call builds a fresh proxy over the same registered list. Every interface method
            // returns null, and only registerOnBackInvokedCallback is recorded, taking its second
            // argument because the first is the priority.
            return (OnBackInvokedDispatcher) Proxy.newProxyInstance(getClassLoader(),
                    new Class<?>[]{OnBackInvokedDispatcher.class}, (proxy, m, a) -> {
                        if (m.getName().equals("registerOnBackInvokedCallback")) {
                            registered.add((OnBackInvokedCallback) a[1]);
                        }
                        return null;
                    });
        }
    }

    @Test
    public void downloadCallbackResolvesWithTheResultAndScansOnlyPublicDirectories() {
        Context context = RuntimeEnvironment.getApplication();
        FilesystemPlugin plugin = new FilesystemPlugin() {
            @Override public Context getContext() { return context; }
        };
        JSObject result = new JSObject();
        result.put("path", "/storage/emulated/0/Documents/report.pdf");

        RecordingCall call = new RecordingCall();
        // Kind 0 with a result object must resolve the call with that same object; while
        // legacyImplementation is unset, no media scan may happen even for DOCUMENTS.
        new TaskRunnable(0, new DownloadFileCallback(plugin, "DOCUMENTS", call), result).run();
        assertEquals(List.of(result), call.answers);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // Once legacyImplementation is non-null the directory decides: DATA still scans nothing
        // and DOCUMENTS scans the result's path. Every run resolves, giving three answers in all.
        plugin.legacyImplementation = new Object();
        new TaskRunnable(0, new DownloadFileCallback(plugin, "DATA", call), result).run();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        new TaskRunnable(0, new DownloadFileCallback(plugin, "DOCUMENTS", call), result).run();
        assertEquals(Set.of("/storage/emulated/0/Documents/report.pdf"), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(List.of(result, result, result), call.answers);
    }

    @Test
    public void downloadCallbackRejectsWithTheError() {
        RecordingCall call = new RecordingCall();
        Exception error = new java.io.IOException("timed out");
        // Kind 1 with an exception rejects with "Error downloading file: " followed by the
        // exception's message, and passes the exception itself along.
        new TaskRunnable(1, new DownloadFileCallback(new FilesystemPlugin(), "DATA", call), error).run();
        assertEquals(List.of("Error downloading file: timed out", error), call.answers);
    }

    @Test
    public void backDispatcherGetsTheActivitysPlatformDispatcherOnCreate() {
        ActivityController<BackActivity> controller = Robolectric.buildActivity(BackActivity.class);
        BackActivity activity = controller.get();
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher();
        boolean[] pressed = {false};
        dispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { pressed[0] = true; }
        });
        // Running the task before onCreate registers nothing, so registration must wait until the
        // controller creates the activity. The one callback registered then forwards a platform
        // back gesture to the dispatcher's enabled OnBackPressedCallback.
        new TaskRunnable(2, activity, dispatcher).run();
        assertTrue(activity.registered.isEmpty());
        controller.create();
        assertEquals(1, activity.registered.size());
        activity.registered.get(0).onBackInvoked();
        assertTrue(pressed[0]);
    }

    @Test
    public void evalBridgeModeEvaluatesTheQueuedJavaScriptInItsWebView() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        WebView webView = new WebView(activity);
        MockCordovaWebViewImpl.CapacitorEvalBridgeMode mode = new MockCordovaWebViewImpl.CapacitorEvalBridgeMode(
                webView, new CordovaInterfaceImpl(activity));
        NativeToJsMessageQueue queue = new NativeToJsMessageQueue();
        queue.addBridgeMode(mode);
        // Pausing keeps the added script queued instead of sent, and mode 0 selects the eval mode
        // added just above, so the WebView stays untouched until kind 3 runs.
        queue.setPaused(true);
        queue.setBridgeMode(0);
        queue.addJavaScript("window.gjQueued = 1;");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // Kind 3 must flush the queue through the mode: the evaluated script contains the queued
        // line, and the queue ends empty.
        new TaskRunnable(3, mode, queue).run();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.gjQueued = 1;"));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void serialTasksStartTheNextOneWhenTheyEnd() {
        List<Runnable> backing = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        // The executor passed in only collects runnables, so the test can run each one by hand and
        // see when the next is handed over.
        g.p_2 serial = new g.p_2(backing::add);
        serial.execute(() -> ran.add("first"));
        serial.execute(() -> ran.add("second"));
        // Two tasks were submitted, yet only one has reached the backing executor; the second is
        // held until the first has run.
        assertEquals(1, backing.size());
        backing.get(0).run();
        assertEquals(List.of("first"), ran);
        assertEquals(2, backing.size());
        backing.get(1).run();
        assertEquals(List.of("first", "second"), ran);
    }

    @Test
    public void otherKindsHandTheTypefaceToTheTextView() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // Kind 5 with a k.v0_2 wrapping a TextView and a Typeface must leave that same Typeface
        // instance on the view.
        new TaskRunnable(5, new k.v0_2(text), Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, text.getTypeface());
    }
}
