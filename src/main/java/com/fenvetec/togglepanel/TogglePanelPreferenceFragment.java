/*
 * Builds the preference screen and keeps the app's shared state in step with it. onCreate applies
 * the XML defaults, seeds the button order in the ToggleGlobals store on first run, inflates the
 * preferences, and then disables choices the device cannot support: data and tether without a
 * mobile network, tether when TetherIntentService reports it cannot toggle the hotspot, and the
 * priority dialog below Android 4.1. Every preference click ends by starting RefreshPanelService
 * and casting the host to TogglePanelActivity to rebuild the preview, so this fragment must be
 * hosted by that activity.
 */
package com.fenvetec.togglepanel;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class TogglePanelPreferenceFragment extends PreferenceFragment {
  protected static String TAG = "TogglePanelPreferenceFragment";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With false, the defaults are written only if they have not been applied before, so earlier
    // user choices are kept.
    PreferenceManager.setDefaultValues(this.getActivity(), R.xml.preferences,
        false);

    setBtnOrderDefaults();

    addPreferencesFromResource(R.xml.preferences);

    // The boxes are unchecked as well as disabled, so a device without the radio cannot keep these
    // toggles on from an earlier saved value.
    if (!checkRadio()) {
      CheckBoxPreference cbRadio = (CheckBoxPreference) findPreference("prefDataActive");
      cbRadio.setChecked(false);
      cbRadio.setEnabled(false);

      cbRadio = (CheckBoxPreference) findPreference("prefTetherActive");
      cbRadio.setChecked(false);
      cbRadio.setEnabled(false);

    } else if (!TetherIntentService.canToggleWifiTether(getActivity())) {
      CheckBoxPreference cbRadio = (CheckBoxPreference) findPreference("prefTetherActive");
      cbRadio.setChecked(false);
      cbRadio.setEnabled(false);
    }

    // Disable priority notification stuff in Android < 4.1
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      PriorityDialogPreference dpPriority = (PriorityDialogPreference) findPreference("prefPriorityDialog");
      dpPriority.setEnabled(false);
    }

    PackageInfo pInfo;
    String version = "";
    try {
      // If the package lookup fails, the action bar keeps its default title and icon, and the
      // error is only logged.
      pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      version = pInfo.versionName;
      String appName = getActivity().getResources().getString(R.string.app_name);
      getActivity().getActionBar().setTitle(appName + " v" + version);
      getActivity().getActionBar().setIcon(R.drawable.ic_launcher);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }

  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                       Preference preference) {
    super.onPreferenceTreeClick(preferenceScreen, preference);

    Log.d(TAG, "PreferenceClick " + preference.getKey());
    // prefClearDefault wipes the whole ToggleGlobals store, including the button order. Rebuilding
    // the preferences fragment then runs its onCreate again, which finds BTN_PLANE missing and
    // writes the default order back.
    if (preference.getKey().contentEquals("prefClearDefault")) {
      SharedPreferences.Editor prefEdit = getActivity().getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE).edit();

      prefEdit.clear();
      prefEdit.commit();

      ((TogglePanelActivity) getActivity()).refreshPreferences();
    } else if (preference.getKey().contentEquals("prefEmail")) {
      // Opens a chooser with the support address and subject filled in; the message/rfc822 type
      // asks for apps that handle email.
      String[] email = {"support@helpdesk.example"};
      final Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_EMAIL, email);
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TogglePanel Support");
      sendIntent.setType("message/rfc822");
      startActivity(Intent.createChooser(sendIntent, "Compose Email:"));
    } else if (preference.getKey().contentEquals("prefSurvey")) {
      // The survey address comes from a string resource and is opened with ACTION_VIEW.
      String url = getResources().getString(R.string.surveyURL);
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      startActivity(i);
    }

    // Update the panel in the notification bar if it exist
    Intent refreshPanel = new Intent(getActivity(), RefreshPanelService.class);
    getActivity().startService(refreshPanel);

    ((TogglePanelActivity) getActivity()).refreshFragment();

    // True is returned for every key, so each click counts as handled here whatever the superclass
    // returned.
    return true;
  }

  /**
   * Reports whether the device has a mobile network. When getNetworkInfo returns null for the
   * mobile type, the chained getDetailedState call throws NullPointerException, which is caught
   * and leaves the result false; a null ConnectivityManager also gives false.
   */
  private boolean checkRadio() {
    boolean result = false;
    try {
      ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
      if (conMan != null) {
        // Throws if the device has no mobile network
        conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getDetailedState();
        result = true;
      }
    } catch (NullPointerException e) {
      // do nothing
    }

    return result;
  }

  /**
   * Writes default button positions into ToggleGlobals, from BTN_PLANE at 0 to BTN_TETHER at 9.
   * Only BTN_PLANE is checked, so if that key exists, none of the ten keys are written and
   * existing positions are never overwritten.
   */
  private void setBtnOrderDefaults() {
    if (!getActivity().getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE)
        .contains("BTN_PLANE")) {
      SharedPreferences.Editor prefEdit = getActivity().getSharedPreferences("ToggleGlobals",
          Context.MODE_PRIVATE).edit();
      prefEdit.putInt("BTN_PLANE", 0);
      prefEdit.putInt("BTN_WIFI", 1);
      prefEdit.putInt("BTN_DATA", 2);
      prefEdit.putInt("BTN_BLUETOOTH", 3);
      prefEdit.putInt("BTN_GPS", 4);
      prefEdit.putInt("BTN_SYNC", 5);
      prefEdit.putInt("BTN_BRIGHT", 6);
      prefEdit.putInt("BTN_ROTATE", 7);
      prefEdit.putInt("BTN_RINGER", 8);
      prefEdit.putInt("BTN_TETHER", 9);
      prefEdit.commit();
    }
  }

  /**
   * Shows the survey dialog, titled from prefSurveyTitle, through the activity's fragment manager
   * under the tag "dialog".
   */
  void showDialog() {

    DialogFragment newFragment = SurveyDialogFragment.newInstance(
        R.string.prefSurveyTitle);
    newFragment.show(getActivity().getFragmentManager(), "dialog");
  }

}
