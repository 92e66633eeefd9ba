/*
 * Builds and posts one ongoing notification, or cancels it when no toggle is enabled. Its custom
 * layout is a row of up to ten toggle buttons plus a nested row of five brightness buttons. Each
 * intent runs the same pass: initHashMap loads which layout slot each toggle occupies, the status
 * helpers query the system for each setting, and the results pick every button's icon, background
 * and visibility. Every button then gets a PendingIntent that starts the service or settings
 * screen for that toggle. The slot maps and the transition flag are instance fields refilled at
 * the start of every onHandleIntent call.
 */
package com.fenvetec.togglepanel;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so
 * onHandleIntent and the helpers it calls never run concurrently against the shared maps and the
 * transition flag.
 */
@TargetApi(16)
public class RefreshPanelService extends IntentService {
	
	/**
	 * Private preference file holding each toggle's slot index under its tag, plus the stored time
	 * and priority. The on/off switch for each toggle lives in the default shared preferences
	 * instead.
	 */
	public static final String PREFS_NAME = "ToggleGlobals";
	
	//toggle tags/keys
	public static final String PLANE_TAG = "BTN_PLANE";
	public static final String WIFI_TAG = "BTN_WIFI";
	public static final String DATA_TAG = "BTN_DATA";
	public static final String BLUETOOTH_TAG = "BTN_BLUETOOTH";
	public static final String GPS_TAG = "BTN_GPS";
	public static final String SYNC_TAG = "BTN_SYNC";
	public static final String BRIGHT_TAG = "BTN_BRIGHT";
	public static final String ROTATE_TAG = "BTN_ROTATE";
	public static final String RINGER_TAG = "BTN_RINGER";
	public static final String TETHER_TAG = "BTN_TETHER";

	/**
	 * The same id is passed to notify and to cancel, so each refresh replaces the single panel and
	 * the cancel branch removes that same panel.
	 */
	int NOTIFICATION_ID = 1;
	protected static String TAG="RefreshPanelService";
	
	/**
	 * Maps a slot index from 0 to 9 to the layout id of the button in that slot. It is refilled by
	 * initHashMap on every intent.
	 */
	protected HashMap<Integer, Integer> btnHashMap = new HashMap<Integer, Integer>();
	/**
	 * Maps a slot index to the progress bar in that slot. Only the data toggle shows its bar,
	 * while data is connecting or disconnecting.
	 */
	protected HashMap<Integer, Integer> pbHashMap = new HashMap<Integer, Integer>();
	/**
	 * Maps each toggle tag to its slot index, so a view id is found as
	 * btnHashMap.get(toggleHashMap.get(tag)). Slots read from preferences must lie within 0 to 9
	 * and be distinct. A slot outside that range yields null, which fails when unboxed for a
	 * RemoteViews call.
	 */
	protected HashMap<String, Integer> toggleHashMap = new HashMap<String, Integer>();
	/**
	 * Taken from the "transitionConnection" extra of the current intent. When true, getDataStatus
	 * reports 2 (connecting) whatever the real network state is.
	 */
	protected boolean mTransition;
	
	/**
	 * Manual brightness values that get their own icons in the brightness switch. They sit within
	 * the 0 to 255 range of the system brightness setting.
	 */
	protected static final int HIGH = 255;
	protected static final int MED = 127;
	protected static final int LOW = 0;
	
	/**
	 * IntentService takes a name for its worker thread, and TAG is reused for it.
	 */
	public RefreshPanelService() {
		super(TAG);
	}

