/*
 * Toggles Wifi each time the service is started, treating a radio that is switching off like one
 * that is off, and one that is switching on like one that is on.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiIntentService extends IntentService {
  protected static String TAG = "WifiIntentService";
  protected WifiManager wifiMan;

  public WifiIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i(TAG, "onHandleIntent");
    // Toggle WiFi
    wifiMan = (WifiManager) getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);
    // The state is read again for each comparison. An unknown state matches neither branch, so the
    // call changes nothing.
    if ((wifiMan.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
        || (wifiMan.getWifiState() == WifiManager.WIFI_STATE_DISABLING)) {
      wifiMan.setWifiEnabled(true);
    } else if ((wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
        || (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
      wifiMan.setWifiEnabled(false);
    }
  }
}
