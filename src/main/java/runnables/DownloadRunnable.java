/*
 * Holds the arguments of one download so that AppUpdaterPlugin.runDownload can run later, on
 * whatever thread runs this object. run dispatches on kind, and only 5 is handled.
 */
package runnables;

import com.dravidex.vms.guard.AppUpdaterPlugin;

import com.getcapacitor.PluginCall;

/**
 * Runnable for AppUpdaterPlugin's background thread, chosen by kind: 5 downloads and installs the
 * update.
 */
public final class DownloadRunnable implements Runnable {
    /**
     * Held as Object and cast in run, so anything other than an AppUpdaterPlugin fails there with
     * ClassCastException.
     */
    public final Object plugin;
    public final String url;
    public final String sha256;
    public final PluginCall call;
    public final int kind;

    public DownloadRunnable(Object plugin, String url, String sha256, PluginCall call, int kind) {
        this.plugin = plugin;
        this.url = url;
        this.sha256 = sha256;
        this.call = call;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                AppUpdaterPlugin.runDownload((AppUpdaterPlugin) plugin, url, sha256, call);
                return;
            // Any other kind throws, so a mismatched kind never passes silently.
            default:
                throw new IllegalStateException("Unknown kind " + kind);
        }
    }
}
