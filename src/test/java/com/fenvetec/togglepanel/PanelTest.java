/*
 * Checks how RefreshPanelService builds the panel notification: which toggles appear and in which
 * slots, how icons and backgrounds follow the live device state, the notification's priority and
 * status icon, and that the notification is cancelled when nothing is enabled. Slot positions come
 * from BTN_ keys in the ToggleGlobals preferences, and visibility comes from the default shared
 * preferences.
 */
package com.fenvetec.togglepanel;

import static com.fenvetec.togglepanel.Host.app;
import static com.fenvetec.togglepanel.Host.drawableOf;
import static com.fenvetec.togglepanel.Host.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
  /**
   * Slot ids in panel order, so index 0 is the first button and index 9 the last.
   */
  static final int[] SLOTS = {R.id.btn01, R.id.btn02, R.id.btn03, R.id.btn04, R.id.btn05,
      R.id.btn06, R.id.btn07, R.id.btn08, R.id.btn09, R.id.btn10};

  @Before
  public void seed() {
    Host.seedDefaults();
  }

  static ImageButton slot(View panel, int index) {
    return panel.findViewById(SLOTS[index]);
  }

  static SharedPreferences globals() {
    // The preferences file the tests treat as the app's globals, holding slot positions and
    // priority.
    return app().getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE);
  }

  static void setSystem(String key, int value) {
    Settings.System.putInt(app().getContentResolver(), key, value);
  }

  @Test
  public void panelShowsTheEnabledTogglesInOrderAndItsBodyOpensTheApp() throws Exception {
    View panel = panel();
    // Expected icons for the default order and default states; brightness starts on the off icon.
    int[] icons = {R.drawable.ic_plane, R.drawable.ic_wifi, R.drawable.ic_3g_on,
        R.drawable.ic_bluetooth, R.drawable.ic_gps, R.drawable.ic_sync,
        R.drawable.ic_brightness_off, R.drawable.ic_rotation, R.drawable.ic_audio_ring_notif,
        R.drawable.ic_tether};
    for (int i = 0; i < 10; i++) {
      assertEquals(View.VISIBLE, slot(panel, i).getVisibility());
      assertEquals("slot " + i, icons[i], drawableOf(slot(panel, i).getDrawable()));
    }
    Notification notification = Host.notification();
    // An ongoing notification can't be swiped away by the user.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(TogglePanelActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void slotsFollowTheSavedOrderAndDisabledTogglesAreGone() throws Exception {
    // Positions are slot indexes that start at 0: plane moves to the last slot and tether to the
    // first.
    globals().edit().putInt("BTN_PLANE", 9).putInt("BTN_TETHER", 0).commit();
    PreferenceManager.getDefaultSharedPreferences(app()).edit()
        .putBoolean("prefWifiActive", false).commit();

    View panel = panel();
    assertEquals(R.drawable.ic_tether, drawableOf(slot(panel, 0).getDrawable()));
    assertEquals(R.drawable.ic_plane, drawableOf(slot(panel, 9).getDrawable()));
    // Wifi's slot, index 1, is hidden rather than filled by another button.
    assertEquals(View.GONE, slot(panel, 1).getVisibility());
  }

  @Test
  public void backgroundsAndIconsFollowTheLiveState() throws Exception {
    WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    wifi.setWifiEnabled(true);
    // Auto-rotation on gives slot 7 the active background, as Wifi on does for slot 1.
    setSystem(Settings.System.ACCELEROMETER_ROTATION, 1);
    setSystem(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    // A level of 127 in manual mode shows the half icon; 255 later shows the full one.
    setSystem(Settings.System.SCREEN_BRIGHTNESS, 127);
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    View panel = panel();
    assertEquals(R.drawable.bg_btn_active, drawableOf(slot(panel, 1).getBackground()));
    assertEquals(R.drawable.bg_btn_active, drawableOf(slot(panel, 7).getBackground()));
    assertEquals(R.drawable.ic_brightness_half, drawableOf(slot(panel, 6).getDrawable()));
    assertEquals(R.drawable.ic_audio_ring_notif_vibrate, drawableOf(slot(panel, 8).getDrawable()));

    wifi.setWifiEnabled(false);
    setSystem(Settings.System.ACCELEROMETER_ROTATION, 0);
    setSystem(Settings.System.SCREEN_BRIGHTNESS, 255);
    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    panel = panel();
    assertEquals(R.drawable.bg_btn, drawableOf(slot(panel, 1).getBackground()));
    assertEquals(R.drawable.bg_btn, drawableOf(slot(panel, 7).getBackground()));
    assertEquals(R.drawable.ic_brightness_full, drawableOf(slot(panel, 6).getDrawable()));
    assertEquals(R.drawable.ic_audio_ring_notif_mute, drawableOf(slot(panel, 8).getDrawable()));

    // Automatic mode overrides the stored level for the icon and also marks the button active.
    setSystem(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    panel = panel();
    assertEquals(R.drawable.ic_brightness_auto, drawableOf(slot(panel, 6).getDrawable()));
    assertEquals(R.drawable.bg_btn_active, drawableOf(slot(panel, 6).getBackground()));
  }

  @Test
  public void priorityAndStatusIconComeFromTheSettings() throws Exception {
    panel();
    assertEquals(Notification.PRIORITY_DEFAULT, Host.notification().priority);
    assertEquals(R.drawable.ic_status_level, Host.notification().getSmallIcon().getResId());

    // prefPriority 2 maps to PRIORITY_MAX, the highest notification priority.
    globals().edit().putInt("prefPriority", 2).commit();
    PreferenceManager.getDefaultSharedPreferences(app()).edit()
        .putBoolean("prefShowIcon", false).commit();
    panel();
    assertEquals(Notification.PRIORITY_MAX, Host.notification().priority);
    assertEquals(R.drawable.ic_blank, Host.notification().getSmallIcon().getResId());
  }

  @Test
  public void panelIsCancelledWhenNoToggleIsEnabled() throws Exception {
    panel();
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app()).edit();
    // Every default preference is set to false, which turns off all the toggles.
    for (String key : PreferenceManager.getDefaultSharedPreferences(app()).getAll().keySet()) {
      edit.putBoolean(key, false);
    }
    edit.commit();
    // Host.run is used here rather than panel(), since panel() would try to inflate a notification
    // that no longer exists.
    Host.run(new android.content.Intent(app(), RefreshPanelService.class));
    assertNull(Host.notification());
  }
}