	/**
	 * Rebuilds the whole notification from scratch on every intent rather than patching the posted
	 * one. Every view state the panel needs is therefore set again on each pass.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Must run first, because every view lookup below goes through toggleHashMap and
		// btnHashMap, which this call fills.
		initHashMap();
		
		//assign whether to set transitional state for data button.
		this.mTransition = intent.getBooleanExtra("transitionConnection", false);
		
		// Following code tells the service to refresh the button status.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Counts the enabled toggle switches in the default preferences. A result of zero skips
		// straight to the cancel branch at the end.
		int btnCount = getButtonCount();
		if (btnCount != 0) { //no buttons = no toggles enabled = canceling notification.

			// create intent for notification panel
			Intent notificationIntent = new Intent(this,
					TogglePanelActivity.class);
			// Tapping the notification body opens TogglePanelActivity. With request code 0 and
			// flags 0, an existing matching PendingIntent is reused unchanged.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			
			
			// A new RemoteViews is created on each pass, so nothing from the previous refresh
			// carries over into this one.
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.notification_panel);
			
			//init drawables
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(PLANE_TAG)),
					R.drawable.ic_plane);
			// Fixed icons for toggles whose icon does not depend on state. The data icon is
			// replaced in the data switch below, and brightness and ringer get their icons after
			// their own checks.
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(WIFI_TAG)), R.drawable.ic_wifi);
			
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(DATA_TAG)),
					R.drawable.ic_3g_on);
			
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)),
					R.drawable.ic_bluetooth);
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(GPS_TAG)), R.drawable.ic_gps);
			
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(SYNC_TAG)), R.drawable.ic_sync);
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(ROTATE_TAG)),
					R.drawable.ic_rotation);
			contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(TETHER_TAG)), R.drawable.ic_tether);
			
			
			//set param so buttons show in equal-width
			contentView.setFloat(R.id.rootLinear, "setWeightSum", 1/btnCount);
			
			//determine toggle visibility
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			// planemode
			if (prefs.getBoolean("prefPlaneActive", true)) {
				// Plane, wifi, bluetooth, GPS, sync, rotation and tether all follow one pattern.
				// An enabled toggle is made visible, with the active background when its setting
				// is on and the plain background when off. A disabled toggle is set to GONE so it
				// takes no space in the row. Each switch counts as enabled when it was never
				// stored.
				if (getPlaneModeStatus()) {
					contentView.setInt(
							btnHashMap.get(toggleHashMap.get(PLANE_TAG)),
							"setBackgroundResource", R.drawable.bg_btn_active);
				} else {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(PLANE_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
				}
				contentView.setInt(btnHashMap.get(toggleHashMap.get(PLANE_TAG)),
						"setVisibility", View.VISIBLE);
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(PLANE_TAG)),
						"setVisibility", View.GONE);
			}

			// wifi
			if (prefs.getBoolean("prefWifiActive", true)) {
			
				// Enabling counts as on in getWifiStatus, so the button lights up while wifi is
				// still starting.
				if (getWifiStatus()) {
					contentView.setInt(
							btnHashMap.get(toggleHashMap.get(WIFI_TAG)),
							"setBackgroundResource", R.drawable.bg_btn_active);
				} else {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(WIFI_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
				}
				contentView.setInt(btnHashMap.get(toggleHashMap.get(WIFI_TAG)),
						"setVisibility", View.VISIBLE);
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(WIFI_TAG)),
						"setVisibility", View.GONE);
			}

			// data
			if (prefs.getBoolean("prefDataActive", true)) {
				// Codes from getDataStatus are: 0 off or unknown, 1 connected, 2 connecting, 3
				// disconnecting, 4 idle with wifi on, and 5 either disconnected with wifi on or
				// idle with wifi off.
				switch(getDataStatus()) {
				// Codes 0, 4 and 5 draw the same plain off button. Only code 1 gets the on icon
				// and the active background.
				case 0:
					contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(DATA_TAG)), R.drawable.ic_3g_off);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setBackgroundResource", R.drawable.bg_btn);
					contentView.setInt(pbHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.GONE);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.VISIBLE);
					contentView.setBoolean(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setEnabled", true);
					break;
				case 1:
					contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(DATA_TAG)), R.drawable.ic_3g_on);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setBackgroundResource", R.drawable.bg_btn_active);
					contentView.setInt(pbHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.GONE);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.VISIBLE);
					contentView.setBoolean(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setEnabled", true);
					break;
				// While connecting, the button is hidden and disabled, and the progress bar in the
				// same slot is shown in its place, so a tap cannot reach the data toggle
				// mid-change.
				case 2:
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.GONE);
					contentView.setBoolean(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setEnabled", false);
					contentView.setInt(pbHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.VISIBLE);
					break;
				// Disconnecting is drawn the same way as connecting: progress bar shown, button
				// hidden and disabled.
				case 3:
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.GONE);
					contentView.setInt(pbHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.VISIBLE);
					contentView.setBoolean(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setEnabled", false);
					break;
				case 4:
					contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(DATA_TAG)), R.drawable.ic_3g_off);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setBackgroundResource", R.drawable.bg_btn);
					contentView.setInt(pbHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.GONE);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.VISIBLE);
					contentView.setBoolean(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setEnabled", true);
					break;
				case 5:
					contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(DATA_TAG)), R.drawable.ic_3g_off);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setBackgroundResource", R.drawable.bg_btn);
					contentView.setInt(pbHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.GONE);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.VISIBLE);
					contentView.setBoolean(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setEnabled", true);
					break;
				default:
					contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(DATA_TAG)), R.drawable.ic_3g_off);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setBackgroundResource", R.drawable.bg_btn);
					contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setVisibility", View.VISIBLE);
					contentView.setBoolean(btnHashMap.get(toggleHashMap.get(DATA_TAG)), "setEnabled", true);
					break;
				}
				
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(DATA_TAG)),
						"setVisibility", View.GONE);
			}

			// bluetooth
			if (prefs.getBoolean("prefBluetoothActive", true)) {
				if (getBluetoothStatus()) {
					contentView.setInt(
							btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)),
							"setBackgroundResource", R.drawable.bg_btn_active);
				} else {
					contentView.setInt(
							btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
				}
				contentView.setInt(btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)),
						"setVisibility", View.VISIBLE);
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)),
						"setVisibility", View.GONE);
			}

			// GPS

			if (prefs.getBoolean("prefGPSActive", true)) {
				// GPS state is read straight from LocationManager rather than through a helper.
				// The button is active when the GPS provider is enabled.
				LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(GPS_TAG)),
							"setBackgroundResource", R.drawable.bg_btn_active);
				} else {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(GPS_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
				}
				contentView.setInt(btnHashMap.get(toggleHashMap.get(GPS_TAG)),
						"setVisibility", View.VISIBLE);
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(GPS_TAG)),
						"setVisibility", View.GONE);
			}

			// auto sync
			if (prefs.getBoolean("prefSyncActive", true)) {
				// Sync is active when the global auto-sync switch is on.
				if (getSyncStatus()) {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(SYNC_TAG)),
							"setBackgroundResource", R.drawable.bg_btn_active);
				} else {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(SYNC_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
				}
				contentView.setInt(btnHashMap.get(toggleHashMap.get(SYNC_TAG)),
						"setVisibility", View.VISIBLE);
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(SYNC_TAG)),
						"setVisibility", View.GONE);
			}

			
			// brightness
			if (prefs.getBoolean("prefBrightActive", true)) {
				
				//code for brightness button visibility
				int b = getBrightnessLevel();
				// Worked values: a manual level of 200 falls to default and shows the half icon. A
				// missing brightness setting makes getBrightnessLevel return 0, which shows the
				// off icon.
				int resId = R.drawable.ic_brightness_auto;
				
				// 999 is the automatic-mode marker from getBrightnessLevel. Only the exact manual
				// values 0, 127 and 255 get their own icons. Any other manual level falls to
				// default and is drawn as the middle one.
				switch (b) {
				case LOW:
					contentView.setInt(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
					resId = R.drawable.ic_brightness_off;
					break;
				case MED:
					contentView.setInt(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
					resId = R.drawable.ic_brightness_half;
					break;
				case HIGH:
					contentView.setInt(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
					resId =  R.drawable.ic_brightness_full;
					break;
				// Only automatic mode gets the active background; every manual level uses the
				// plain one.
				case 999:
					resId = R.drawable.ic_brightness_auto;
					contentView.setInt(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),
						"setBackgroundResource", R.drawable.bg_btn_active);
					break;
				default:
					contentView.setInt(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),
						"setBackgroundResource", R.drawable.bg_btn);
					resId =  R.drawable.ic_brightness_half;
					break;
				}
				
				contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)), resId);
				contentView.setInt(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),
						"setVisibility", View.VISIBLE);

			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),
						"setVisibility", View.GONE);
			}

			// rotate
			if (prefs.getBoolean("prefRotateActive", true)) {
				if (getRotationStatus()) {
					contentView.setInt(
							btnHashMap.get(toggleHashMap.get(ROTATE_TAG)),
							"setBackgroundResource", R.drawable.bg_btn_active);
				} else {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(ROTATE_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
				}
				contentView.setInt(btnHashMap.get(toggleHashMap.get(ROTATE_TAG)),
						"setVisibility", View.VISIBLE);
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(ROTATE_TAG)),
						"setVisibility", View.GONE);
			}

			// ringer
			if (prefs.getBoolean("prefRingerActive", true)) {

				//ringer visible status
				int resId = R.drawable.ic_audio_ring_notif;

				// The ringer button never changes background. Only its icon tracks the mode, and
				// any mode other than the three known ones shows the normal ring icon.
				switch (getRingerStatus()) {
				case AudioManager.RINGER_MODE_SILENT:
					resId = R.drawable.ic_audio_ring_notif_mute;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					resId = R.drawable.ic_audio_ring_notif_vibrate;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					resId = R.drawable.ic_audio_ring_notif;
					break;
				default:
					resId = R.drawable.ic_audio_ring_notif;
					break;
				}
				
				contentView.setImageViewResource(btnHashMap.get(toggleHashMap.get(RINGER_TAG)), resId);
				contentView.setInt(btnHashMap.get(toggleHashMap.get(RINGER_TAG)),
						"setVisibility", View.VISIBLE);

			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(RINGER_TAG)),
						"setVisibility", View.GONE);
			}

			if (prefs.getBoolean("prefTetherActive", true)) {
				// Tether state is reported by TetherIntentService, the same service the tether
				// button starts below.
				if (TetherIntentService.isWifiTetherEnabled(getApplicationContext())) {
					contentView.setInt(
							btnHashMap.get(toggleHashMap.get(TETHER_TAG)),
							"setBackgroundResource", R.drawable.bg_btn_active);
				} else {
					contentView.setInt(btnHashMap.get(toggleHashMap.get(TETHER_TAG)),
							"setBackgroundResource", R.drawable.bg_btn);
				}
				contentView.setInt(btnHashMap.get(toggleHashMap.get(TETHER_TAG)),
						"setVisibility", View.VISIBLE);
			} else { // toggle is disabled
				contentView.setInt(btnHashMap.get(toggleHashMap.get(TETHER_TAG)),
						"setVisibility", View.GONE);
			}

			
			//intent setups
			Intent plane_intent = new Intent(getApplicationContext(),
					PlaneModeIntentService.class);
			// The toggle PendingIntents use request code 1. They stay distinct because each one
			// targets a different component. The brightness levels below share one component, so
			// each gets its own request code and its own copy of the intent. FLAG_UPDATE_CURRENT
			// refreshes the extras of an existing match.
			PendingIntent planeIntent = PendingIntent.getService(
					getApplicationContext(), 1, plane_intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(PLANE_TAG)), planeIntent);

			Intent wifi_intent = new Intent(getApplicationContext(),
					WifiIntentService.class);
			PendingIntent wifiIntent = PendingIntent.getService(
					getApplicationContext(), 1, wifi_intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(WIFI_TAG)), wifiIntent);

			Intent bluetooth_intent = new Intent(getApplicationContext(),
					BluetoothIntentService.class);
			PendingIntent btIntent = PendingIntent.getService(
					getApplicationContext(), 1, bluetooth_intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)), btIntent);

			// GPS is the only toggle that opens a screen instead of starting a service. It
			// launches the system location settings, where the user changes GPS.
			Intent gps_intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			PendingIntent gpsIntent = PendingIntent.getActivity(
					getApplicationContext(), 1, gps_intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(GPS_TAG)), gpsIntent);

			Intent sync_intent = new Intent(getApplicationContext(),
					SyncIntentService.class);
			PendingIntent syncIntent = PendingIntent.getService(
					getApplicationContext(), 1, sync_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(SYNC_TAG)), syncIntent);

			Intent bright_intent = new Intent(getApplicationContext(),
					BrightnessIntentService.class);
			// This button starts BrightnessIntentService with no extras, unlike the expanded row
			// below, whose buttons each pass a level.
			PendingIntent brightIntent = PendingIntent.getService(
					getApplicationContext(), 1, bright_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)), brightIntent);

			Intent rotate_intent = new Intent(getApplicationContext(),
					RotationIntentService.class);
			PendingIntent rotateIntent = PendingIntent.getService(
					getApplicationContext(), 1, rotate_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(ROTATE_TAG)), rotateIntent);

			Intent ringer_intent = new Intent(getApplicationContext(),
					RingerIntentService.class);
			PendingIntent ringerIntent = PendingIntent.getService(
					getApplicationContext(), 1, ringer_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(RINGER_TAG)), ringerIntent);

			Intent data_intent = new Intent(getApplicationContext(),
					DataIntentService.class);
			PendingIntent dataIntent = PendingIntent.getService(
					getApplicationContext(), 1, data_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(DATA_TAG)), dataIntent);

			Intent tether_intent = new Intent(getApplicationContext(),
					TetherIntentService.class);

			PendingIntent tetherIntent = PendingIntent.getService(
					getApplicationContext(), 1, tether_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(
					btnHashMap.get(toggleHashMap.get(TETHER_TAG)), tetherIntent);


			
			//extra settings
			int iconId = R.drawable.ic_blank;
			// With prefShowIcon off, the blank drawable is used, because a notification still
			// needs some small icon.
			if (prefs.getBoolean("prefShowIcon", true)) {
				iconId = R.drawable.ic_status_level;
			} 
			
			long when = System.currentTimeMillis();
			
			//retrieve time from preferences
			SharedPreferences globals = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (globals.contains("when")) {
				when = globals.getLong("when", when);
			} else {
				SharedPreferences.Editor prefEditor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
				prefEditor.putLong("when", when);
				prefEditor.commit();
			}

			// Priority comes from PREFS_NAME, defaulting to PRIORITY_DEFAULT. It is applied only
			// on the Jelly Bean path below.
			int prefPriority = Notification.PRIORITY_DEFAULT;
			if (globals.contains("prefPriority")) {
				prefPriority = globals.getInt("prefPriority", prefPriority);
			} 

			
			//code to build notification
			Notification.Builder builder = new Notification.Builder(
					getApplicationContext());
			builder.setContentIntent(contentIntent);
			
			
			// Separate layout for the brightness row; it is nested into contentView's llExpanded
			// container further down.
			RemoteViews bigContentView = new RemoteViews(getPackageName(),
					R.layout.expanded_bright);
			
			
			//set up pending intent responses for brightness buttons in expanded view
			Intent bright_level_intent = new Intent(getApplicationContext(), BrightnessSliderIntentService.class);
			// Levels 1 to 5 go to BrightnessSliderIntentService as the "brightLevel" extra. Each
			// request code equals its level, so the five PendingIntents do not replace one
			// another.
			bright_level_intent.putExtra("brightLevel", 1);
			PendingIntent brightnessIntent = PendingIntent.getService(getApplicationContext(), 1, bright_level_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			bigContentView.setOnClickPendingIntent(R.id.ibBright01, brightnessIntent);

			bright_level_intent = new Intent(bright_level_intent).putExtra("brightLevel", 2);
			brightnessIntent = PendingIntent.getService(getApplicationContext(), 2, bright_level_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			bigContentView.setOnClickPendingIntent(R.id.ibBright02, brightnessIntent);

			bright_level_intent = new Intent(bright_level_intent).putExtra("brightLevel", 3);
			brightnessIntent = PendingIntent.getService(getApplicationContext(), 3, bright_level_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			bigContentView.setOnClickPendingIntent(R.id.ibBright03, brightnessIntent);

			bright_level_intent = new Intent(bright_level_intent).putExtra("brightLevel", 4);
			brightnessIntent = PendingIntent.getService(getApplicationContext(), 4, bright_level_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			bigContentView.setOnClickPendingIntent(R.id.ibBright04, brightnessIntent);
			
			bright_level_intent = new Intent(bright_level_intent).putExtra("brightLevel", 5);
			brightnessIntent = PendingIntent.getService(getApplicationContext(), 5, bright_level_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			bigContentView.setOnClickPendingIntent(R.id.ibBright05, brightnessIntent);
			
			//add to main notification layout
			contentView.removeAllViews(R.id.llExpanded);
			// The removeAllViews call just before this leaves llExpanded holding only the
			// brightness row, whatever children the layout itself declares there.
			contentView.addView(R.id.llExpanded, bigContentView);
			
			//need to get battery level so it can be displayed in the notifications bar.
			int batteryLevel = 0;
			
			// A failure reading the battery, such as no sticky broadcast being returned, leaves
			// the level at 0 instead of aborting the refresh.
			try {
				batteryLevel = getBatteryLevel();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			Notification notif;
			
			// Jelly Bean and later also get the large battery icon and the priority. They also
			// assign contentView as bigContentView after build, so the expanded notification shows
			// the same layout with its brightness row. Older versions get only the collapsed
			// content through getNotification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
				// The second argument of setSmallIcon is the drawable level, so a level-list
				// status icon can follow the battery percentage. Marking the notification ongoing
				// stops the user from swiping it away.
				builder.setContent(contentView)
				 	.setOngoing(true)
				 	.setSmallIcon(iconId, batteryLevel) 

					.setLargeIcon(getBatteryLevelIcon(batteryLevel))
					.setPriority(prefPriority);
			
				notif = builder.build();
				notif.bigContentView = contentView;
				
			} else {
				builder.setContent(contentView)
					.setOngoing(true)
					.setSmallIcon(iconId, batteryLevel); 
			
				notif = builder.getNotification();			
			}
			
			// Posting under the fixed id replaces the previous panel in place rather than adding a
			// second one.
			mNotificationManager.notify(NOTIFICATION_ID, notif);
			
		} else {
			//if no buttons selected, we cancel the notification/panel
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}
	
	/** Creates a small bitmap showing the battery level, used as the notification's large icon */
	private Bitmap getBatteryLevelIcon(int batteryLevel)
	{
		// Draws the level as red text on a 48 by 48 cyan square. x and y are the bitmap size, so
		// the text is centred horizontally at 24 with its baseline at 24, placing the digits just
		// above the vertical middle. For example, level 85 draws "85".
		final int size = 48;
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		float x = icon.getWidth();
		float y = icon.getHeight();

		Paint paint  = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.RED);
		paint.setTextSize(16f);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.MONOSPACE);

		Canvas c = new Canvas(icon);

		c.drawColor(Color.CYAN);
		c.drawText(String.valueOf(batteryLevel), x/2, y/2, paint);

		return icon;
	}

	
	private boolean getPlaneModeStatus() {
		// Reads the airplane setting with a default of 0, so a missing value counts as off; any
		// non-zero value means on.
		int alm = Settings.System.getInt(getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);

		if (alm != 0) { // plane mode is turned on
			return true;
		}
		return false;
	}

	private boolean getWifiStatus() {

		// Each comparison queries getWifiState again. States other than the four checked, such as
		// unknown, fall through to false.
		WifiManager wifiMan = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_DISABLED
				|| wifiMan.getWifiState() == WifiManager.WIFI_STATE_DISABLING) { // wifi
																					// is
																					// turned
																					// off
			return false;
		} else if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED
				|| wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLING) { // wifi
																				// is
																				// turned
																				// on
			return true;
		}

		return false;
	}

	private int getDataStatus() {
		int status = 0;
		ConnectivityManager conMan;

		// getNetworkInfo returns null when the device has no mobile network type. The first use of
		// netInfo then throws before status changes, and the catch leaves the result at 0.
		try {
			conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMan != null) {
				NetworkInfo netInfo = conMan
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				Log.d(TAG, "getDataStatus() "+ netInfo.getDetailedState());
				// The transition flag overrides the real state with 2, which the panel draws as
				// the progress bar.
				if (this.mTransition) {
					status = 2; //if we are transitioning, then return connecting
				} else {
					switch (netInfo.getDetailedState()) {
					case CONNECTED:
						//mobile data enabled and connected.
						status = 1;
						break;
					case CONNECTING:
						//mobile data enabled and connecting.
						status = 2;
						break;
					case DISCONNECTED:
						// Example: mobile disconnected with wifi on gives 5; with wifi off the
						// result stays 0.
						status = (getWifiStatus()) ? 5 : status;
						break;
					case DISCONNECTING:
						//mobile data enabled and disconnecting.
						status = 3;
						break;
					case IDLE:
						//mobile data disabled and idle. wouldn't normally be "IDLE"
						status = (getWifiStatus()) ? 4 : 5;
						break;
					// Any other detailed state, such as suspended or failed, leaves the result at
					// 0.
					default:
						break;
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return status;
	}

	private boolean getBluetoothStatus() {
		// getDefaultAdapter returns null on a device without Bluetooth, which is reported as off.
		// Turning on counts as on, and turning off counts as off.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		if (btAdapter != null) { // Device supports Bluetooth. Return
																// default
																// bluetooth
																// adapter for
																// the device.
			if (btAdapter.getState() == BluetoothAdapter.STATE_OFF
					|| btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) { // If
																						// bluetooth
																						// is
																						// turned
																						// off
				return false;
			} else if (btAdapter.getState() == BluetoothAdapter.STATE_ON
					|| btAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) { // If
																					// bluetooth
																					// is
																					// turned
																					// on
				return true;
			}

		} else {
			// Device does not support Bluetooth
		}

		return false;
	}

	/**
	 * Examines the manifest of the com.android.settings package and
	 * determines whether its SettingsAppWidgetProvider receiver is exported.
	 * 
	 * @return True if the settings widget provider receiver is exported.
	 */
	@SuppressWarnings("unused")
	private boolean canToggleGPS() {
		// A missing settings package returns false at once through the NameNotFoundException
		// catch.
		PackageManager pacman = getPackageManager();
		PackageInfo pacInfo = null;

		try {
			pacInfo = pacman.getPackageInfo("com.android.settings",
					PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			return false; // package not found
		}

		if (pacInfo != null) {
			// Scans each receiver declared by the settings package. The result is true only when
			// the widget provider class is found by exact name and is exported.
			for (ActivityInfo actInfo : pacInfo.receivers) {
				// test if recevier is exported. if so, we can toggle GPS.
				if (actInfo.name
						.equals("com.android.settings.widget.SettingsAppWidgetProvider")
						&& actInfo.exported) {
					return true;
				}
			}
		}

		return false; // default
	}

	// returns true if Sync is Enabled; false otherwise
	private boolean getSyncStatus() {
		// Reads the global auto-sync switch that covers all accounts, not any per-account setting.
		if (ContentResolver.getMasterSyncAutomatically()) { // auto sync is
															// turned on
			return true;
		}
		return false;
	}

	private int getBrightnessLevel() {
		int returnLevel = 0;
		try {
			// A missing mode setting throws SettingNotFoundException, and the catch then returns
			// 0, the same value as a manual level of 0.
			int mode = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			// Automatic mode is reported as 999 so it can't collide with a manual level, which fits
			// in 0 to 255.
			if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				returnLevel = 999; // auto-brightness is on
				Log.d(TAG, "Brightness is auto, returning 999.");
			} else {
				// Manual levels come straight from SCREEN_BRIGHTNESS, whose normal range is 0 to
				// 255.
				returnLevel = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
				Log.d(TAG, "Brightness is manual, level is: " + returnLevel);
			}

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "Brightness info not found, returning 0.");
		}
		return returnLevel;
	}

	private boolean getRotationStatus() {
		try {
			// Rotation counts as on only when ACCELEROMETER_ROTATION is exactly 1. A missing
			// setting is caught and reported as off.
			if (Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION) == 1) {
				return true;
			}
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}
		return false;

	}
	
	/** gets the number of enabled toggles **/
	private int getButtonCount() {				
		// Only stored keys are counted, because a switch never written is absent from getAll. With
		// an empty preference file the count is 0, and onHandleIntent cancels the panel.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int totalCnt = 0;
		
		
		@SuppressWarnings("unchecked")
		Map<String,Boolean> categories = (Map<String,Boolean>) prefs.getAll();
		for (String key : categories.keySet())
		{
			// Every stored key with a true value counts, except the two display options. Example:
			// prefPlaneActive true, prefWifiActive false and prefShowIcon true give a count of 1.
			if (prefs.getBoolean(key, true)) {			
				if (!key.contentEquals("prefShowToast") &&
						!(key.contentEquals("prefShowIcon"))) { totalCnt++;
				}
			}
		}

		Log.d(TAG, "The total count of enabled toggles: " + totalCnt);
		return totalCnt;
	}

	private int getRingerStatus() {
		// Returns the AudioManager ringer mode constant, which the ringer switch in onHandleIntent
		// maps to an icon.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode();
	}
	
	
	/** fills the button and progress bar id maps, then loads the toggle positions */
	private void initHashMap() {
		//initialize the btnHashMap
		btnHashMap.put(0, R.id.btn01);
		// Slot i maps to the button and progress bar numbered i + 1. put overwrites existing keys,
		// so refilling on every intent keeps exactly ten entries in each map.
		btnHashMap.put(1, R.id.btn02);
		btnHashMap.put(2, R.id.btn03);
		btnHashMap.put(3, R.id.btn04);
		btnHashMap.put(4, R.id.btn05);
		btnHashMap.put(5, R.id.btn06);
		btnHashMap.put(6, R.id.btn07);
		btnHashMap.put(7, R.id.btn08);
		btnHashMap.put(8, R.id.btn09);
		btnHashMap.put(9, R.id.btn10);
		
		//initialize the pbHashMap
		pbHashMap.put(0, R.id.pb01);
		pbHashMap.put(1, R.id.pb02);
		pbHashMap.put(2, R.id.pb03);
		pbHashMap.put(3, R.id.pb04);
		pbHashMap.put(4, R.id.pb05);
		pbHashMap.put(5, R.id.pb06);
		pbHashMap.put(6, R.id.pb07);
		pbHashMap.put(7, R.id.pb08);
		pbHashMap.put(8, R.id.pb09);
		pbHashMap.put(9, R.id.pb10);
 
		// Toggle slots are reloaded on every intent, so a slot change stored in PREFS_NAME shows
		// on the next refresh.
		reloadToggleHashMap();

		Log.e(TAG, "read toggleHashMap: "+toggleHashMap.toString());
	}
	
	/** reloads the toggle positions from stored global preferences. */
	private void reloadToggleHashMap() {
		//retrieve the toggleHashMap
		SharedPreferences globals = getSharedPreferences(PREFS_NAME, MODE_WORLD_READABLE);

		// The defaults place the toggles in slots 0 to 9 in tag order, plane first and tether
		// last. A stored value replaces the default for its own tag only.
		toggleHashMap.put(PLANE_TAG, globals.getInt(PLANE_TAG, 0));
		toggleHashMap.put(WIFI_TAG, globals.getInt(WIFI_TAG, 1));
		
		toggleHashMap.put(DATA_TAG, globals.getInt(DATA_TAG, 2));
		toggleHashMap.put(BLUETOOTH_TAG, globals.getInt(BLUETOOTH_TAG, 3));
		toggleHashMap.put(GPS_TAG, globals.getInt(GPS_TAG, 4));
		toggleHashMap.put(SYNC_TAG, globals.getInt(SYNC_TAG, 5));

		toggleHashMap.put(BRIGHT_TAG, globals.getInt(BRIGHT_TAG, 6));
		toggleHashMap.put(ROTATE_TAG, globals.getInt(ROTATE_TAG, 7));

		toggleHashMap.put(RINGER_TAG, globals.getInt(RINGER_TAG, 8));
		toggleHashMap.put(TETHER_TAG, globals.getInt(TETHER_TAG, 9));
	}

	/**
	 * @return the level extra of the sticky battery changed broadcast, or -1 if absent
	 */
	private int getBatteryLevel() {
	    // With a null receiver, registerReceiver registers nothing and returns the last sticky
	    // ACTION_BATTERY_CHANGED intent, or null if there is none; a null then throws on the next
	    // line and the caller keeps 0. EXTRA_LEVEL is returned as is, not divided by EXTRA_SCALE.
	    Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    
	    return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}
	
}
