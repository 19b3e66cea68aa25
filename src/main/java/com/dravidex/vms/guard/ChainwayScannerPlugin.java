package com.dravidex.vms.guard;

import runnables.StartNfcRunnable;
import runnables.StopNfcRunnable;

import compat.ReceiverCompat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;


import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Uses the phone's barcode engine scanners and NFC chips.
 */
@CapacitorPlugin(name = "ChainwayScanner")
public class ChainwayScannerPlugin extends Plugin {

    // The loaded plugin, cleared when it is destroyed.
    static ChainwayScannerPlugin instance;

    // Allowed form of action and extra names.
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_.]{1,100}$");

    // Broadcast actions that scanners commonly send.
    private static final String[] COMMON_ACTIONS = new String[] { "com.scanner.broadcast", "com.rscja.scanner.action.scanner.RFID", "android.intent.action.SCANRESULT", "scan.rcv.message", "com.android.server.scannerservice.broadcast" };

    // Extras that commonly carry the scanned text.
    private static final String[] COMMON_TEXT = new String[] { "data", "barcode_string", "barcodeData", "barcode", "scannerdata", "value", "SCAN_BARCODE1", "barocode" };

    // Extras that commonly carry the scanned bytes.
    private static final String[] COMMON_BYTES = new String[] { "dataBytes", "barcode", "barocode", "data_bytes" };

    // Key codes of hardware scan buttons.
    private static final int[] SCAN_KEYS = new int[] { 139, 280, 291, 293, 294, 311, 312, 313, 515, 520, 521, 522, 523 };

    // barcode decoder of the SDK, when open
    private Object decoder;

    // receiver for scanner broadcasts
    private BroadcastReceiver receiver;

    // extra holding the scanned bytes
    private String bytesExtra = "dataBytes";

    // extra holding the scanned text
    private String textExtra = "data";

    // extra holding the symbology, empty when not used
    private String symbologyExtra = "";

    // start was called and scans are being listened to
    private boolean listening = false;

    // forward hardware key events to the page
    private boolean keysToWeb = true;

    // "auto", "broadcast" or "sdk"
    private String engine = "auto";

    // the SDK decoder is open
    private boolean sdkOpen = false;

    /**
     * Fetches a byte array extra safely, as some scanners put other types
     * under the same key.
     */
    private static byte[] byteExtra(Intent i, String key) {
        try {
            return i.getByteArrayExtra(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void load() {
        // Cleared again in handleOnDestroy, so this is null before load and after destroy.
        instance = this;
    }

    @Override
    public void handleOnDestroy() {
        // The receiver is unregistered and the decoder closed before the static handle is dropped.
        this.unregister();
        this.closeSdk();
        instance = null;
    }

    /**
     * Reports scanner and NFC state.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject rtn = new JSObject();
        rtn.put("sdkPresent", sdkPresent());
        rtn.put("sdkOpen", sdkOpen);
        rtn.put("listening", listening);
        rtn.put("engine", engine);
        rtn.put("manufacturer", Build.MANUFACTURER);
        rtn.put("model", Build.MODEL);
        rtn.put("android", Build.VERSION.RELEASE);
        rtn.put("sdkInt", Build.VERSION.SDK_INT);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.getContext());
        rtn.put("nfc", adapter != null);
        // nfcOn is false whenever there is no adapter.
        rtn.put("nfcOn", adapter != null && adapter.isEnabled());
        call.resolve(rtn);
    }

    /**
     * Start listening with the given action and extra names.
     */
    @PluginMethod
    public void start(PluginCall call) {

        // grab all the arguments
        String action = call.getString("action", "com.scanner.broadcast");
        String bytesKey = call.getString("bytesExtra", "dataBytes");
        String textKey = call.getString("textExtra", "data");
        String symKey = call.getString("symbologyExtra", "");
        this.engine = call.getString("engine", "auto");

        // only accept plain action and extra names
        if (!NAME.matcher(action).matches() ||
            !NAME.matcher(bytesKey).matches() ||
            !NAME.matcher(textKey).matches() ||
            !symKey.isEmpty() && !NAME.matcher(symKey).matches()) {

            // Each name must be 1 to 100 letters, digits, dots or underscores; only the symbology
            // name may be empty, meaning unused. On rejection the previous receiver and extra
            // names stay in place.
            call.reject("Scanner settings: names may only use letters, digits, dots and underscores");
            return;
        }

        // remove listeners from a previous start
        this.unregister();

        // save the extra names
        bytesExtra = bytesKey;
        textExtra = textKey;
        symbologyExtra = symKey;

        // listen for scanner broadcasts unless only the SDK is wanted
        if (!"sdk".equals(this.engine)) {

            // the requested action first
            Set<String> actions = new LinkedHashSet<>();
            // LinkedHashSet keeps the requested action first and drops the duplicate when it
            // equals one of the common actions.
            actions.add(action);

            // then the common scanner actions
            for (String standard : COMMON_ACTIONS) {
                actions.add(standard);
            }

            IntentFilter filter = new IntentFilter();

            // load them into the filter
            for (String name : actions) {
                filter.addAction(name);
            }

            // forward matching broadcasts as scans
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ChainwayScannerPlugin.deliverBroadcast(ChainwayScannerPlugin.this, intent);
                }
            };

            // register the receiver, with flags on newer Android versions
            Context context = this.getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.registerReceiverApi33(context, receiver, filter, Context.RECEIVER_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ReceiverCompat.registerReceiverApi26(context, receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, null, null);
            }
        }

        // open the SDK unless only broadcasts are wanted
        boolean isOpen = !"broadcast".equals(this.engine) && this.openSdk();
        // Set even when the SDK failed to open; the returned sdk flag tells the page which path is
        // live.
        this.listening = true;

        // report back to the page
        JSObject rtn = new JSObject();
        rtn.put("listening", true);
        rtn.put("sdk", isOpen);
        call.resolve(rtn);
    }

    /**
     * Stop receiving scans and clear things up.
     */
    @PluginMethod
    public void stop(PluginCall call) {
        // Same order as handleOnDestroy, but the static handle is kept.
        this.unregister();
        this.closeSdk();
        this.listening = false;
        call.resolve();
    }

    /**
     * Starts a scan through the SDK when it is open.
     */
    @PluginMethod
    public void trigger(PluginCall call) {
        JSObject rtn = new JSObject();
        // false when the decoder is closed, or when startScan is missing or throws.
        rtn.put("started", this.sdkOpen && this.sdkCall("startScan"));
        call.resolve(rtn);
    }

    /**
     * Handles a hardware key. Scan keys start and stop the SDK scan; the key is
     * reported to the WebView when enabled. Returns true when the key was consumed.
     */
    public boolean onHardwareKey(KeyEvent event) {
        int code = event.getKeyCode();

        // Only things that look like a scan button
        if (isScanKey(code) || code >= 200 || code == KeyEvent.KEYCODE_CAMERA) {

            // no repeats
            if (event.getRepeatCount() > 0)
                return true;

            // scan key pressed or released: start or stop the SDK scan
            if (this.sdkOpen && isScanKey(code)) {
                // Any action other than down, such as up, stops the scan.
                this.sdkCall(event.getAction() == KeyEvent.ACTION_DOWN ? "startScan" : "stopScan");
            }

            // if we should tell the WebView, then tell it.
            if (this.keysToWeb) {
                JSObject k = new JSObject();
                k.put("keyCode", code);
                k.put("down", event.getAction() == KeyEvent.ACTION_DOWN);
                k.put("scanKey", isScanKey(code));
                this.notifyListeners("key", k);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Start NFC reader mode and report scanned tags. Fails when there is no
     * NFC reader or it is switched off.
     * @param call Scanner call.
     */
    @PluginMethod
    public void nfcStart(PluginCall call) {

        // get the default NFC adapter
        Activity activity = this.getActivity();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.getContext());

        // If there isn't an NFC reader then fail
        if (adapter == null) {
            call.reject("This device has no NFC reader", "no_nfc");

        // if the NFC reader is off then fail that too.
        } else if (!adapter.isEnabled()) {
            call.reject("NFC is switched off. Turn it on in Settings.", "nfc_off");

        // enable reader mode on the UI thread
        } else {
            // Resolves at once. Reader mode is turned on later on the UI thread, and tags arrive
            // as nfc events.
            activity.runOnUiThread(new StartNfcRunnable(this, adapter, activity, 6));
            call.resolve();
        }
    }

    /**
     * Stop reading NFC tags.
     */
    @PluginMethod
    public void nfcStop(PluginCall call) {

        // get the adapter for the NFC reader
        Activity activity = this.getActivity();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.getContext());

        // only when there is an NFC reader
        if (adapter != null) {
            // A missing adapter is not an error here; the call resolves either way.
            activity.runOnUiThread(new StopNfcRunnable(adapter, 11, activity));
        }

        call.resolve();
    }

    /**
     * Turns a scanner broadcast into a scan event.
     */
    private void emitBroadcast(Intent i) {

        // nothing to read without extras
        Bundle extras = i.getExtras();
        if (extras != null) {

            // the configured extras first
            byte[] bytes = byteExtra(i, bytesExtra);
            String text = stringExtra(extras, textExtra);

            // then the common byte extras
            if (bytes == null) {
                // barcode and barocode are tried as bytes here and as text below. stringExtra only
                // accepts String values, so one key cannot fill both.
                for (String key : COMMON_BYTES) {
                    bytes = byteExtra(i, key);
                    if (bytes != null) {
                        break;
                    }
                }
            }

            // then the common text extras
            if (text == null) {
                for (String key : COMMON_TEXT) {
                    text = stringExtra(extras, key);
                    if (text != null) {
                        break;
                    }
                }
            }

            // make sure we have something to send
            if (bytes != null || text != null) {

                // Any symbology value is turned into text with String.valueOf. An empty configured
                // name skips the lookup.
                Object symbology = symbologyExtra.isEmpty() ? null : extras.get(symbologyExtra);
                this.emitScan(bytes, text, symbology != null ? String.valueOf(symbology) : null, "broadcast");
            }
        }
    }

    /**
     * Push one scan to the page.
     */
    private void emitScan(byte[] bytes, String text, String symbology, String source) {
        JSObject rtn = new JSObject();
        rtn.put("bytesBase64", bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null);
        rtn.put("text", text);
        rtn.put("symbology", symbology);
        rtn.put("source", source);
        // length is the byte count when bytes exist, else the ISO-8859-1 length of the text at one
        // byte per character. For example, "ABC" gives 3, and characters outside that set still
        // count one each.
        rtn.put("length", bytes != null ? bytes.length : text != null ? text.getBytes(StandardCharsets.ISO_8859_1).length : 0);
        this.notifyListeners("scan", rtn);
    }

    public static void deliverBroadcast(ChainwayScannerPlugin self, Intent i) {
        // Called by the broadcast receiver registered in start.
        self.emitBroadcast(i);
    }

    public static void startReaderMode(ChainwayScannerPlugin self, NfcAdapter adapter, Activity activity) {
        self.enableReaderMode(adapter, activity, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V);
    }

    public static void stopReaderMode(NfcAdapter adapter, Activity activity) {
        disableReaderMode(adapter, activity);
    }

    /**
     * A tag was scanned, tell the WebView.
     */
    private void emitTag(Tag tag) {
        byte[] id = tag.getId();
        StringBuilder uid = new StringBuilder();

        for (byte b : id) {
            // Uppercase hex, two digits per byte: bytes 0x04 and 0xA1 give "04A1". An empty id
            // gives an empty uid.
            uid.append(String.format("%02X", b));
        }

        JSONArray techs = new JSArray();

        for (String tech : tag.getTechList()) {
            // lastIndexOf gives -1 when the separator is absent, so the whole name is kept.
            techs.put(tech.substring(tech.lastIndexOf('.') + 1));
        }

        JSObject out = new JSObject();
        out.put("uid", uid.toString());
        out.put("techs", techs);
        this.notifyListeners("nfc", out);
    }

    public static boolean isScanKey(int keyCode) {
        for (int code : SCAN_KEYS) {
            if (code == keyCode) {
                return true;
            }
        }

        // Besides the listed codes, every function key from F1 to F12 also counts as a scan key.
        return keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12;
    }

    /**
     * Start NFC reader mode with the given reader flags.
     */
    private void enableReaderMode(NfcAdapter adapter, Activity activity, int flags) {
        adapter.enableReaderMode(activity, (tag) -> {
            this.emitTag(tag);
        }, flags, null);
    }

    /**
     * Disables NFC reader mode, ignoring failures.
     */
    private static void disableReaderMode(NfcAdapter adapter, Activity activity) {
        try {
            adapter.disableReaderMode(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles calls on the SDK decode callback and reports successful decodes.
     */
    private Object onDecoderCall(int ok, Object proxy, Method method, Object[] args) {
        // Every other method of the callback interface is answered with null.
        if ("onDecodeComplete".equals(method.getName()) && args != null && args.length == 1) {
            Object data = args[0];
            if (data != null)
                try {

                    // only successful decodes are reported
                    int rc = (Integer) data.getClass().getMethod("getResultCode").invoke(data);
                    if (rc == ok) {

                        // text may be null and is sent as is. Any reflection failure in this block
                        // drops the whole decode silently.
                        String text = (String)data.getClass().getMethod("getBarcodeData").invoke(data);
                        // bytes and symbology are optional
                        byte[] bytes = null;
                        try {
                            bytes = (byte[])data.getClass().getMethod("getBarcodeBytesData").invoke(data);
                        } catch (Throwable ignored) {
                        }

                        String symbology = null;

                        try {
                            symbology = String.valueOf(data.getClass().getMethod("getBarcodeName").invoke(data));
                        } catch (Throwable ignored) {
                        }

                        this.emitScan(bytes, text, symbology, "deviceapi");
                    }
                } catch (Throwable ignored) {
                }
        }

        return null;
    }

    /**
     * Open the barcode SDK by reflection, so the app also runs without it.
     * Returns whether the decoder is open.
     */
    private boolean openSdk() {
        if (this.sdkOpen)
            return true;
        else {
            try {

                Class<?> factoryClass = Class.forName("com.rscja.barcode.BarcodeFactory");
                Object factory = factoryClass.getMethod("getInstance").invoke(null);
                this.decoder = factoryClass.getMethod("getBarcodeDecoder").invoke(factory);
                Class<?> decoderClass = Class.forName("com.rscja.barcode.BarcodeDecoder");

                Object opened = decoderClass.getMethod("open", Context.class).invoke(this.decoder, this.getContext());
                // Only an explicit false counts as failure; a void or non-Boolean result is taken
                // as opened.
                if (opened instanceof Boolean && !(Boolean)opened) {
                    this.decoder = null;
                    return false;
                }

                Class callbackClass = Class.forName("com.rscja.barcode.BarcodeDecoder$DecodeCallback");
                int ok = decoderClass.getField("DECODE_SUCCESS").getInt(null);

                // receive decode results through a proxy of the SDK callback interface
                Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[]{callbackClass}, (proxy, method, args) -> {
                    return this.onDecoderCall(ok, proxy, method, args);
                });
                decoderClass.getMethod("setDecodeCallback", callbackClass).invoke(this.decoder, callback);
                this.sdkOpen = true;
                return true;
            } catch (Throwable ignored) {

                // Any failure, including the SDK classes being absent, leaves the plugin in the
                // closed state.
                this.decoder = null;
                this.sdkOpen = false;
                return false;
            }
        }
    }

    /**
     * Invoke a method by name on an opened decoder.
     */
    private boolean sdkCall(String name) {
        Object decoder = this.decoder;
        if (decoder == null)
            return false;
        else {

            try {
                // getMethod with no parameter types only finds public methods that take no
                // arguments.
                decoder.getClass().getMethod(name).invoke(this.decoder);
                return true;
            } catch (Throwable ignored) {
            }

            return false;
        }
    }

    /**
     * Stops scanning and closes the SDK decoder.
     */
    private void closeSdk() {
        if (this.sdkOpen) {
            // stopScan goes before close. Both are skipped when the decoder was never opened, but
            // the fields are reset either way.
            this.sdkCall("stopScan");
            this.sdkCall("close");
        }
        this.sdkOpen = false;
        this.decoder = null;
    }

    private void unregister() {
        if (this.receiver != null) {

            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver it does not
                // know; the field is cleared regardless.
                this.getContext().unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException ignored) {

                // the receiver was not registered
            }

            this.receiver = null;
        }

    }

    private static String stringExtra(Bundle bundle, String key) {
        Object object = bundle.get(key);
        // Non-String values, such as a byte array under the same key, count as absent.
        return object instanceof String ? (String)object : null;
    }

    /**
     * Whether the Chainway barcode SDK is on the class path.
     */
    public static boolean sdkPresent() {
        try {
            // Only checks that the class loads; it says nothing about whether open will succeed.
            Class.forName("com.rscja.barcode.BarcodeFactory");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
