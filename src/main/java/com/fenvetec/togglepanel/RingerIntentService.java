/*
 * Cycles the ringer mode one step each time the service is started: normal goes to vibrate,
 * vibrate to silent, and silent back to normal. The intent's contents are never read; only the
 * current mode decides the next one.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class RingerIntentService extends IntentService {
  protected static String TAG = "RingerIntentService";

  public RingerIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // A mode that matches none of the three cases leaves the ringer as it is.
    switch (am.getRingerMode()) {
      case AudioManager.RINGER_MODE_SILENT:
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        break;
      case AudioManager.RINGER_MODE_VIBRATE:
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        break;
      case AudioManager.RINGER_MODE_NORMAL:
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        break;
    }
  }
}
