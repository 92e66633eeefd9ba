/*
 * Flips the system-wide automatic sync setting each time the service is started, by reading the
 * current value and writing its opposite; the intent's contents are not read.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;

public class SyncIntentService extends IntentService {
  protected static String TAG = "SyncIntentService";

  public SyncIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ContentResolver.getMasterSyncAutomatically()) {
      ContentResolver.setMasterSyncAutomatically(false);
    } else {
      ContentResolver.setMasterSyncAutomatically(true);
    }
  }
}
