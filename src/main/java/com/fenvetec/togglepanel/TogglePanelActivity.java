/*
 * Hosts the settings screen. onCreate places the preferences fragment and the preview fragment
 * into their frames and starts RefreshPanelService once. Each refresh method rebuilds one frame by
 * replacing it with a new fragment instance; the preferences fragment calls them after a click.
 */
package com.fenvetec.togglepanel;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

public class TogglePanelActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace(R.id.frmPrefs, new TogglePanelPreferenceFragment()).commit();

    // A committed transaction cannot be reused, so a new one is begun for the preview frame.
    ft = getFragmentManager().beginTransaction();
    ft.replace(R.id.frmPreview, new PreviewFragment()).commit();

    Intent refreshPanel = new Intent(getBaseContext(), RefreshPanelService.class);
    startService(refreshPanel);
  }

  public void refreshFragment() {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace(R.id.frmPreview, new PreviewFragment()).commit();
  }

  public void refreshPreferences() {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace(R.id.frmPrefs, new TogglePanelPreferenceFragment()).commit();
  }


}
