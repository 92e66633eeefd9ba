/*
 * Drives the app's broadcast receivers under Robolectric by sending hotspot, Wi-Fi, sync, ringer
 * and connectivity broadcasts and checking that each one starts RefreshPanelService. The broadcast
 * helper clears earlier service records, sends the intent, then idles the main looper so the
 * receivers run before anything is asserted. Tests turn toasts on through showToasts and then
 * check the toast text, the Wi-Fi state and the APkilledTheWifiStar flag in PanelTest.globals().
 */
package com.fenvetec.togglepanel;

import static com.fenvetec.togglepanel.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
  static void broadcast(String action, int wifiState) {
    // Clearing first makes getNextStartedService return the service started by this broadcast, not
    // one left over from setup or an earlier call.
    shadowOf(app()).clearStartedServices();
    app().sendBroadcast(new Intent(action).putExtra("wifi_state", wifiState));
    // The broadcast is queued on the main looper, so without idling no receiver would have run
    // when the assert checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(RefreshPanelService.class.getName(),
        shadowOf(app()).getNextStartedService().getComponent().getClassName());
  }

  static void showToasts() {
    PreferenceManager.getDefaultSharedPreferences(app()).edit()
        .putBoolean("prefShowToast", true).commit();
  }

  @Test
  public void hotspotOffTurnsWifiBackOnOnlyWhenTheAppHadTurnedItOff() {
    WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(false);
    PanelTest.globals().edit().putBoolean("APkilledTheWifiStar", true).commit();

    // With the flag set and toasts off, state 11 must turn Wi-Fi back on and clear the flag
    // without a toast. The read below defaults to true, so it passes only if false was actually
    // stored.
    broadcast("android.net.wifi.WIFI_AP_STATE_CHANGED", 11);
    assertTrue(wifi.isWifiEnabled());
    assertFalse(PanelTest.globals().getBoolean("APkilledTheWifiStar", true));
    assertNull(ShadowToast.getLatestToast());

    // The flag is now false, so the same state must leave Wi-Fi off and only show the toast.
    wifi.setWifiEnabled(false);
    showToasts();
    broadcast("android.net.wifi.WIFI_AP_STATE_CHANGED", 11);
    assertFalse(wifi.isWifiEnabled());
    assertEquals("Wifi AP disabled", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void otherHotspotStatesOnlyToastAndRedraw() {
    showToasts();
    broadcast("android.net.wifi.WIFI_AP_STATE_CHANGED", 13);
    assertEquals("Wifi AP enabled", ShadowToast.getTextOfLatestToast());
    // 99 matches no handled state and must reach the error toast.
    broadcast("android.net.wifi.WIFI_AP_STATE_CHANGED", 99);
    assertEquals("Unknown error starting Wifi AP", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void wifiStateChangeRedrawsThePanelAndToastsWhenChosen() {
    broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_ENABLED);
    assertNull(ShadowToast.getLatestToast());
    showToasts();
    broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_ENABLED);
    assertEquals("Wifi enabled", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void syncRingerAndConnectivityChangesRedrawThePanel() {
    // The extra value is 0 here because these checks only need the panel refresh service to start.
    broadcast("com.android.sync.SYNC_CONN_STATUS_CHANGED", 0);
    broadcast("android.media.RINGER_MODE_CHANGED", 0);
    broadcast("android.net.conn.CONNECTIVITY_CHANGE", 0);
  }
}
