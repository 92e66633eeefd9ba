/*
 * Turns Wifi state broadcasts into a short status message, logs it, and shows it as a toast only
 * when the prefShowToast preference is on. It then starts RefreshPanelService so the notification
 * panel reflects the new state.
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

public class WifiReceiver extends BroadcastReceiver {
  protected static String TAG = "WifiReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String msg = null;
    // A missing extra reads as -1, which, like the unknown state, falls to the default error
    // message.
    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
    Log.d(TAG, "onReceive " + state);
    switch (state) {
      case WifiManager.WIFI_STATE_ENABLING:
        msg = "Enabling Wifi";
        break;
      case WifiManager.WIFI_STATE_DISABLING:
        msg = "Disabling Wifi";
        break;
      case WifiManager.WIFI_STATE_ENABLED:
        msg = "Wifi enabled";
        break;
      case WifiManager.WIFI_STATE_DISABLED:
        msg = "Wifi disabled";
        break;
      default:
        msg = "Something went wrong toggling Wifi";
    }

    if (msg != null) {
      Log.d(TAG, "WIFI: " + msg);
      SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      if (defaultPreferences.getBoolean("prefShowToast", false))
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // Update the panel in the notification bar if it exists
    Intent refreshPanel = new Intent(context, RefreshPanelService.class);
    // The refresh is started for every broadcast, whether or not a toast was shown.
    context.startService(refreshPanel);
  }
}
