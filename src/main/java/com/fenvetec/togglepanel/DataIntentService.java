/*
 * Flips mobile data through TelephonyManager, then asks RefreshPanelService to draw the data
 * button as busy.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class DataIntentService extends IntentService {
  protected static String TAG = "DataIntentService";

  public DataIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // The new value is the opposite of what isDataEnabled reports at this moment, so two taps in a
    // row restore the starting state.
    telMan.setDataEnabled(!telMan.isDataEnabled());

    // The panel shows the change under way; SyncReceiver redraws it once the connection settles.
    Intent refreshPanel = new Intent(this, RefreshPanelService.class);
    refreshPanel.putExtra("transitionConnection", true);
    startService(refreshPanel);
  }
}
