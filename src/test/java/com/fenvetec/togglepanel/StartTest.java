/*
 * Launches TogglePanelActivity through its full lifecycle and checks the action bar title and that
 * the preference fragment holds every expected key. It also checks the tags of the first and last
 * toggle buttons, the first one's plane icon, and that startup started RefreshPanelService.
 */
package com.fenvetec.togglepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.widget.ImageButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void activityShowsTitlePreferencesAndPreviewAndStartsThePanel() {
    // setup() drives the activity up to visible, so the fragment is attached and the views
    // inflated before they are looked up.
    TogglePanelActivity activity = Robolectric.buildActivity(TogglePanelActivity.class).setup().get();

    assertEquals("TogglePanel v1.0", activity.getActionBar().getTitle().toString());
    PreferenceFragment prefs = (PreferenceFragment) activity.getFragmentManager()
        .findFragmentById(R.id.frmPrefs);
    for (String key : new String[] {"prefSurvey", "prefShowIcon", "prefShowToast",
        "prefClearDefault", "prefPriorityDialog", "prefPlaneActive", "prefWifiActive",
        "prefDataActive", "prefTetherActive", "prefBluetoothActive", "prefGPSActive",
        "prefSyncActive", "prefBrightActive", "prefRotateActive", "prefRingerActive",
        "prefEmail"}) {
      // Passing the key as the message names the missing preference when this fails.
      assertNotNull(key, prefs.findPreference(key));
    }
    ImageButton first = activity.findViewById(R.id.btn01);
    ImageButton last = activity.findViewById(R.id.btn10);
    assertEquals("BTN_PLANE", first.getTag());
    // Compares the resource id that Host.drawableOf returns for the button's drawable with the
    // plane icon.
    assertEquals(R.drawable.ic_plane, Host.drawableOf(first.getDrawable()));
    assertEquals("BTN_TETHER", last.getTag());
    assertEquals(RefreshPanelService.class.getName(),
        shadowOf(activity).getNextStartedService().getComponent().getClassName());
  }
}
