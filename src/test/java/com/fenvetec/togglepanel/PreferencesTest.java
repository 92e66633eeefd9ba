/*
 * Drives the settings screen in TogglePanelActivity: checkbox toggles, clearing the saved order,
 * the priority picker dialog, the mail and survey links, radio toggles the device can't use,
 * drag-and-drop reordering of the preview row, and the survey dialog. Each action is followed by
 * idling the main looper, so posted work and fragment swaps finish before the assertions run.
 * Saved state is read back from the ToggleGlobals preferences through PanelTest.globals.
 */
package com.fenvetec.togglepanel;

import static com.fenvetec.togglepanel.Host.app;
import static com.fenvetec.togglepanel.Host.drawableOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
  TogglePanelActivity activity;

  @Before
  public void open() {
    // setup runs the activity through create, start and resume. The started queue is cleared
    // afterwards, so runNext sees only services that a test's own actions start.
    activity = Robolectric.buildActivity(TogglePanelActivity.class).setup().get();
    shadowOf(app()).clearStartedServices();
  }

  TogglePanelPreferenceFragment prefs() {
    return (TogglePanelPreferenceFragment) activity.getFragmentManager()
        .findFragmentById(R.id.frmPrefs);
  }

  /** Clicks a preference as the list does, and lets the fragment swaps it starts finish. */
  void click(String key) {
    Preference pref = prefs().findPreference(key);
    pref.performClick(prefs().getPreferenceScreen());
    // Idling runs posted fragment work, so the next lookup sees the screen as it is after the
    // click.
    shadowOf(Looper.getMainLooper()).idle();
  }

  ImageButton previewSlot(int id) {
    return activity.findViewById(id);
  }

  static Intent nextActivity() {
    return shadowOf(app()).getNextStartedActivity();
  }

  @Test
  public void uncheckingAToggleHidesItInThePreviewAndRedrawsThePanel() throws Exception {
    click("prefWifiActive");
    assertFalse(((CheckBoxPreference) prefs().findPreference("prefWifiActive")).isChecked());
    assertEquals(View.GONE, previewSlot(R.id.btn02).getVisibility());
    assertEquals(View.VISIBLE, previewSlot(R.id.btn01).getVisibility());
    // runNext fails unless the click asked for a redraw.
    Host.runNext(RefreshPanelService.class);
  }

  @Test
  public void clearPutsTheButtonsBackInTheirDefaultOrder() {
    // Seeds a changed order and a stored priority, all of which the clear preference must undo.
    PanelTest.globals().edit().putInt("BTN_PLANE", 9).putInt("BTN_TETHER", 0)
        .putInt("prefPriority", 1).commit();
    click("prefClearDefault");
    assertEquals(0, PanelTest.globals().getInt("BTN_PLANE", -1));
    assertEquals(9, PanelTest.globals().getInt("BTN_TETHER", -1));
    // The priority key is removed rather than reset, so readers fall back to their default.
    assertFalse(PanelTest.globals().contains("prefPriority"));
    assertEquals("BTN_PLANE", previewSlot(R.id.btn01).getTag());
    assertEquals(R.drawable.ic_plane, drawableOf(previewSlot(R.id.btn01).getDrawable()));
  }

  @Test
  public void priorityDialogOpensOnTheStoredValueAndStoresOnlyAnAcceptedChoice() {
    click("prefPriorityDialog");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    NumberPicker picker = dialog.findViewById(R.id.npPriority);
    // The picker shows the stored priority plus 2: with nothing stored it opens on 2, which means
    // 0.
    assertEquals(2, picker.getValue());
    picker.setValue(4);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Picker value 4 is stored as 2, and picker value 0 later as -2, so values 0 to 4 map to -2 to
    // 2.
    assertEquals(2, PanelTest.globals().getInt("prefPriority", 0));

    click("prefPriorityDialog");
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    picker = dialog.findViewById(R.id.npPriority);
    assertEquals(4, picker.getValue());
    picker.setValue(0);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(-2, PanelTest.globals().getInt("prefPriority", 0));

    click("prefPriorityDialog");
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((NumberPicker) dialog.findViewById(R.id.npPriority)).setValue(3);
    // Cancel drops the picked 3 and leaves -2 stored.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(-2, PanelTest.globals().getInt("prefPriority", 0));
  }

  @Test
  public void emailOpensAChooserAndSurveyOpensTheUrl() {
    click("prefEmail");
    Intent chooser = nextActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("support@helpdesk.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    click("prefSurvey");
    Intent view = nextActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The survey preference opens the survey URL string in a viewer.
    assertEquals(activity.getString(R.string.surveyURL), view.getDataString());
  }

  @Test
  public void radioTogglesAreSwitchedOffWhenTheDeviceCantUseThem() {
    CheckBoxPreference tether = (CheckBoxPreference) prefs().findPreference("prefTetherActive");
    // In the test environment the hotspot can't be switched, so the tether toggle is both disabled
    // and unchecked.
    assertFalse(tether.isEnabled() || tether.isChecked());
    assertTrue(prefs().findPreference("prefDataActive").isEnabled());

    ConnectivityManager conMan =
        (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Removing the mobile network info makes the device look as if it has no mobile data.
    shadowOf(conMan).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    // refreshPreferences checks again what the device supports; idling the looper lets the rebuilt
    // screen settle.
    activity.refreshPreferences();
    shadowOf(Looper.getMainLooper()).idle();
    CheckBoxPreference data = (CheckBoxPreference) prefs().findPreference("prefDataActive");
    assertFalse(data.isEnabled() || data.isChecked());
    tether = (CheckBoxPreference) prefs().findPreference("prefTetherActive");
    assertFalse(tether.isEnabled() || tether.isChecked());
  }

  static void drop(View target, String draggedTag) {
    // The dragged button's tag travels as plain text in the clip, as the preview's long click puts
    // it there.
    ClipData clip = new ClipData(draggedTag, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN},
        new ClipData.Item(draggedTag));
    target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
        .setClipData(clip).build());
  }

  @Test
  public void previewDragMovesAButtonAndSavesTheOrder() throws Exception {
    previewSlot(R.id.btn01).performLongClick();
    // A long click starts a drag whose clip holds the button's tag.
    assertEquals("BTN_PLANE", ShadowWindowManagerGlobal.getLastDragClipData().getItemAt(0).getText());

    drop(previewSlot(R.id.btn07), "BTN_PLANE");
    // Dropping slot 0 onto slot 6 moves plane to 6 and shifts each button in between down by one:
    // wifi goes from 1 to 0 and bright from 6 to 5; rotate at 7 lies outside that range and stays
    // put.
    assertEquals(6, PanelTest.globals().getInt("BTN_PLANE", -1));
    assertEquals(0, PanelTest.globals().getInt("BTN_WIFI", -1));
    assertEquals(5, PanelTest.globals().getInt("BTN_BRIGHT", -1));
    assertEquals(7, PanelTest.globals().getInt("BTN_ROTATE", -1));
    assertEquals(R.drawable.ic_plane, drawableOf(previewSlot(R.id.btn07).getDrawable()));
    assertEquals("BTN_WIFI", previewSlot(R.id.btn01).getTag());
    // The drop also asked for a redraw.
    Host.runNext(RefreshPanelService.class);

    drop(previewSlot(R.id.btn01), "BTN_ROTATE");
    // Moving rotate from 7 to 0 shifts slots 0 to 6 up by one: wifi goes from 0 to 1 and plane
    // from 6 to 7; ringer at 8 is untouched.
    assertEquals(0, PanelTest.globals().getInt("BTN_ROTATE", -1));
    assertEquals(1, PanelTest.globals().getInt("BTN_WIFI", -1));
    assertEquals(7, PanelTest.globals().getInt("BTN_PLANE", -1));
    assertEquals(8, PanelTest.globals().getInt("BTN_RINGER", -1));
    assertEquals("BTN_ROTATE", previewSlot(R.id.btn01).getTag());
    assertEquals(R.drawable.ic_rotation, drawableOf(previewSlot(R.id.btn01).getDrawable()));
  }

  @Test
  public void surveyDialogShowsItsTitleAndOpensTheSurvey() {
    // showDialog puts up the survey dialog, whose title is expected to be prefSurveyTitle.
    prefs().showDialog();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.prefSurveyTitle), shadowOf(dialog).getTitle());
    assertEquals(activity.getString(R.string.prefSurveySummary), shadowOf(dialog).getMessage());
    // OK starts a view of the survey URL, the same as the survey preference does.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.surveyURL), nextActivity().getDataString());
  }
}
