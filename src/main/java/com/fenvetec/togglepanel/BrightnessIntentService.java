/*
 * Steps screen brightness one place round the panel's cycle of manual LOW, MED and HIGH levels and
 * automatic mode, writing the result to the system settings and then asking RefreshPanelService to
 * redraw. setManual is shared with the slider service, so both set the mode and the level the same
 * way.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

public class BrightnessIntentService extends IntentService {
  protected static String TAG = "BrightnessIntentService";

  public BrightnessIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    ContentResolver cr = getContentResolver();
    // One step round the four states the panel draws: LOW, MED, HIGH, then automatic. A manual
    // level between them goes to the next one above it.
    int mode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    // A missing level reads as LOW, so in manual mode the next tap moves it to MED.
    int level = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS,
        RefreshPanelService.LOW);
    if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
      setManual(cr, RefreshPanelService.LOW);
    } else if (level < RefreshPanelService.MED) {
      setManual(cr, RefreshPanelService.MED);
    } else if (level < RefreshPanelService.HIGH) {
      setManual(cr, RefreshPanelService.HIGH);
    } else {
      Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
          Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    startService(new Intent(this, RefreshPanelService.class));
  }

  /** Switches to manual mode at the given level; BrightnessSliderIntentService uses it too. */
  static void setManual(ContentResolver cr, int level) {
    Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, level);
  }
}
