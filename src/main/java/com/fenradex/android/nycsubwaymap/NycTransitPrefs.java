/*
 * Shows the app's settings screen, built in code and saved to one named SharedPreferences file,
 * and offers static getters and setters that read and write that same file with the same defaults,
 * so other components agree with what the screen shows. When the user picks a new storage
 * location, the storage preference compares the stored value before and after its dialog closes.
 * If the value changed, it shows a modal progress dialog and starts a background task that copies
 * the map images from the old location's directory to the new one. The task dismisses the dialog
 * when it finishes.
 */
package com.fenradex.android.nycsubwaymap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.fenradex.android.common.util.DataUtils;
import com.fenradex.android.common.util.StorageUtils;

import java.io.File;

/**
 * Activity that houses the preferences screen
 * Also houses static methods to retrieve these preferences throughout the app
 *
 */
public class NycTransitPrefs extends PreferenceActivity {

	/*
	 * Prefs keys
	 */
	public static final String PREF_FILE_NAME = "com.android.episode6.nycsubwaymap_preferences";
	public static final String PREF_KEY_LAST_VERSION = "last_version";
	public static final String PREF_KEY_STORAGE_LOCATION = "storage_location";
	public static final String PREF_KEY_REMEBER_VIEW = "remember_view";
	public static final String PREF_KEY_SHOW_SUBWAY_ROUTE_BUTTON = "show_subway_route_button";
	public static final String PREF_KEY_SHOW_DOWNLOAD_BUTTON = "show_download_button";
	public static final String PREF_KEY_SHOW_EMPTY_SECTIONS = "show_empty_sections";
	public static final String PREF_KEY_DONT_ASK_ABOUT_NYCMATE = "dont_ask_about_nycmate";
	public static final String PKPRE_LAST_X = "last_scroll_x_";
	public static final String PKPRE_LAST_Y = "last_scroll_y_";
	public static final String PKPRE_LAST_ZOOM_LEVEL = "last_zoom_level_";
	/**
	 * These are the values stored under PREF_KEY_STORAGE_LOCATION. CopyFilesTask passes them to
	 * NytmDownloadService.getStorageDirectoryForPref to find the directory for each location.
	 */
	public static final String STORAGE_LOCATION_SD_CARD = "sdcard";
	public static final String STORAGE_LOCATION_INTERNAL_MEM = "internalMem";
	public static final String STORAGE_LOCATION_ON_BOARD = "onBoardEmmc";

	/*
	 * Default values for preferences
	 */
	public static final int PREF_DEFAULT_LAST_VERSION = 0;
	public static final boolean PREF_DEFAULT_DONT_ASK_ABOUT_NYCMATE = false;
	public static final String PREF_DEFAULT_STORAGE_LOCATION = STORAGE_LOCATION_SD_CARD;
	public static final boolean PREF_DEFAULT_REMEMBER_VIEW = true;
	public static final boolean PREF_DEFAULT_SHOW_SUBWAY_ROUTE_BUTTON = true;
	public static final boolean PREF_DEFAULT_SHOW_DOWNLOAD_BUTTON = true;
	public static final boolean PREF_DEFAULT_SHOW_EMPTY_SECTIONS = true;
	public static final int PREF_DEFAULT_BUTTON_GRAVITY = 3;

	public static final String PREF_KEY_BUTTON_GRAVITY = "button_gravity";

	/*
	 * Storage
	 */
	private static final String[] PREF_OPT_TXT_STORAGE_LOCATION_WITHOUT_ONBOARD = new String[]{
		"SD Card", "Internal Memory (increases app size)"
	};
	/**
	 * Each entry array is paired by index with a value array of the same length, as ListPreference
	 * requires. For example, the "OnBoard Flash Memory (/emmc)" entry at index 2 stores
	 * STORAGE_LOCATION_ON_BOARD.
	 */
	private static final String[] PREF_OPT_TXT_STORAGE_LOCATION_WITH_ONBOARD = new String[]{
		"SD Card", "Internal Memory (increases app size)", "OnBoard Flash Memory (/emmc)"
	};
	private static final String[] PREF_OPT_VALS_STORAGE_LOCATION_WITHOUT_ONBOARD = new String[]{
		STORAGE_LOCATION_SD_CARD, STORAGE_LOCATION_INTERNAL_MEM
	};
	private static final String[] PREF_OPT_VALS_STORAGE_LOCATION_WITH_ONBOARD = new String[]{
		STORAGE_LOCATION_SD_CARD, STORAGE_LOCATION_INTERNAL_MEM, STORAGE_LOCATION_ON_BOARD
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name must be set before the screen is built, so that the preferences created below
		// persist to PREF_FILE_NAME. Without it they would go to the manager's default file, and
		// the static getters would never see the user's changes.
		getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
		setPreferenceScreen(createPrefScreen());
	}

