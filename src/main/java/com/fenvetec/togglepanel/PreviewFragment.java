/*
 * Shows a preview row of ten quick-toggle buttons (airplane, Wi-Fi, mobile data, Bluetooth, GPS,
 * sync, brightness, rotation, ringer, tethering), each drawn from the device's current state and
 * hidden when its "pref...Active" preference is off, and lets the user drag one button onto
 * another to reorder them. Two maps hold the layout: btnHashMap maps a slot index to a view id,
 * and toggleHashMap maps each toggle tag to its slot, loaded from the "ToggleGlobals" preferences.
 * onActivityCreated fills both maps before onResume uses them to redraw and attach listeners. A
 * drop calls reorderBtns, which shifts slots, saves them, redraws, rewires listeners and starts
 * RefreshPanelService.
 */
package com.fenvetec.togglepanel;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class PreviewFragment extends Fragment {

	protected ImageButton mBtnPlane;
	protected ImageButton mBtnWifi;
	protected ImageButton mBtnData;
	protected ImageButton mBtnBluetooth;
	protected ImageButton mBtnGPS;
	protected ImageButton mBtnSync;
	protected ImageButton mBtnBright;
	protected ImageButton mBtnRotate;
	protected ImageButton mBtnRinger;
	protected ImageButton mBtnTether;
	
	/**
	 * Slot index to button view id, filled once in initHashMap with keys 0 through 9 in layout
	 * order.
	 */
	protected HashMap<Integer, Integer> btnHashMap = new HashMap<Integer, Integer>();
	/**
	 * Toggle tag to slot index; every button lookup goes tag, then slot, then view id, e.g. by
	 * default WIFI_TAG gives slot 1, which gives R.id.btn02.
	 */
	protected HashMap<String, Integer> toggleHashMap = new HashMap<String,Integer>();
	
	myDragEventListener mDragListen;
	
	protected static String TAG = PreviewFragment.class.getSimpleName();

	// Button tags
	public static final String PLANE_TAG = "BTN_PLANE";
	/**
	 * Each tag value is used three ways: as the button's view tag, as the plain-text payload of a
	 * drag, and as the key under which its slot is stored in ToggleGlobals.
	 */
	public static final String WIFI_TAG = "BTN_WIFI";
	public static final String DATA_TAG = "BTN_DATA";
	public static final String BLUETOOTH_TAG = "BTN_BLUETOOTH";
	public static final String GPS_TAG = "BTN_GPS";
	public static final String SYNC_TAG = "BTN_SYNC";
	public static final String BRIGHT_TAG = "BTN_BRIGHT";
	public static final String ROTATE_TAG = "BTN_ROTATE";
	public static final String RINGER_TAG = "BTN_RINGER";
	public static final String TETHER_TAG = "BTN_TETHER";
	
	// Brightness values
	protected static final int LOW = 0;
	/**
	 * Compared for exact equality with the raw manual brightness in refreshButtons; only 0, 127
	 * and 255 pick the off, half and full icons.
	 */
	protected static final int MED = 127;
	protected static final int HIGH = 255;

	/**
	 * The maps must be filled here, before onResume runs, because refreshButtons and initBtn look
	 * up every slot and view id in them and would get null otherwise.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initHashMap();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so no layout params from the container are applied to the
		// root view.
		return inflater.inflate(R.layout.fragment_preview, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Buttons are redrawn from current state first, then each one is tagged and given
		// listeners for the slot it now occupies.
		refreshButtons();

		initBtn(mBtnPlane,btnHashMap.get(toggleHashMap.get(PLANE_TAG)),PLANE_TAG);
		initBtn(mBtnWifi,btnHashMap.get(toggleHashMap.get(WIFI_TAG)),WIFI_TAG);
		initBtn(mBtnData,btnHashMap.get(toggleHashMap.get(DATA_TAG)),DATA_TAG);
		initBtn(mBtnBluetooth,btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)),BLUETOOTH_TAG);
		initBtn(mBtnGPS,btnHashMap.get(toggleHashMap.get(GPS_TAG)),GPS_TAG);
		initBtn(mBtnSync,btnHashMap.get(toggleHashMap.get(SYNC_TAG)),SYNC_TAG);
		initBtn(mBtnBright,btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),BRIGHT_TAG);
		initBtn(mBtnRotate,btnHashMap.get(toggleHashMap.get(ROTATE_TAG)),ROTATE_TAG);
		initBtn(mBtnRinger,btnHashMap.get(toggleHashMap.get(RINGER_TAG)),RINGER_TAG);
		initBtn(mBtnTether,btnHashMap.get(toggleHashMap.get(TETHER_TAG)),TETHER_TAG);
		
	}
	
	/**
	 * Finds the button at btnId in this fragment's view, then sets its tag to the toggle name so
	 * the drag handlers can tell which toggle it is. The ImageButton argument is replaced by that
	 * lookup before use, and each call attaches new drag and long-click listeners.
	 */
	private void initBtn(ImageButton ib, int btnId, String tag)
	{
		ib = (ImageButton) getView().findViewById(btnId);
		
		//Set the tag
		ib.setTag(tag);
		
		// Setup our drag marker
		ib.setOnDragListener(new myDragEventListener());
		ib.setOnLongClickListener(new ToggleLongClickListener());
	}
	
	/**
	 * For each toggle, finds the button in its current slot inside rootLinear, shows or hides it
	 * by its preference, and picks icon and background from live device state; bg_btn_active marks
	 * a toggle that is on. A preference that was never stored reads as true, so the button is
	 * shown.
	 */
	public void refreshButtons()
	{
		// Refresh panel
		int btnCount = getButtonCount();
		LinearLayout lLayout = (LinearLayout) getActivity().findViewById(R.id.rootLinear);
		// Integer division: one counted button gives 1, two or more give 0; the guard skips the
		// division when the count is zero.
		if(btnCount > 0) lLayout.setWeightSum(1/btnCount);
		
		// Get shared prefs
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		
		// Check our buttons
		ImageButton ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(PLANE_TAG)));
		if (prefs.getBoolean("prefPlaneActive", true)) {
			ib.setImageResource(R.drawable.ic_plane);
			if(getPlaneModeStatus())
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			else
				ib.setBackgroundResource(R.drawable.bg_btn);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);

		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(WIFI_TAG)));
		if (prefs.getBoolean("prefWifiActive", true)) {
			ib.setImageResource(R.drawable.ic_wifi);
			if(getWifiStatus())
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			else
				ib.setBackgroundResource(R.drawable.bg_btn);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);
		
		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(DATA_TAG)));
		if (prefs.getBoolean("prefDataActive", true)) {
			int dataDrawable;
			// For data the icon itself changes with state, not only the background.
			if(getDataStatus()) {
				dataDrawable = R.drawable.ic_3g_on;
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			}
			else {
				dataDrawable = R.drawable.ic_3g_off;
				ib.setBackgroundResource(R.drawable.bg_btn);
			}
			ib.setImageResource(dataDrawable);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);

		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)));
		if (prefs.getBoolean("prefBluetoothActive", true)) {
			ib.setImageResource(R.drawable.ic_bluetooth);
			if(getBluetoothStatus())
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			else
				ib.setBackgroundResource(R.drawable.bg_btn);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);

		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(GPS_TAG)));
		if (prefs.getBoolean("prefGPSActive", true)) {
			ib.setImageResource(R.drawable.ic_gps);
			LocationManager locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// GPS state comes straight from whether the GPS location provider is enabled.
			if(locMan.isProviderEnabled(LocationManager.GPS_PROVIDER))
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			else
				ib.setBackgroundResource(R.drawable.bg_btn);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);
		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(SYNC_TAG)));	
		if (prefs.getBoolean("prefSyncActive", true)) {
			ib.setImageResource(R.drawable.ic_sync);
			if(getSyncStatus())
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			else
				ib.setBackgroundResource(R.drawable.bg_btn);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);
		
		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)));
		if (prefs.getBoolean("prefBrightActive", true)) {
			
			int brightDrawable;
			// The value 999 marks automatic brightness (see getBrightnessLevel). Only that case
			// gets the active background; any other manual level is drawn as the middle one.
			switch (getBrightnessLevel()) {
			case LOW:
				brightDrawable = R.drawable.ic_brightness_off;
				ib.setBackgroundResource(R.drawable.bg_btn);
				break;
			case MED:
				brightDrawable = R.drawable.ic_brightness_half;
				ib.setBackgroundResource(R.drawable.bg_btn);
				break;
			case HIGH:
				brightDrawable = R.drawable.ic_brightness_full;
				ib.setBackgroundResource(R.drawable.bg_btn);
				break;
			case 999:
				brightDrawable = R.drawable.ic_brightness_auto;
				ib.setBackgroundResource(R.drawable.bg_btn_active);
				break;
			default:
				brightDrawable = R.drawable.ic_brightness_half;
				ib.setBackgroundResource(R.drawable.bg_btn);
				break;
			}
			ib.setImageResource(brightDrawable);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);

		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(ROTATE_TAG)));
		if (prefs.getBoolean("prefRotateActive", true)) {
			ib.setImageResource(R.drawable.ic_rotation);
			if(getRotationStatus())
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			else
				ib.setBackgroundResource(R.drawable.bg_btn);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);
		
		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(RINGER_TAG)));
		if (prefs.getBoolean("prefRingerActive", true)) {
			int ringerDrawable;
			// Only the icon reflects the ringer mode; the background is left untouched, and an
			// unknown mode falls back to the normal-ring icon.
			switch(getRingerStatus()){
			case AudioManager.RINGER_MODE_NORMAL:
				ringerDrawable = R.drawable.ic_audio_ring_notif;
				break;
			case AudioManager.RINGER_MODE_SILENT:
				ringerDrawable = R.drawable.ic_audio_ring_notif_mute;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				ringerDrawable = R.drawable.ic_audio_ring_notif_vibrate;
				break;
			default:
				ringerDrawable = R.drawable.ic_audio_ring_notif;
				break;
			}
			ib.setImageResource(ringerDrawable);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);
		
		ib = (ImageButton) lLayout.findViewById(btnHashMap.get(toggleHashMap.get(TETHER_TAG)));
		if (prefs.getBoolean("prefTetherActive", true)) {
			ib.setImageResource(R.drawable.ic_tether);
			// Tethering state is read from TetherIntentService using the host activity as context.
			if(TetherIntentService.isWifiTetherEnabled(getActivity()))
				ib.setBackgroundResource(R.drawable.bg_btn_active);
			else
				ib.setBackgroundResource(R.drawable.bg_btn);
			ib.setVisibility(View.VISIBLE);
		} else
			ib.setVisibility(View.GONE);
		
	}

	/**
	 * Non-zero means airplane mode is on; if the setting is absent the default 0 reads as off.
	 */
	private boolean getPlaneModeStatus() {
		return Settings.System.getInt(getActivity()
				.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * True only for the enabled or enabling states. WIFI_STATE_UNKNOWN passes the first test but
	 * fails the second, so it also returns false.
	 */
	private boolean getWifiStatus() {
		WifiManager wifiMan = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		if (wifiMan.getWifiState() != WifiManager.WIFI_STATE_DISABLED
				&& wifiMan.getWifiState() != WifiManager.WIFI_STATE_DISABLING) {
			if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED
					|| wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * True only while Bluetooth is on or turning on; a device with no default adapter returns
	 * false.
	 */
	private boolean getBluetoothStatus() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			if (btAdapter.getState() != BluetoothAdapter.STATE_OFF
					&& btAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF) {
				if (btAdapter.getState() == BluetoothAdapter.STATE_ON
						|| btAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
					return true;
				else
					return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads the receivers declared by the settings package and returns true only when one named
	 * SettingsAppWidgetProvider is exported; a missing package or no match returns false.
	 */
	private boolean canToggleGPS() {
		PackageManager pacman = getActivity().getPackageManager();
		PackageInfo pacInfo = null;

		try {
			pacInfo = pacman.getPackageInfo("com.android.settings",
					PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			return false; // package not found
		}

		if (pacInfo != null) {
			for (ActivityInfo actInfo : pacInfo.receivers) {
				// Test if receiver is exported. if so, we can toggle GPS.
				if (actInfo.name
						.equals("com.android.settings.widget.SettingsAppWidgetProvider")
						&& actInfo.exported) {
					return true;
				}
			}
		}

		return false; // default
	}
	
	/**
	 * Reflects the global automatic-sync switch, not any single account.
	 */
	private boolean getSyncStatus()
	{
		return ContentResolver.getMasterSyncAutomatically();
	}
	
	/**
	 * Returns 999 when brightness mode is automatic, otherwise the raw manual brightness. If
	 * either setting is missing, the exception is printed and LOW (0) is returned, which draws the
	 * off icon.
	 */
	private int getBrightnessLevel()
	{
		int brightVal = LOW;
		try {
			if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
				brightVal = 999;
			else
				brightVal = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return brightVal;
	}
	
	/**
	 * True only when accelerometer rotation is exactly 1; a missing setting is printed and reads
	 * as false.
	 */
	@SuppressLint("NewApi")
	private boolean getRotationStatus() {

		boolean autoRotateEnabled = false;
		try {
			autoRotateEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return autoRotateEnabled;
	}
	
	/**
	 * Counts every key in the default preferences whose boolean value is true, so the count
	 * depends on which keys that file actually holds.
	 */
	private int getButtonCount()
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int totalCnt = 0;
		Map<String, Boolean> categories = (Map<String, Boolean>) prefs.getAll();
		for (String s : categories.keySet()) {
			if (prefs.getBoolean(s, true))
				totalCnt++;
		}
		
		return totalCnt;
	}
	
	/**
	 * Returns the AudioManager ringer mode constant that the switch in refreshButtons maps to an
	 * icon.
	 */
	private int getRingerStatus()
	{
		AudioManager am = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		return am.getRingerMode();
	}
	
	/**
	 * True only when the mobile network info exists and reports connected; a null manager or no
	 * mobile network returns false.
	 */
	private boolean getDataStatus()
	{
		ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = null;
		if(conMan != null)
			netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return netInfo != null ? netInfo.isConnected() : false;
	}
	
	// Toggle Long Click Listener
	protected class ToggleLongClickListener implements View.OnLongClickListener {

		/**
		 * Starts a drag whose plain-text clip carries the pressed button's tag, so the drop target
		 * learns which toggle moved. Returning false means the long click is not reported as
		 * consumed.
		 */
		@Override
		public boolean onLongClick(View v) {
			
			ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
			
	        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
	        ClipData dragData = new ClipData((CharSequence) v.getTag(), mimeTypes, item);
	        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
			
	        v.startDrag(dragData, myShadow, null, 0);
	        
			return false;
		}
	}
	

	
	// Drag listener class
	protected class myDragEventListener implements View.OnDragListener {

		/**
		 * Every tagged button is both a drag source and a drop target. Returning true on
		 * ACTION_DRAG_STARTED keeps the view receiving events for that drag; other MIME types fall
		 * through to false and the view gets no further events. Entering tints red, leaving tints
		 * light blue, and a drop or end clears the tint.
		 */
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Defines a variable to store the action type for the incoming event
		      final int action = event.getAction();

		      // Handles each of the expected events
		      switch(action) {

		         case DragEvent.ACTION_DRAG_STARTED:

		            // Determines if this View can accept the dragged data
		            if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

		               // Applies a blue color filter to the View to indicate that it can accept
		               // data.
		               ((ImageButton) v).setColorFilter(v.getResources().getColor(R.color.icsBlue));

		               // Invalidate the view to force a redraw in the new tint
		               v.invalidate();

		               // returns true to indicate that the View can accept the dragged data.
		               return(true);

		            }
		            break;

		         case DragEvent.ACTION_DRAG_LOCATION:

		            return(true);
		            
		         case DragEvent.ACTION_DRAG_ENTERED:
		        	 
		        	// Sets the color tint to red
		        	((ImageButton) v).setColorFilter(Color.RED);

			        // Invalidate the view to force a redraw in the new tint
			        v.invalidate();

		            return(true);

		         case DragEvent.ACTION_DRAG_ENDED:
		        	 
		        	// Clear the color filter for the drop target
		        	((ImageButton) v).clearColorFilter();

		            // Invalidate the view to force a redraw in the new tint
		        	v.invalidate();

		        	event.getResult();

		            // returns true; the value is ignored.
		            return (true);
		       
		         case DragEvent.ACTION_DRAG_EXITED:        

		        	// Re-sets the color tint to light blue
		            ((ImageButton) v).setColorFilter(Color.parseColor("#33B5E5"));

		            // Invalidate the view to force a redraw in the new tint
		            v.invalidate();

		            return(true);
		            
		         // The clip text is the dragged toggle's tag and the target view's tag names the
		         // toggle dropped on; reorderBtns moves the first into the second's slot.
		         case DragEvent.ACTION_DROP:
		        	 
	            	// Gets the item containing the dragged data
	                ClipData.Item item = event.getClipData().getItemAt(0);

	                // Gets the text data from the item.
	                CharSequence dragData = item.getText();
	                
	                // Retrieve the outgoing view
	                String dropTag = v.getTag().toString();
	                
	                // Swap the item positions
	                reorderBtns(dragData,dropTag);
	                
	                // Clear the color filter for the drop target
		        	((ImageButton) v).clearColorFilter();

		            // Invalidate the view to force a redraw in the new tint
		        	v.invalidate();

		            // Returns true; the value is ignored.
	                return (true);
		        	   
	         }
		      return(false);
		}
	}
	
	/**
	 * Moves the dragged toggle into the drop slot and shifts each toggle between them one step
	 * toward the vacated slot, collecting only changed positions in holder. Dragging slot 1 onto
	 * slot 3: i=3 gives that tag slot 2, i=2 gives slot 1, i=1 gives the dragged tag slot 3.
	 * Dragging 3 onto 1 runs upward and shifts 1 to 2 and 2 to 3. Dropping on itself takes the
	 * else branch and rewrites the same slot.
	 */
	private void reorderBtns(CharSequence dragTag, String dropTag)
	{
		int dragPos = toggleHashMap.get(dragTag);
		int dropPos = toggleHashMap.get(dropTag);
		HashMap<String, Integer> holder = new HashMap<String, Integer>();
		
		if(dragPos < dropPos)
		{
			for(int i = dropPos; i >= dragPos; i--)
			{
				// We found our drag object
				if(i == dragPos)
				{
					holder.put((String) dragTag,dropPos);
				}
				else
				{
					// The tag in slot i is read from the button's view tag, so view tags must
					// match toggleHashMap at this point, as initBtn leaves them.
					ImageButton ib = (ImageButton) getView().findViewById(btnHashMap.get(i));
					String tag = ib.getTag().toString();
					holder.put(tag, i - 1);
				}
				
			}
		}
		else
		{
			for(int i = dropPos; i <= dragPos; i++)
			{
				
				// We found our drag object
				if(i == dragPos)
				{
					holder.put((String) dragTag, dropPos);
				}
				else
				{
					ImageButton ib = (ImageButton) getView().findViewById(btnHashMap.get(i));
					String tag = ib.getTag().toString();
					holder.put(tag, i + 1);
				}
				
			}
		}

		// New slots are saved with commit, which writes synchronously, before reloadToggleHashMap
		// reads them back.
		SharedPreferences.Editor prefEdit  = getActivity().getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE).edit();
		
		for(Map.Entry<String, Integer> entry : holder.entrySet())
		{
			prefEdit.putInt(entry.getKey(), entry.getValue());
		}
		prefEdit.commit();
		
		// The order here matters: the map is reloaded before redrawing, and listeners and tags are
		// reset afterwards because every moved toggle now sits in a different button.
		reloadToggleHashMap();
		
		refreshButtons();
		
		// Refresh all of our drag and click listeners
		initBtn(mBtnPlane,btnHashMap.get(toggleHashMap.get(PLANE_TAG)),PLANE_TAG);
		initBtn(mBtnWifi,btnHashMap.get(toggleHashMap.get(WIFI_TAG)),WIFI_TAG);
		initBtn(mBtnData,btnHashMap.get(toggleHashMap.get(DATA_TAG)),DATA_TAG);
		initBtn(mBtnBluetooth,btnHashMap.get(toggleHashMap.get(BLUETOOTH_TAG)),BLUETOOTH_TAG);
		initBtn(mBtnGPS,btnHashMap.get(toggleHashMap.get(GPS_TAG)),GPS_TAG);
		initBtn(mBtnSync,btnHashMap.get(toggleHashMap.get(SYNC_TAG)),SYNC_TAG);
		initBtn(mBtnBright,btnHashMap.get(toggleHashMap.get(BRIGHT_TAG)),BRIGHT_TAG);
		initBtn(mBtnRotate,btnHashMap.get(toggleHashMap.get(ROTATE_TAG)),ROTATE_TAG);
		initBtn(mBtnRinger,btnHashMap.get(toggleHashMap.get(RINGER_TAG)),RINGER_TAG);
		initBtn(mBtnTether,btnHashMap.get(toggleHashMap.get(TETHER_TAG)),TETHER_TAG);
		
		// Update the panel
		Intent refreshPanel = new Intent(getActivity(),RefreshPanelService.class);
		// The service is started only after the new order is saved and the preview is redrawn.
		getActivity().startService(refreshPanel);
	}
	
	/**
	 * Slot i maps to button btn(i+1), e.g. slot 0 to btn01 and slot 9 to btn10; the per-tag slots
	 * are loaded afterwards.
	 */
	private void initHashMap()
	{
		btnHashMap.put(0, R.id.btn01);
		btnHashMap.put(1, R.id.btn02);
		btnHashMap.put(2, R.id.btn03);
		btnHashMap.put(3, R.id.btn04);
		btnHashMap.put(4, R.id.btn05);
		btnHashMap.put(5, R.id.btn06);
		btnHashMap.put(6, R.id.btn07);
		btnHashMap.put(7, R.id.btn08);
		btnHashMap.put(8, R.id.btn09);
		btnHashMap.put(9, R.id.btn10);
		
		reloadToggleHashMap();
	}
	
	/**
	 * Overwrites each tag's slot with its stored value, defaulting to the order airplane 0 through
	 * tethering 9 when nothing has been saved.
	 */
	private void reloadToggleHashMap()
	{
		SharedPreferences globalPrefs = getActivity().getSharedPreferences("ToggleGlobals", Context.MODE_PRIVATE);
		toggleHashMap.put(PLANE_TAG, globalPrefs.getInt(PLANE_TAG, 0));
		toggleHashMap.put(WIFI_TAG, globalPrefs.getInt(WIFI_TAG, 1));
		toggleHashMap.put(DATA_TAG, globalPrefs.getInt(DATA_TAG, 2));
		toggleHashMap.put(BLUETOOTH_TAG, globalPrefs.getInt(BLUETOOTH_TAG, 3));
		toggleHashMap.put(GPS_TAG, globalPrefs.getInt(GPS_TAG, 4));
		toggleHashMap.put(SYNC_TAG, globalPrefs.getInt(SYNC_TAG, 5));
		toggleHashMap.put(BRIGHT_TAG, globalPrefs.getInt(BRIGHT_TAG, 6));
		toggleHashMap.put(ROTATE_TAG, globalPrefs.getInt(ROTATE_TAG, 7));
		toggleHashMap.put(RINGER_TAG, globalPrefs.getInt(RINGER_TAG, 8));
		toggleHashMap.put(TETHER_TAG, globalPrefs.getInt(TETHER_TAG, 9));
	}
}
