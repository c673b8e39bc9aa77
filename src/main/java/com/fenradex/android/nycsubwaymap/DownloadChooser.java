/*
 * Activity that lets the user pick maps to download and shows the progress of a running download,
 * building both screens in code and swapping them inside one outer layout. On resume it starts and
 * binds the download service, and on connection it registers a callback. That callback runs on a
 * binder thread, so it stores its arguments in shared fields and posts runnables to a main-thread
 * handler. Those runnables build the downloading screen on the first item or progress report, and
 * the chooser screen when no download is running. In the chooser, the checked count decides
 * whether the download bar shows, and tapping a row for a map already on disk offers to delete it
 * in the background.
 */
package com.fenradex.android.nycsubwaymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenradex.android.common.util.DataUtils;
import com.fenradex.android.common.util.PixelUtils;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class DownloadChooser extends Activity {

	
	/**
	 * Dialog id for the deleting progress dialog. onCreateDialog treats every other id as a map
	 * index for a delete prompt, so this value has to stay outside the map index range.
	 */
	private static final int DIALOG_DELETING = 98475;
	
	/**
	 * Created during field initialisation on the main thread, so runnables posted to it from
	 * binder callbacks run on the thread that may touch views.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * mLlOuterLayout is the content view, and its children are replaced whenever the screen
	 * changes. mLlDownloadBar is non-null only while the chooser is shown, and
	 * mNoDownloadsGoingTask checks this to avoid rebuilding it.
	 */
	private LinearLayout mLlOuterLayout, mLlDownloadBar;
	
	/**
	 * Non-null only while the downloading screen is shown. Both update methods build that screen
	 * first when this is null.
	 */
	private ProgressBar mPbDownload;
	private TextView mTvDownload;
	
	/**
	 * Indexed by map number and filled by getNewMapLayout. For each map, only one of its checkbox
	 * and its "downloaded" label is visible.
	 */
	private CheckBox mCheckBoxes[] = new CheckBox[12];
	private TextView mTextViews[] = new TextView[12];
	
	//callback data
	private int mCdMap, mCdLoc, mCdMax, mCdProgress; 
	
	/**
	 * Count of checked boxes, kept by mOnCheckChangeListener. It sizes the index array sent with
	 * the download intent, so it has to equal the number of boxes actually checked.
	 */
	private int mCheckedCount;
	
	/**
	 * Set by the row click before the confirmation prompt opens, and read when the user confirms.
	 */
	private int mMapToDelete;
	
	/**
	 * Tells onPause whether to call unbindService. onResume sets it from the bind result, and each
	 * service callback also sets it to true.
	 */
	private boolean mIsBound;   

	private DownloadServiceInterface mService;
    /**
     * Wraps the binder and registers the callback so the service starts reporting to this
     * activity. A RemoteException is only logged.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
             mService = DownloadServiceInterface.Stub.asInterface(service);
             try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }

        public void onServiceDisconnected(ComponentName className) {
             // Clearing the flag makes onPause skip unbindService after a disconnect.
             mService = null;
             mIsBound = false;
        }
    };
	
	/**
	 * Each method only copies its arguments into the shared fields and posts a runnable. The
	 * runnable reads the fields later, so a newer callback may overwrite them before the runnable
	 * runs.
	 */
	private DownloadServiceCallBackInterface mCallback = new DownloadServiceCallBackInterface.Stub() {
		
		@Override
		public void downloadItemChanged(int map, int queuePos, int queueMax) throws RemoteException {
			mIsBound = true;
			mCdMap = map;
			mCdLoc = queuePos;
			mCdMax = queueMax;
			mHandler.post(mUpdateDownloadingItemTask);
		}
		
		@Override
		public void downloadProgressChanged(int newProgress) throws RemoteException {
			mIsBound = true;
			mCdProgress = newProgress;
			mHandler.post(mUpdateProgressTask);
		}
		
		@Override
		public void noDownloadsGoing() throws RemoteException {
			mHandler.post(mNoDownloadsGoingTask);
			mIsBound = true;
		}
	};
		

	    /**
	     * Builds the downloading screen if needed, then names the current map and its queue place;
	     * for example, queuePos 2 and queueMax 5 show "Downloading image 2 of 5".
	     */
	    private final Runnable mUpdateDownloadingItemTask = new Runnable() {
	    	@Override
	    	public void run() {
	    		vUpdateDownloadingItem();
	    	}
	    };
	    
	    private final Runnable mUpdateProgressTask = new Runnable(){
	    	@Override
	    	public void run() {
	    		vUpdateDownloadingProgress();
	    	}
	    };
	    
	    /**
	     * Builds the chooser only when it is not already shown, so repeated reports do not wipe
	     * the user's checked boxes.
	     */
	    private final Runnable mNoDownloadsGoingTask = new Runnable(){
	    	@Override
	    	public void run() {
	    		if (mLlDownloadBar == null){
	    			setUpChooserLayouts();
	    		}
	    	}
	    };
	    
	    /**
	     * Confirm button of a delete prompt: it shows the non-cancelable deleting dialog, then
	     * deletes mMapToDelete off the main thread.
	     */
	    private DialogInterface.OnClickListener mDialogOnClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				showDialog(DIALOG_DELETING);
				DeleteFilesTask task = new DeleteFilesTask(mMapToDelete);
				task.execute((Void) null);
				
			}
		};
	
	 public View.OnClickListener mBtnDownload = new View.OnClickListener() {
			/**
			 * begin the download
			 */
			@Override
			public void onClick( View v ){
				// The storage directory must be writable before a download starts; otherwise the
				// user gets an explanation and a shortcut to the settings screen.
				final File f = new File(NytmDownloadService.getStorageDirectory(getBaseContext()));
				if (f.canWrite()){
					Intent doDownloadIntent = new Intent(getBaseContext(), NytmDownloadService.class);
					doDownloadIntent.setAction(NytmDownloadService.ACTION_START_DOWNLOAD);
					// Collects the checked indexes in ascending order; for example, with boxes 1
					// and 4 checked, mCheckedCount is 2 and the extra is {1, 4}.
					int i, j = 0, numChecked[] = new int[mCheckedCount];
					for (i = 0; i < mCheckBoxes.length; i++){
						if (mCheckBoxes[i].isChecked()){
							numChecked[j++] = i;
						}
					}
					doDownloadIntent.putExtra(NytmDownloadService.EXTRA_MAPS, numChecked);
					// The request reaches the service as an intent, not through the binder, so it
					// does not depend on the connection having arrived.
					startService(doDownloadIntent);
				}else{
					final AlertDialog.Builder b = new AlertDialog.Builder(DownloadChooser.this);
					b.setTitle("Oops...");
					b.setMessage("It looks like your SD Card is either ejected or mounted on your PC. " +
							"Please re-insert your SD card and disconnect your device from your PC, " +
							"then try the download again. Or, if you don't have an SD Card, you can change " +
							"where the map tiles get saved in the Settings Menu.");
					b.setNegativeButton("Close", null);
					b.setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent prefsIntent = new Intent(DownloadChooser.this, NycTransitPrefs.class);
							startActivity(prefsIntent);
						}
					});
					b.create().show();
				}
			}
		};
		
		public View.OnClickListener mBtnCancelDownloadOnClick = new View.OnClickListener() {
			/**
			 * Cancels the download
			 */
			@Override
			public void onClick(View v) {
				Toast.makeText(getBaseContext(), R.string.dc_cancelling, Toast.LENGTH_SHORT).show();
				Intent cancelIntent = new Intent(getBaseContext(), NytmDownloadService.class);
				cancelIntent.setAction(NytmDownloadService.ACTION_CANCEL_DOWNLOAD);
				startService(cancelIntent);
				// The activity closes right after the cancel intent is sent, without waiting for
				// the service to act on it.
				finish();
			}
		};
		
		/**
		 * Deletes one map's files recursively on a background thread. Afterwards, on the main
		 * thread, it turns that row back into a checkbox and closes the deleting dialog.
		 */
		private class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

			private int mapToDelete;

			public DeleteFilesTask( int map ){
				mapToDelete = map;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				File f = new File(ResHelper.getFullMapPath(getBaseContext(), mapToDelete));
				// A path that is already missing is skipped, and the row is still reset in
				// onPostExecute.
				if (f.exists()){
					DataUtils.recursiveDelete(f);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				mTextViews[mapToDelete].setVisibility(View.GONE);
				mCheckBoxes[mapToDelete].setVisibility(View.VISIBLE);
				// dismissDialog throws when no dialog with this id was shown through showDialog;
				// that case is only logged.
				try{
					dismissDialog(DownloadChooser.DIALOG_DELETING);
				}catch(Exception e){
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
			
		}
		
		/**
		 * The row's view id is its map index. A map not on disk toggles its checkbox, which fires
		 * mOnCheckChangeListener. A map on disk opens the delete prompt, whose dialog id is that
		 * same index.
		 */
		public View.OnClickListener mLlOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int map = v.getId();
				if (!ResHelper.doesMapFileExist(getBaseContext(), map)){
					CheckBox cb = mCheckBoxes[map];
					cb.setChecked(!cb.isChecked());
				}else{
					mMapToDelete = map;
					showDialog(map);
				}
			}
		};
		
		private CheckBox.OnCheckedChangeListener mOnCheckChangeListener = new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Runs for every check change, including toggles made by the row click, then
				// refreshes the download bar.
				if (isChecked) mCheckedCount++;
				else mCheckedCount--;
				vUpdateDlBtn();
			}
			
		};
    
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onResume later replaces this with the real bindService result.
		mIsBound = true;
		
		mCheckedCount = 0;
		
		// The outer layout starts empty; a screen is added only when the service's first callback
		// is handled.
		mLlOuterLayout = new LinearLayout(this);
		mLlOuterLayout.setOrientation(LinearLayout.VERTICAL);
		mLlOuterLayout.setLayoutParams(getNewLayoutParams(true, true));
		setContentView( mLlOuterLayout );
		
		Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
		if (rightNow.get(Calendar.YEAR) == 2011 && rightNow.get(Calendar.MONTH) == 0 && rightNow.get(Calendar.DAY_OF_MONTH) == 10){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Problems Today");
			b.setMessage("Unfortunately our new server is experiencing some issues as we roll out the new version of the app. " +
					"This is causing some maps to be unavailable for download until the end of the day. We sincerly apologize " +
					"for this issue and guarantee that all maps listed here will be available by tomorrow morning. In the meantime, " +
					"We recommend downloading a single map at a time to determine which ones work and which dont. " +
					"\n\n The subway map IS available and working, but if you experince any issues, please report them " +
					"to support@transitmaps.example.\n");
			b.setPositiveButton("Close this Message", null);
			b.create().show();
		}
		
	}

	@Override
	protected void onPause() {
		if (mService != null){ // don't care if we're bound
			try {
				// Stops this callback from being invoked while the activity is paused.
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// The binding goes even when the connection has not arrived yet.
		if (mIsBound) unbindService(mConnection);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Intent i = new Intent(this, NytmDownloadService.class);
		// Starting the service before binding keeps it running after onPause unbinds.
		startService(i);
		mIsBound = bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		if (!mIsBound){
			//Toast if we don't bind
			Toast.makeText(getBaseContext(), R.string.error_bind, Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-attaches the same outer layout, so the current screen and its checked boxes are kept.
		setContentView(mLlOuterLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The activity keeps created dialogs by id, so each map's delete prompt is built once and
	 * reused. The map name comes from ResHelper.STRING_RESID_NAMES at that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb;
		Dialog d;
		if (id == DIALOG_DELETING){
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage("Deleting Files...");
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			d = pd;
		}else{
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.dialog_delete_title);
			adb.setMessage("Would you like to delete the " + getString(ResHelper.STRING_RESID_NAMES[id]) + " file?");
			adb.setPositiveButton(R.string.dialog_delete_button, mDialogOnClick);
			adb.setNegativeButton(R.string.dialog_cancel_button, null);
			d = adb.create();
		}
        return d;
    }
	
	/**
	 * A new item sets the bar to indeterminate; the next progress report switches it back to
	 * determinate.
	 */
	private void vUpdateDownloadingItem(){
		if (mPbDownload == null){
			setUpDownloadingLayouts();
		}
		mPbDownload.setIndeterminate(true);
		mPbDownload.setProgress(mCdProgress);
		mTvDownload.setText("Downloading image " + mCdLoc + " of " + mCdMax + "\n" + getBaseContext().getString(ResHelper.STRING_RESID_NAMES[mCdMap]));
	}
	
	/**
	 * Progress is shown against NytmDownloadService.MAX_PROGRESS, the maximum set in
	 * setUpDownloadingLayouts. A value of 0 returns the bar to indeterminate.
	 */
	private void vUpdateDownloadingProgress(){
		if (mPbDownload == null){
			setUpDownloadingLayouts();
		}
		if (mPbDownload.isIndeterminate())
			mPbDownload.setIndeterminate(false);
		mPbDownload.setProgress(mCdProgress);
		if (mCdProgress == 0){
			mPbDownload.setIndeterminate(true);
		}
	}
	
	/**
	 * Replaces all content with the downloading screen. Setting mLlDownloadBar to null lets a
	 * later no-downloads report rebuild the chooser.
	 */
	private void setUpDownloadingLayouts(){
		mLlOuterLayout.removeAllViews();
		mLlDownloadBar = null;
		
		setTitle(R.string.dc_title_downloading);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(getNewLayoutParams(true, true));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
		mTvDownload = new TextView(this);
		mTvDownload.setLayoutParams(getNewLayoutParams(false, false));
		mTvDownload.setTextColor(Color.WHITE);
		mTvDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mTvDownload.setGravity(Gravity.CENTER);
		mTvDownload.setText(R.string.dc_preparing_dl);
		ll.addView(mTvDownload);
		
		mPbDownload = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		mPbDownload.setLayoutParams(getNewLayoutParams(true, false));
		mPbDownload.setMax(NytmDownloadService.MAX_PROGRESS);
		mPbDownload.setIndeterminate(true);
		int pad = PixelUtils.convertToPx(this, 10);
		mPbDownload.setPadding(pad, pad, pad, pad);
		ll.addView(mPbDownload);
		
		Button btn = new Button(this);
		btn.setLayoutParams(getNewLayoutParams(false, false));
		btn.setOnClickListener(mBtnCancelDownloadOnClick);
		btn.setText(R.string.dc_cancel_downloads_button);
		ll.addView(btn);
		
		mLlOuterLayout.addView(ll);
	}
	
	/**
	 * Rebuilds the chooser from scratch. Nulling the progress views makes the next item or
	 * progress report build the downloading screen again. The count resets to zero because every
	 * new checkbox starts unchecked. Rows are added in order: the subway map, then maps 0 to 5
	 * under the buses header, then 6 to 10 under the bus info header.
	 */
	private void setUpChooserLayouts(){
		setTitle(R.string.dc_title_choose_maps);
		
		mLlOuterLayout.removeAllViews();
		
		mPbDownload = null;
		mTvDownload = null;
		
		mCheckedCount = 0;
		
        ScrollView sv = new ScrollView(this);
        LinearLayout.LayoutParams svlp = getNewLayoutParams(true, false);
        // Weight 1 makes the scroll view take the height left over, which keeps the download bar
        // below it on screen.
        svlp.weight=1;
        sv.setLayoutParams(svlp);
        mLlOuterLayout.addView(sv);
        
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(getNewLayoutParams(true, false));
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);
        
        ll.addView( getNewHeaderLayout(R.string.hd_subway) );
        
        ll.addView( getNewDivider() );
        ll.addView( getNewMapLayout(ResHelper.MAP_SUBWAY) );
        
        ll.addView( getNewDivider() );
        ll.addView( getNewHeaderLayout(R.string.hd_buses) );
        
        for (int i = 0; i <= 5; i++){
        	ll.addView( getNewDivider() );
        	ll.addView( getNewMapLayout(i) );
        }
        
        ll.addView( getNewDivider() );
        ll.addView( getNewHeaderLayout(R.string.hd_bus_info) );
        
        for (int i = 6; i <= 10; i++){
        	ll.addView( getNewDivider() );
        	ll.addView( getNewMapLayout(i) );
        }
        
        mLlDownloadBar = new LinearLayout(this);
        mLlDownloadBar.setBackgroundColor(Color.LTGRAY);
        mLlDownloadBar.setGravity(Gravity.CENTER_HORIZONTAL);
        mLlDownloadBar.setOrientation(LinearLayout.HORIZONTAL);
        mLlDownloadBar.setPadding(0, PixelUtils.convertToPx(this, 5), 0, 0);
        // Hidden until a box is checked; vUpdateDlBtn shows and hides it.
        mLlDownloadBar.setVisibility(View.GONE);
        mLlDownloadBar.setLayoutParams(getNewLayoutParams(true, false));
        
        Button btn = new Button(this);
        btn.setLayoutParams(getNewLayoutParams(false, false));
        btn.setOnClickListener(mBtnDownload);
        btn.setText(R.string.btn_download);
        mLlDownloadBar.addView(btn);
        
        mLlOuterLayout.addView(mLlDownloadBar);
        
        
	}
	
	private LinearLayout getNewHeaderLayout(int headerTextResId){
		LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundResource(android.R.drawable.dark_header);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setLayoutParams(getNewLayoutParams(true, false));
        
        TextView tv = new TextView(this);
        tv.setLayoutParams(getNewLayoutParams(true, false));
        int pad = PixelUtils.convertToPx(this, 2);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(headerTextResId);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        ll.addView(tv);
        
        return ll;
	}
	
	private LinearLayout getNewMapLayout(int map){
		LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundResource(android.R.drawable.list_selector_background);
        ll.setClickable(true);
        ll.setFocusable(true);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setMinimumHeight(PixelUtils.convertToPx(this, 70));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        int pad = PixelUtils.convertToPx(this, 10);
        ll.setPadding(pad, pad, pad, pad);
        // mLlOnClick reads this id back as the map index.
        ll.setId(map);
        ll.setLayoutParams(getNewLayoutParams(true, false));
        
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams tvlp = getNewLayoutParams(false, false);
        tvlp.weight=1;
        tv.setLayoutParams(tvlp);
        tv.setText(ResHelper.STRING_RESID_NAMES[map]);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ll.addView(tv);
        
        CheckBox cb = new CheckBox(this);
        // Keeping the checkbox out of focus leaves focus with the clickable row.
        cb.setFocusable(false);
        cb.setFocusableInTouchMode(false);
        cb.setId(map);
        cb.setLayoutParams(getNewLayoutParams(false, false));
        cb.setOnCheckedChangeListener(mOnCheckChangeListener);
        ll.addView(cb);
        mCheckBoxes[map] = cb;
        
        TextView tv1 = new TextView(this);
        tv1.setLayoutParams(getNewLayoutParams(false, false));
        tv1.setText(R.string.dc_downloaded);
        ll.addView(tv1);
        mTextViews[map] = tv1;
        
        // The map's file being on disk picks which one of the checkbox and the "downloaded" label
        // is shown.
        if (ResHelper.doesMapFileExist(getBaseContext(), map)){
        	mCheckBoxes[map].setVisibility(View.GONE);
        }else{
        	mTextViews[map].setVisibility(View.GONE);
        }
        
        ll.setOnClickListener(mLlOnClick);
        
        return ll;
	}
	
	private View getNewDivider(){
		View v = new View(this);
        // A full-width line one pixel high.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
        v.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
        return v;
	}
	
	/**
	 * Each flag picks FILL_PARENT for its dimension when true and WRAP_CONTENT when false.
	 */
	private LinearLayout.LayoutParams getNewLayoutParams(boolean fillWidth, boolean fillHeight){
		return new LinearLayout.LayoutParams(	((fillWidth) ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT),
												((fillHeight) ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Relies on mLlDownloadBar being non-null; that holds while the chooser is shown, because
	 * checkboxes exist only on that screen.
	 */
	public void vUpdateDlBtn(){
    	if (areAnyChecked()){
    		mLlDownloadBar.setVisibility(View.VISIBLE);
    	}else{
    		mLlDownloadBar.setVisibility(View.GONE);
    	}
    }

    private boolean areAnyChecked(){
    	return mCheckedCount != 0;
    }
    
    
}
