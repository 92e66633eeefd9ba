/*
 * Reacts to Wifi hotspot state broadcasts. It picks a message for the new state, shows it as a
 * toast only when the prefShowToast preference is on, and then starts RefreshPanelService so the
 * panel shows the new state. When the hotspot reaches the disabled state, it also turns ordinary
 * Wifi back on if the APkilledTheWifiStar flag in the ToggleGlobals preferences is set.
 */
package com.fenvetec.togglepanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class TetherReceiver extends BroadcastReceiver {
  private static final String TAG = "TetherReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String msg = null;
    // A missing extra reads as -1, which matches no case and falls through to the default message.
    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, -1);
    Log.d(TAG, "onReceive " + state);
    switch (state) {
      case WifiManager.WIFI_AP_STATE_ENABLING:
        msg = "Enabling Wifi AP";
        break;
      case WifiManager.WIFI_AP_STATE_DISABLING:
        msg = "Disabling Wifi AP";
        break;
      case WifiManager.WIFI_AP_STATE_ENABLED:
        msg = "Wifi AP enabled";
        break;
      case WifiManager.WIFI_AP_STATE_DISABLED:
        msg = "Wifi AP disabled";
        // check if we need to restart the Wifi
        SharedPreferences prefs = context.getSharedPreferences("ToggleGlobals", Context
            .MODE_PRIVATE);
        boolean APkilledTheWifiStar = prefs.getBoolean("APkilledTheWifiStar", false);
        // The flag is cleared and committed before Wifi is enabled, so a later disabled broadcast
        // finds it false and does not enable Wifi a second time.
        if (APkilledTheWifiStar) {
          SharedPreferences.Editor prefEdit = context.getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE).edit();
          prefEdit.putBoolean("APkilledTheWifiStar", false);
          prefEdit.commit();
          WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
          wifiManager.setWifiEnabled(true);
        }

        break;
      case WifiManager.WIFI_AP_STATE_FAILED:
        msg = "Failed to start Wifi AP";
        break;
      default:
        msg = "Unknown error starting Wifi AP";
    }

    if (msg != null) {
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefShowToast",
          false))
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // The panel refresh is started for every state, including unknown ones.
    Intent refreshPanel = new Intent(context, RefreshPanelService.class);
    context.startService(refreshPanel);
  }
}
