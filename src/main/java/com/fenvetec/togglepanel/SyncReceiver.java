/*
 * Answers every broadcast it is registered for by starting RefreshPanelService, so the
 * notification panel is redrawn after the event; the broadcast's contents are not read.
 */
package com.fenvetec.togglepanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncReceiver extends BroadcastReceiver {
  protected static String TAG = "SyncReceiver";

  public SyncReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "onReceive");

    Intent refreshPanel = new Intent(context, RefreshPanelService.class);
    context.startService(refreshPanel);
  }
}