	private PreferenceScreen createPrefScreen(){
		// The hierarchy is one root with a single category holding the storage list and three
		// checkboxes.
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		final PreferenceCategory pc  = new PreferenceCategory(this);
		pc.setTitle(R.string.pref_hd_general);
		root.addPreference(pc);
		
		//storage location pref
		StorageLocPreference locPref = new StorageLocPreference(this);
		pc.addPreference(locPref);

		//remember view pref
		CheckBoxPreference tPref = new CheckBoxPreference(this);
		tPref.setKey(PREF_KEY_REMEBER_VIEW);
		// Each default here matches the constant the static getter falls back to, so the checkbox
		// state agrees with what the rest of the app reads before the user has ever changed it.
		tPref.setDefaultValue(PREF_DEFAULT_REMEMBER_VIEW);
		tPref.setTitle(R.string.pref_ti_remember_view);
		tPref.setSummary(R.string.pref_dsc_remember_view);
		pc.addPreference(tPref);

		//show "enter subway route" button
		CheckBoxPreference srPref = new CheckBoxPreference(this);
		srPref.setKey(PREF_KEY_SHOW_SUBWAY_ROUTE_BUTTON);
		srPref.setDefaultValue(PREF_DEFAULT_SHOW_SUBWAY_ROUTE_BUTTON);
		srPref.setTitle(R.string.pref_ti_show_subway_route_buttn);
		srPref.setSummary(R.string.pref_dsc_show_subway_route_buttn);
		pc.addPreference(srPref);

		//show download button
		CheckBoxPreference dlPref = new CheckBoxPreference(this);
		dlPref.setKey(PREF_KEY_SHOW_DOWNLOAD_BUTTON);
		dlPref.setDefaultValue(PREF_DEFAULT_SHOW_DOWNLOAD_BUTTON);
		dlPref.setTitle(R.string.pref_ti_show_download_buttn);
		dlPref.setSummary(R.string.pref_dsc_show_download_buttn);
		pc.addPreference(dlPref);

		//show empty sections
		CheckBoxPreference ssPref = new CheckBoxPreference(this);
		ssPref.setKey(PREF_KEY_SHOW_EMPTY_SECTIONS);
		ssPref.setDefaultValue(PREF_DEFAULT_SHOW_EMPTY_SECTIONS);
		ssPref.setTitle(R.string.pref_ti_show_empty_sections);
		ssPref.setSummary(R.string.pref_dsc_show_empty_sections);
		pc.addPreference(ssPref);

		return root;
	}

	//Convenience methods

	public static boolean getPrefShowDownloadButton(Context c) {
		// Each getter opens the file privately and falls back to the same default constant the
		// screen uses when the key is absent.
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(PREF_KEY_SHOW_DOWNLOAD_BUTTON, PREF_DEFAULT_SHOW_DOWNLOAD_BUTTON);
	}

	public static boolean getPrefShowSubwayRouteButton(Context c) {
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(PREF_KEY_SHOW_SUBWAY_ROUTE_BUTTON, PREF_DEFAULT_SHOW_SUBWAY_ROUTE_BUTTON);
	}

	public static boolean getPrefShowEmptySections(Context c) {
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(PREF_KEY_SHOW_EMPTY_SECTIONS, PREF_DEFAULT_SHOW_EMPTY_SECTIONS);
	}

	public static boolean getPrefDontAskAboutNycMate(Context c) {
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(PREF_KEY_DONT_ASK_ABOUT_NYCMATE, PREF_DEFAULT_DONT_ASK_ABOUT_NYCMATE);
	}

	public static void setPrefDontAskAboutNycMate(Context c, boolean val) {
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(PREF_KEY_DONT_ASK_ABOUT_NYCMATE, val);
		// commit writes synchronously. Its boolean success result is not checked.
		spe.commit();
	}

	public static String getPrefStorageLocation(Context c) {
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Returns one of the STORAGE_LOCATION_ values, or "sdcard" if the user has never chosen
		// one.
		return sp.getString(PREF_KEY_STORAGE_LOCATION, PREF_DEFAULT_STORAGE_LOCATION);
	}

