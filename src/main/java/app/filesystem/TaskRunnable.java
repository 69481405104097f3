/*
 * Runs one deferred action picked by kind, casting target and argument to the types that case
 * needs. Kinds 0 and 1 finish a download callback's call: 0 hands over the result and 1 hands over
 * the error. Kind 2 adds an observer to the owner's lifecycle, and 3 evaluates queued JavaScript
 * in the bridge's web view. Kind 4 runs a task and then calls the executor's a(). Any other kind
 * gives a Typeface to the target.
 */
package app.filesystem;

import android.graphics.Typeface;
import android.media.MediaScannerConnection;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import k.v0_2;

import kotlin.jvm.internal.Intrinsics;

import org.apache.cordova.NativeToJsMessageQueue;

public final class TaskRunnable implements Runnable {
    public final Object argument;
    /**
     * Values 0 to 4 each have their own case. Any other value falls to the default branch, which
     * casts target to v0_2 and argument to Typeface, so a wrong pairing fails with
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The meaning of target and argument depends on the kind of task.
        switch (this.kind) {
            case 0:
                DownloadFileCallback callback = (DownloadFileCallback) this.target;
                JSObject result = (JSObject) this.argument;
                FilesystemPlugin filesystemPlugin = (FilesystemPlugin) callback.plugin;
                // The media scan happens only when legacyImplementation is non-null and the
                // directory is DOCUMENTS or EXTERNAL_STORAGE. In every case the result still
                // reaches call.resolve.
                if (filesystemPlugin.legacyImplementation != null) {
                    String dir = (String) callback.directory;
                    if ("DOCUMENTS".equals(dir) || "EXTERNAL_STORAGE".equals(dir)) {
                        // Scans the single path read from the result's "path" key, with no MIME
                        // types and no completion listener, so the call goes on without waiting
                        // for the scan.
                        MediaScannerConnection.scanFile(filesystemPlugin.getContext(), new String[]{result.getString("path")}, null, null);
                    }
                }
                PluginCall call = (PluginCall) callback.call;
                call.resolve(result);
                return;
            case 1:
                DownloadFileCallback failedCallback = (DownloadFileCallback) this.target;
                Exception error = (Exception) this.argument;
                PluginCall failedCall = (PluginCall) failedCallback.call;
                String message = Intrinsics.stringPlus("Error downloading file: ", error.getLocalizedMessage());
                failedCall.reject(message, null, error, null);
                return;
            case 2:
                final ComponentActivity owner = (ComponentActivity) this.target;
                final OnBackPressedDispatcher onBackPressedDispatcher = (OnBackPressedDispatcher) this.argument;

                owner.getLifecycle().addObserver(new androidx.activity.g_2(0, onBackPressedDispatcher, owner));
                return;
            case 3:
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode bridgeMode = (MockCordovaWebViewImpl.CapacitorEvalBridgeMode) this.target;
                NativeToJsMessageQueue queue = (NativeToJsMessageQueue) this.argument;
                // The bridge mode keeps its web view private, so it pops the queue's JavaScript
                // itself and evaluates it there unless it is null (at once on the UI thread).
                bridgeMode.onNativeToJsMessageAvailable(queue);
                return;
            case 4:
                g.p_2 executor = (g.p_2) this.target;
                Runnable task = (Runnable) this.argument;
                try {
                    task.run();
                } finally {
                    executor.a();
                }
                return;
            default:
                ((v0_2) this.target).b((Typeface) this.argument);
                return;
        }
    }
}
