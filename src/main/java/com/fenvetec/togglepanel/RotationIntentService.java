/*
 * Flips the auto-rotation setting between 1 and 0, then asks RefreshPanelService to redraw.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

public class RotationIntentService extends IntentService {
  protected static String TAG = "RotationIntentService";

  public RotationIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    ContentResolver cr = getContentResolver();
    // Only 1 means auto-rotation is on, as the panel reads it; a missing setting counts as off.
    boolean on = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    // A stored value other than 0 or 1 counts as off, so it is overwritten with 1.
    Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, on ? 0 : 1);

    startService(new Intent(this, RefreshPanelService.class));
  }
}
