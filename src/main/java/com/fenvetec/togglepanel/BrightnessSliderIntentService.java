/*
 * Sets a fixed manual brightness picked from the expanded brightness row, then asks for a panel
 * redraw.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.Intent;

public class BrightnessSliderIntentService extends IntentService {
  protected static String TAG = "BrightnessSliderIntentService";

  public BrightnessSliderIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Levels 1 to 5 from the expanded row map onto fifths of the 0 to 255 range.
    int brightLevel = intent.getIntExtra("brightLevel", 5);
    // Integer division: level 2 gives 510 / 5 = 102 and level 4 gives 204; a missing extra falls
    // back to 5, which is full 255.
    BrightnessIntentService.setManual(getContentResolver(), brightLevel * 255 / 5);

    startService(new Intent(this, RefreshPanelService.class));
  }
}
