/*
 * Taps each panel button through Host and checks that the matching setting or system service
 * changed, usually twice to show it flips back, and that the service asked for a redraw. Ringer
 * and brightness are walked through their whole cycles, and the GPS button opens the location
 * settings screen rather than a service.
 */
package com.fenvetec.togglepanel;

import static com.fenvetec.togglepanel.Host.app;
import static com.fenvetec.togglepanel.Host.tap;
import static com.fenvetec.togglepanel.PanelTest.setSystem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelButtonsTest {
  @Before
  public void seed() {
    Host.seedDefaults();
  }

  static int system(String key) {
    // -1 marks a missing setting, so a test can tell it apart from a real 0.
    return Settings.System.getInt(app().getContentResolver(), key, -1);
  }

  /** The service that the button's tap ran asked for a redraw. */
  static void assertRedrawn() {
    // Takes the next queued start after tap's runNext consumed the button's own service; that
    // entry is the redraw the service requested.
    assertEquals(RefreshPanelService.class.getName(),
        shadowOf(app()).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void planeButtonFlipsPlaneModeAndAnnouncesIt() throws Exception {
    tap(R.id.btn01, PlaneModeIntentService.class);
    // The setting starts unset, which reads as off, so the first tap turns plane mode on.
    assertEquals(1, system(Settings.Global.AIRPLANE_MODE_ON));
    // get(0) is the first broadcast this test saw, the one sent by the first tap.
    Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
    assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.getAction());
    assertTrue(sent.getBooleanExtra("state", false));
    assertRedrawn();

    tap(R.id.btn01, PlaneModeIntentService.class);
    assertEquals(0, system(Settings.Global.AIRPLANE_MODE_ON));
  }

  @Test
  public void wifiButtonFlipsWifi() throws Exception {
    WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(false);
    tap(R.id.btn02, WifiIntentService.class);
    assertTrue(wifi.isWifiEnabled());
    tap(R.id.btn02, WifiIntentService.class);
    assertFalse(wifi.isWifiEnabled());
  }

  @Test
  public void bluetoothButtonFlipsBluetooth() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Sets the shadow adapter's state so the service takes its enable branch first.
    shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
    tap(R.id.btn04, BluetoothIntentService.class);
    assertTrue(adapter.isEnabled());
    assertRedrawn();
    tap(R.id.btn04, BluetoothIntentService.class);
    assertFalse(adapter.isEnabled());
  }

  @Test
  public void gpsButtonOpensTheLocationSettings() throws Exception {
    // No service runs for this button; its click starts an activity straight away.
    Host.panel().findViewById(R.id.btn05).performClick();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(app()).getNextStartedActivity().getAction());
  }

  @Test
  public void syncButtonFlipsAutoSync() throws Exception {
    ContentResolver.setMasterSyncAutomatically(false);
    tap(R.id.btn06, SyncIntentService.class);
    assertTrue(ContentResolver.getMasterSyncAutomatically());
    tap(R.id.btn06, SyncIntentService.class);
    assertFalse(ContentResolver.getMasterSyncAutomatically());
  }

  @Test
  public void brightnessButtonCyclesLowMediumHighAuto() throws Exception {
    setSystem(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    // Manual mode at 0 is below MED, so the taps below walk through 127, then 255, then automatic
    // mode.
    setSystem(Settings.System.SCREEN_BRIGHTNESS, 0);
    int[] levels = {127, 255};
    for (int level : levels) {
      tap(R.id.btn07, BrightnessIntentService.class);
      assertEquals(level, system(Settings.System.SCREEN_BRIGHTNESS));
      assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
          system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
    tap(R.id.btn07, BrightnessIntentService.class);
    assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
        system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    assertRedrawn();
    // From automatic mode the service drops back to manual LOW, which reads here as 0.
    tap(R.id.btn07, BrightnessIntentService.class);
    assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
        system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    assertEquals(0, system(Settings.System.SCREEN_BRIGHTNESS));

    // A level that the panel has no icon for goes up to the next one it has.
    setSystem(Settings.System.SCREEN_BRIGHTNESS, 200);
    // 200 is at least MED and below HIGH, so it is raised to 255.
    tap(R.id.btn07, BrightnessIntentService.class);
    assertEquals(255, system(Settings.System.SCREEN_BRIGHTNESS));
  }

  @Test
  public void expandedRowSetsItsOwnBrightnessLevel() throws Exception {
    // Starting in automatic mode shows that the row also switches the mode to manual.
    setSystem(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    tap(R.id.ibBright02, BrightnessSliderIntentService.class);
    assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
        system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    // 102 is 2 × 255 / 5 from the slider service's integer division; the fourth button gives 204.
    assertEquals(102, system(Settings.System.SCREEN_BRIGHTNESS));
    assertRedrawn();
    tap(R.id.ibBright04, BrightnessSliderIntentService.class);
    assertEquals(204, system(Settings.System.SCREEN_BRIGHTNESS));
  }

  @Test
  public void rotationButtonFlipsAutoRotation() throws Exception {
    // A missing rotation setting counts as off, so the first tap writes 1.
    tap(R.id.btn08, RotationIntentService.class);
    assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
    assertRedrawn();
    tap(R.id.btn08, RotationIntentService.class);
    assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
  }

  @Test
  public void ringerButtonCyclesNormalVibrateSilent() throws Exception {
    AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // Normal goes to vibrate, then to silent, then back to normal.
    int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT,
        AudioManager.RINGER_MODE_NORMAL};
    for (int mode : modes) {
      tap(R.id.btn09, RingerIntentService.class);
      assertEquals(mode, audio.getRingerMode());
    }
  }

  @Test
  public void tetherButtonLeavesWifiAloneWhereTheHotspotCantBeSwitched() throws Exception {
    WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
    // In the test environment the WifiManager has no setWifiApEnabled, so the service stops before
    // it touches Wifi or the flag.
    tap(R.id.btn10, TetherIntentService.class);
    assertTrue(wifi.isWifiEnabled());
    assertFalse(PanelTest.globals().contains("APkilledTheWifiStar"));
  }
}
