/*
 * What a file download reports back to: the Filesystem plugin that started it, the directory it
 * saves into (a Filesystem directory name such as "DOCUMENTS") and the plugin call to answer.
 * TaskRunnable kinds 0 and 1 finish the call with the result or the error.
 */
package app.filesystem;

public final class DownloadFileCallback {
    public final Object plugin;
    public final Object directory;
    public final Object call;

    public DownloadFileCallback(Object plugin, Object directory, Object call) {
        this.plugin = plugin;
        this.directory = directory;
        this.call = call;
    }
}
