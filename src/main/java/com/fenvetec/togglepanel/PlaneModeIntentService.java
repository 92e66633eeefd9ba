/*
 * Flips airplane mode in the settings table, announces the new value with the system broadcast,
 * then asks for a redraw.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

public class PlaneModeIntentService extends IntentService {
  protected static String TAG = "PlaneModeIntentService";

  public PlaneModeIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    ContentResolver cr = getContentResolver();
    // Written where the panel reads it: the system table, under the global key.
    boolean on = Settings.System.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    // Any nonzero value counts as on and is replaced with 0; 0 or a missing setting becomes 1.
    Settings.System.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, on ? 0 : 1);

    Intent changed = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    // The extra carries the new state, which is true when plane mode has just been turned on.
    changed.putExtra("state", !on);
    sendBroadcast(changed);

    startService(new Intent(this, RefreshPanelService.class));
  }
}