	public static int getPrefLastVersion(Context c) {
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Returns 0 if no version has ever been stored.
		return sp.getInt(PREF_KEY_LAST_VERSION, PREF_DEFAULT_LAST_VERSION);
	}

	public static void setPrefLastVersion(Context c, int val) {
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt(PREF_KEY_LAST_VERSION, val);
		spe.commit();
	}

	//Dialog handling

	private int DIALOG_MOVING_FILES = 3764;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog calls this the first time for an id, and the activity then reuses the dialog
		// it returns. The dialog cannot be cancelled, so it stays up until CopyFilesTask dismisses
		// it.
		if (id == DIALOG_MOVING_FILES) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setIndeterminate(true);
			pd.setMessage("Moving Files...");
			pd.setCancelable(false);
			dialog = pd;
		}else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	//inner classes

	private class StorageLocPreference extends ListPreference {
		private static final String TAG = "StorageLocPreference";

		public StorageLocPreference(Context context) {
			super(context);
			setKey(PREF_KEY_STORAGE_LOCATION);
			setDefaultValue(PREF_DEFAULT_STORAGE_LOCATION);
			setTitle(R.string.pref_ti_storage_loc);
			setSummary(R.string.pref_dsc_storage_loc);
			setDialogTitle(R.string.pref_ti_storage_loc);
			// The list of choices depends on whether an emmc directory exists. With one, three
			// locations are offered; without it, only SD card and internal memory appear, so
			// "onBoardEmmc" cannot be picked there.
			if (StorageUtils.doesDeviceHaveEmmcDirectory()) {
				Log.e(TAG, "HAS EMMC");
				this.setEntries(PREF_OPT_TXT_STORAGE_LOCATION_WITH_ONBOARD);
				this.setEntryValues(PREF_OPT_VALS_STORAGE_LOCATION_WITH_ONBOARD);
			} else {
				Log.e(TAG, "NO EMMC");
				this.setEntries(PREF_OPT_TXT_STORAGE_LOCATION_WITHOUT_ONBOARD);
				this.setEntryValues(PREF_OPT_VALS_STORAGE_LOCATION_WITHOUT_ONBOARD);
			}

		}

		@Override
		protected void onDialogClosed(boolean positiveResult) {
			// The old value must be read before super.onDialogClosed, because super persists the
			// chosen value when the result is positive. On a cancel, or when the same item is
			// picked again, old and new are equal and nothing is moved. oldPref cannot be null,
			// because the getter supplies a default.
			String oldPref = NycTransitPrefs.getPrefStorageLocation(getContext());
			super.onDialogClosed(positiveResult);
			String newPref = NycTransitPrefs.getPrefStorageLocation(getContext());
			if (!oldPref.equals(newPref)) {
				Log.e(TAG, "STORAGE PREF CHANGED old = " + oldPref + ", new = " + newPref);
				// The progress dialog is shown before the task starts so it covers the whole copy.
				// The task's onPostExecute dismisses it.
				NycTransitPrefs.this.showDialog(DIALOG_MOVING_FILES);
				(new CopyFilesTask(oldPref, newPref)).execute((Void) null);
			}
		}
	}

	/**
	 * Holds the two location values captured when the dialog closed. doInBackground runs off the
	 * UI thread; onPostExecute runs back on it.
	 */
	private class CopyFilesTask extends AsyncTask<Void, Void, Void> {
		private String mOldPref;
		private String mNewPref;
		public CopyFilesTask(String oldPref, String newPref) {
			mOldPref = oldPref;
			mNewPref = newPref;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The source is the map image subpath under the old location's storage directory. The
			// destination is the new location's storage directory itself, with no subpath
			// appended.
			final File fromDir = new File(NytmDownloadService.getStorageDirectoryForPref(NycTransitPrefs.this, mOldPref) + getString(R.string.map_image_path));
			final File toDir = new File(NytmDownloadService.getStorageDirectoryForPref(NycTransitPrefs.this, mNewPref));
			DataUtils.recursiveCopy(fromDir, toDir, true, true);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				// dismissDialog throws if this id was never shown through showDialog on this
				// activity. The catch only prints the stack trace, so the task still completes.
				dismissDialog(DIALOG_MOVING_FILES);
			}catch (Exception  e) {e.printStackTrace();}
			super.onPostExecute(result);
		}
	}

}
