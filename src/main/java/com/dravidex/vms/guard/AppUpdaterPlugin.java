/*
 * Lets the web page download the app's own APK update and hand it to the system installer, and
 * reports version and install-permission state. downloadAndInstall checks the link first: it must
 * be https, on an allowed host, and end in .apk. It also checks the install permission, then
 * starts a background thread. download streams the file into the cache, sends progress events,
 * checks the SHA-256 and launches the installer. The PluginCall stays pending until download
 * resolves or rejects it.
 */
package com.dravidex.vms.guard;

import runnables.DownloadRunnable;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads and installs the app's own update APK. Installing a downloaded APK
 * needs the “install unknown apps” permission.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    // The hosts we are willing to download updates from.
    private static final String[] ALLOWED_HOSTS = new String[] { "vendor.example", "www.vendor.example", "vms.vendor.example" };

    // Entry point for the background download thread.
    public static void runDownload(AppUpdaterPlugin self, String url, String sha256, PluginCall call) {
        self.download(url, sha256, call);
    }

    /**
     * Runs off the main thread, since network I/O is not allowed there. Every path ends by
     * resolving or rejecting the call, and the finally block always releases the connection.
     */
    private void download(String url, String sha256, PluginCall call) {
        HttpURLConnection conn = null;
        try {
            // Prepare a clean download folder.
            File dir = new File(this.getContext().getCacheDir(), "updates");
            dir.mkdirs();
            // listFiles returns null when the folder cannot be listed, so an empty array lets the
            // cleanup loop run without a null check.
            File[] files = dir.listFiles();
            if (files == null) {
                files = new File[0];
            }

            // Leftovers from earlier attempts are removed so the folder holds only the new APK; a
            // failed delete is ignored.
            for (File file : files) {
                file.delete();
            }

            File apk = new File(dir, "gatekeeper-update.apk");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            // Don't follow redirects — we already vetted the URL against an allow-list.
            conn.setInstanceFollowRedirects(false);
            // Because redirects are not followed, a 3xx answer lands here and is rejected like any
            // other non-200 status.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Download failed (HTTP " + conn.getResponseCode() + ")");
            }

            // This is -1 when the server sends no length; then total > 0 is false and no progress
            // events are sent.
            long total = conn.getContentLengthLong();
            // Download the file.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // lastPct starts at -1 so that a first chunk landing on 0% is still reported.
            long size = 0;
            long lastPct = -1;


            InputStream is = conn.getInputStream();
            Throwable readError = null;
            try {
                FileOutputStream out = new FileOutputStream(apk);
                Throwable writeError = null;
                try {
                    byte[] buf = new byte[65536];

                    // Download in 64k chunks. For each chunk, write to disk, and update the progress
                    // every 5% so we don't overload the JS bridge. Also calculate the file hash.
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        digest.update(buf, 0, n);
                        size += n;
                        if (total > 0) {
                            // Multiplying in long avoids overflow. For example, with total =
                            // 1310720 (20 × 65536) and full reads, each chunk adds exactly 5%,
                            // giving events 5, 10, … 100.
                            long pct = 100L * size / total;
                            if (pct != lastPct && pct % 5L == 0L) {
                                lastPct = pct;
                                JSObject progress = new JSObject();
                                progress.put("percent", pct);
                                this.notifyListeners("progress", progress);
                            }
                        }
                    }
                } catch (Throwable failure) {
                    // This and the matching blocks below are try-with-resources written out: a
                    // close failure is attached to the original error as suppressed, otherwise it
                    // is thrown itself.
                    writeError = failure;
                    throw failure;
                } finally {
                    if (writeError != null) {
                        try {
                            out.close();
                        } catch (Throwable closeError) {
                            writeError.addSuppressed(closeError);
                        }
                    } else {
                        out.close();
                    }

                }
            } catch (Throwable failure) {
                readError = failure;
                throw failure;
            } finally {
                if (is != null) {
                    if (readError != null) {
                        try {
                            is.close();
                        } catch (Throwable closeError) {
                            readError.addSuppressed(closeError);
                        }
                    } else {
                        is.close();
                    }
                }

            }

            // Two lowercase hex digits per byte give 64 characters; equalsIgnoreCase below also
            // accepts an uppercase expected hash.
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }

            // Reject the file if it doesn't match the expected SHA-256.
            boolean corrupted = sha256 != null && !sha256.isEmpty() && !sha256.equalsIgnoreCase(hex.toString());
            // A mismatched file is deleted before rejecting, so it cannot be installed later.
            if (corrupted) {
                apk.delete();
                throw new Exception("Download was corrupted, try again");
            } else {
                // FileProvider throws unless this authority (package name plus .fileprovider)
                // matches a provider declared for the app.
                Uri uri = FileProvider.getUriForFile(this.getContext(), this.getContext().getPackageName() + ".fileprovider", apk);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK is required when starting an activity from a non-activity context; the
                // read grant lets the installer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.getContext().startActivity(intent);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("bytes", size);
                // Resolves once the installer screen is launched, not when installation finishes.
                call.resolve(result);
            }
        } catch (Exception e) {
            // Uses the fixed code "failed"; an exception without a message falls back to a generic
            // text.
            call.reject(e.getMessage() == null ? "Update failed" : e.getMessage(), "failed");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }

    }

    /**
     * Downloads the update on a background thread and hands it to the installer.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // Missing arguments become empty strings, and Uri.parse("") has no scheme or host, so the
        // link check fails.
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        Uri uri = Uri.parse(url);
        boolean ok = "https".equals(uri.getScheme());
        boolean allowed = false;
        // Only download from the allowed hosts
        for (String h : ALLOWED_HOSTS) {
            if (h.equalsIgnoreCase(uri.getHost())) {
                allowed = true;
            }
        }

        if (ok && allowed && url.endsWith(".apk")) {
            // From Android 8 the app needs the permission to install packages
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.getContext().getPackageManager().canRequestPackageInstalls()) {
                call.reject("Allow Gatekeeper to install updates, then tap Update again", "needs_permission");
            } else {
                // The call is not resolved here; the background download settles it.
                new Thread(new DownloadRunnable(this, url, sha256, call, 5)).start();
            }
        } else {
            call.reject("Update link not allowed", "bad_url");
        }

    }

    /**
     * Gives the JS its own version code, device architecture, and whether
     * installing is allowed right now.
     */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject out = new JSObject();

        try {
            // Looking up its own package can still throw NameNotFoundException, which gives "?"
            // and 0 below.
            PackageInfo pi = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), 0);
            out.put("versionName", pi.versionName);
            // API 28 added the long version code, which includes the major part; older versions
            // only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                out.put("versionCode", pi.getLongVersionCode());
            } else {
                out.put("versionCode", pi.versionCode);
            }
        } catch (Exception e) {
            out.put("versionName", "?");
            out.put("versionCode", 0);
        }

        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS is ordered by preference, so the first entry is the device's primary ABI.
        String abi = abis.length > 0 ? abis[0] : "";
        out.put("abi", abi);
        out.put("arm64", abi.startsWith("arm64"));
        // Before Android 8 there is no per-app install switch, so installing counts as allowed.
        boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || this.getContext().getPackageManager().canRequestPackageInstalls();
        out.put("canInstall", canInstall);
        call.resolve(out);
    }

    /**
     * Opens this app's own “install unknown apps” switch.
     */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // Below Android 8 nothing opens, yet the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + this.getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
        }

        call.resolve();
    }
}
