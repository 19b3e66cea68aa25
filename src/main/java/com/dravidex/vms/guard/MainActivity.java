/*
 * Hosts the Capacitor web view, registers the app's native plugins, and lets the Chainway scanner
 * plugin consume hardware key presses before normal key dispatch.
 */
package com.dravidex.vms.guard;

import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;
import com.dravidex.vms.bio.DeviceBiometricPlugin;
import com.dravidex.vms.bio.FaceCapturePlugin;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    // Register the app's native plugins before super.onCreate().
    registerPlugin(Pdf417ScannerPlugin.class);
    registerPlugin(ChainwayScannerPlugin.class);
    registerPlugin(GuardAlarmPlugin.class);
    registerPlugin(MrzScannerPlugin.class);
    registerPlugin(AppUpdaterPlugin.class);
    registerPlugin(FaceCapturePlugin.class);
    registerPlugin(DeviceBiometricPlugin.class);
    super.onCreate(savedInstanceState);
  }

@Override public boolean dispatchKeyEvent(KeyEvent event) {
  // instance is read on every event, so keys pass through normally until it is set; only down and
  // up actions are offered, and a true return consumes the event.
  ChainwayScannerPlugin chainway = ChainwayScannerPlugin.instance;
  if (chainway != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)
      && chainway.onHardwareKey(event)) return true;
  return super.dispatchKeyEvent(event);
}
}
