/*
 * Checks the mobile data button from tap to redraw: the tap flips data through DataIntentService,
 * the refresh it starts carries the transition flag, and the panel then shows a progress bar in
 * place of the button. A second group fakes the mobile network state in the shadow
 * ConnectivityManager and checks the data slot's icon and background after a fresh refresh.
 */
package com.fenvetec.togglepanel;

import static com.fenvetec.togglepanel.Host.app;
import static com.fenvetec.togglepanel.Host.drawableOf;
import static com.fenvetec.togglepanel.PanelTest.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DataButtonTest {
  @Before
  public void seed() {
    Host.seedDefaults();
  }

  @Test
  public void dataButtonFlipsMobileDataAndShowsTheChangeUnderWay() throws Exception {
    TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    phone.setDataEnabled(false);

    Host.tap(R.id.btn03, DataIntentService.class);
    assertTrue(phone.isDataEnabled());
    // runNext both checks the follow-up service and runs it, so the panel read next is the one
    // drawn with the flag.
    assertTrue(Host.runNext(RefreshPanelService.class)
        .getBooleanExtra("transitionConnection", false));
    View panel = Host.shown();
    assertEquals(View.GONE, panel.findViewById(R.id.btn03).getVisibility());
    // pb03 stands in place of btn03 while the change is under way.
    assertEquals(View.VISIBLE, panel.findViewById(R.id.pb03).getVisibility());

    // tap redraws first without the flag, so the button is clickable again before the second flip.
    Host.tap(R.id.btn03, DataIntentService.class);
    assertFalse(phone.isDataEnabled());
  }

  static View panelWithMobile(NetworkInfo.DetailedState state) throws Exception {
    ConnectivityManager conMan =
        (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only CONNECTED marks the network as connected; every state is marked available, with subtype
    // 0.
    shadowOf(conMan).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
        state, ConnectivityManager.TYPE_MOBILE, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
    return Host.panel();
  }

  @Test
  public void dataSlotFollowsTheMobileNetwork() throws Exception {
    WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(false);
    View panel = panelWithMobile(NetworkInfo.DetailedState.CONNECTED);
    // Slot 2 holds the data button in the default order seeded from the preferences.
    assertEquals(R.drawable.ic_3g_on, drawableOf(slot(panel, 2).getDrawable()));
    assertEquals(R.drawable.bg_btn_active, drawableOf(slot(panel, 2).getBackground()));

    panel = panelWithMobile(NetworkInfo.DetailedState.DISCONNECTED);
    assertEquals(R.drawable.ic_3g_off, drawableOf(slot(panel, 2).getDrawable()));
    assertEquals(R.drawable.bg_btn, drawableOf(slot(panel, 2).getBackground()));

    wifi.setWifiEnabled(true);
    // With Wifi on and mobile idle, the data slot shows the off icon but stays a normal button,
    // with no progress bar.
    panel = panelWithMobile(NetworkInfo.DetailedState.IDLE);
    assertEquals(R.drawable.ic_3g_off, drawableOf(slot(panel, 2).getDrawable()));
    assertEquals(View.VISIBLE, slot(panel, 2).getVisibility());
    assertEquals(View.GONE, panel.findViewById(R.id.pb03).getVisibility());
  }
}
