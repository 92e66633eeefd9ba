/*
 * Switches the Bluetooth adapter to the other side of its current state, then asks
 * RefreshPanelService to redraw the panel.
 */
package com.fenvetec.togglepanel;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class BluetoothIntentService extends IntentService {
  protected static String TAG = "BluetoothIntentService";

  public BluetoothIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // Transitional states count as their target, as the panel draws them. No adapter, no change.
    if (btAdapter != null) {
      int state = btAdapter.getState();
      if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
        btAdapter.enable();
      } else if (state == BluetoothAdapter.STATE_ON
          || state == BluetoothAdapter.STATE_TURNING_ON) {
        btAdapter.disable();
      }
    }

    // The redraw is requested even when there is no adapter, so every tap ends with the panel
    // drawn from the current state.
    startService(new Intent(this, RefreshPanelService.class));
  }
}
