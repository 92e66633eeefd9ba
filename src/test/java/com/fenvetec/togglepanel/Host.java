/*
 * Test helper that does the work Android would do. It builds a started service and calls its
 * onHandleIntent directly on the test thread, pops services from the shadow application's started
 * queue, and turns the posted notification's remote views into a real view tree. Tests chain these
 * as panel, tap and runNext, which depend on the started queue being drained in order.
 */
package com.fenvetec.togglepanel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does what Android does and Robolectric leaves to the test: runs started services, shows the panel. */
final class Host {
  private Host() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** The default preferences as the activity seeds them on its first start. */
  static void seedDefaults() {
    PreferenceManager.setDefaultValues(app(), R.xml.preferences, false);
  }

  /** Creates the service that the intent names and hands it the intent, as Android's worker would. */
  static void run(Intent intent) throws Exception {
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    // create() runs the service's onCreate. IntentService would normally hand the intent to a
    // worker thread, so the handler is called by reflection below instead.
    Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent)
        .create().get();
    // getDeclaredMethod finds the method only on the exact class, which holds here because each of
    // these services declares its own onHandleIntent.
    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(service, intent);
  }

  /** Runs the next service that the code started, which must be of the given type. */
  static Intent runNext(Class<?> expected) throws Exception {
    // The queue is first in, first out, so a test must consume services in the order they were
    // started.
    Intent next = shadowOf(app()).getNextStartedService();
    if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
      throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
    }
    run(next);
    return next;
  }

  static Notification notification() {
    NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    // Reads the notification posted with id 1, the one the panel tests look for; it is null once
    // the notification is cancelled or if it was never posted.
    return shadowOf(nm).getNotification(1);
  }

  /** Runs RefreshPanelService and shows its notification's content as the status bar would. */
  static View panel() throws Exception {
    // Clearing the queue first means any runNext after this call sees only services that later
    // actions start, not leftovers from earlier steps.
    shadowOf(app()).clearStartedServices();
    run(new Intent(app(), RefreshPanelService.class));
    return shown();
  }

  /** The posted panel as the status bar shows it. */
  static View shown() {
    // Inflating into a fresh parent gives each call a new view tree, so clicks act on the latest
    // panel.
    return notification().contentView.apply(app(), new FrameLayout(app()));
  }

  /** Taps a view of the posted panel and runs the service that the tap started. */
  static void tap(int viewId, Class<?> service) throws Exception {
    // panel() redraws from the current state first, so the click fires the pending intent of the
    // freshly built panel.
    panel().findViewById(viewId).performClick();
    runNext(service);
  }

  static int drawableOf(android.graphics.drawable.Drawable d) {
    // Returns the resource id the shadow recorded when the drawable was loaded, so tests can
    // compare icons by id.
    return shadowOf(d).getCreatedFromResId();
  }
}
