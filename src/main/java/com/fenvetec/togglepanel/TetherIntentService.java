/*
 * Switches the Wifi hotspot through WifiManager's setWifiApEnabled, which is looked up by
 * reflection because it is not part of the public API. When the hotspot is being turned on while
 * Wifi is on, Wifi is switched off first and a flag is stored in the shared globals for
 * TetherReceiver. The static helpers let other code check whether switching is possible and
 * whether the hotspot is up.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class TetherIntentService extends IntentService {
  protected static String TAG = "TetherIntentService";

  public TetherIntentService() {
    super(TAG);
  }

  /** True when this device's WifiManager offers setWifiApEnabled, so the app can switch the hotspot. */
  public static boolean canToggleWifiTether(Context context) {
    return setWifiApMethod(getWifiManager(context)) != null;
  }

  public static boolean isWifiTetherEnabled(Context context) {
    return getWifiManager(context).isWifiApEnabled();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    WifiManager wifiMan = getWifiManager(this);
    Method setWifiAp = setWifiApMethod(wifiMan);
    // Without the method the service ends here with nothing changed, no flag written and no redraw
    // requested.
    if (setWifiAp == null) {
      Log.w(TAG, "This device does not let the app switch the Wifi hotspot");
      return;
    }

    boolean enable = !wifiMan.isWifiApEnabled();
    // The hotspot can't run beside Wifi. TetherReceiver turns Wifi back on when this flag is set
    // and the hotspot is off again.
    if (enable && wifiMan.isWifiEnabled()) {
      wifiMan.setWifiEnabled(false);
      SharedPreferences.Editor prefEdit = getSharedPreferences(RefreshPanelService.PREFS_NAME,
          Context.MODE_PRIVATE).edit();
      // The flag is committed synchronously before the hotspot is switched, so it is already
      // stored when the later hotspot changes arrive.
      prefEdit.putBoolean("APkilledTheWifiStar", true);
      prefEdit.commit();
    }
    try {
      // The null configuration is passed as it stands. Any exception from the reflective call is
      // caught and logged, and if Wifi was switched off above, it stays off.
      setWifiAp.invoke(wifiMan, null, enable);
    } catch (Exception e) {
      Log.e(TAG, "Switching the Wifi hotspot failed", e);
    }
  }

  private static WifiManager getWifiManager(Context context) {
    // The application context keeps the manager from holding on to a context with a shorter life.
    return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  private static Method setWifiApMethod(WifiManager wifiMan) {
    try {
      // This needs an exact signature match: a method with other parameter types counts as missing
      // and yields null.
      return wifiMan.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
          boolean.class);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}
