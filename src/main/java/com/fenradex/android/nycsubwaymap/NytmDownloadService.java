package com.fenradex.android.nycsubwaymap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.fenradex.android.common.http.EasyHttpRequest;
import com.fenradex.android.common.util.DataUtils;
import com.fenradex.android.common.util.StorageUtils;

import java.io.File;
import java.lang.reflect.Method;

public class NytmDownloadService extends Service {
	// --attributes
	private volatile boolean mIsDownloading; // whether we are currently downloading or not
	private boolean mIsBound; // whether we are currently bound to an activity or not
	private volatile boolean mBreakDownload; // set when a download is cancelled; ends the batch after the current map, with no finished notification
	private int mCurrentDownloadIndex; // which map we're currently downloading
	private int[] mMapsToDownload; // array with map ids of the maps to be downloaded
	private NotificationManager mNotificationManager; // the notification manager used to update notification
	private PowerManager.WakeLock mWakeLock; // a lock to keep the device awake while downloading
	
	// - communication attributes
	// full of intents etc and goodies
	public static final String
		ACTION_START_DOWNLOAD = "com.fenradex.android.nycsubwaymap.ACTION_START_DOWNLOAD",
		ACTION_CANCEL_DOWNLOAD = "com.fenradex.android.nycsubwaymap.ACTION_CANCEL_DOWNLOAD",
		EXTRA_MAPS = "extra_maps",
		TEMP_FILENAME_SUFFIX = "_part";
	public static final int
		MSG_PROGRESS_CHANGED = 1,
		MSG_ITEM_CHANGED = MSG_PROGRESS_CHANGED + 1,
		MSG_NO_DOWNLOADS = MSG_ITEM_CHANGED + 1,
		MAX_PROGRESS = 100;
	private static final int NOTIFY_ID = R.layout.download_notif; // we'll just reuse the view's unique id for the notification - should be good enough

	// - private attributes
	// used for communicating with bound activities
	final RemoteCallbackList<DownloadServiceCallBackInterface> mCallbacks = new RemoteCallbackList<DownloadServiceCallBackInterface>();
	/**
	 * This handler is created with the service, so its messages run on that thread. Broadcasts
	 * from the download thread are queued here and never overlap, because RemoteCallbackList
	 * allows only one broadcast at a time.
	 */
	private final Handler mCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_ITEM_CHANGED:
					ItemChangedMessageObject icmo = (ItemChangedMessageObject)msg.obj;
					doItemChangeBroadcast(icmo.map, icmo.qLoc, icmo.qMax);
					break;
				case MSG_PROGRESS_CHANGED:
					doProgressBroadcast(msg.arg1);
					break;
				case MSG_NO_DOWNLOADS:
					doNoDownloadsBroadcast();
					break;
			}
		}
		private void doNoDownloadsBroadcast() {
			// Every beginBroadcast needs a matching finishBroadcast. A RemoteException from one
			// callback is caught so the other callbacks still get the message.
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i)
						.noDownloadsGoing();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
		private void doItemChangeBroadcast(int map, int qLoc, int qMax) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i)
							.downloadItemChanged(map, qLoc, qMax);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
		private void doProgressBroadcast(int newProgress) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i)
							.downloadProgressChanged(newProgress);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	};
	/**
	 * A Message has only two int args, so the three item values travel in this object.
	 */
	public class ItemChangedMessageObject { // for handler communication
		public int map;
		public int qLoc;
		public int qMax;
		public ItemChangedMessageObject(int nMap, int nQLoc, int nQMax) {
			map = nMap;
			qLoc = nQLoc;
			qMax = nQMax;
		}
	}
	/**
	 * The position is 1-based: index 0 of 3 maps is reported as qLoc 1, qMax 3. It sends only while
	 * mIsDownloading is set and the index is on a map: the flag stays set a moment after the loop ends.
	 */
	private void sendCurrentItemChangedCallback() {
		if (mIsDownloading && mCurrentDownloadIndex < mMapsToDownload.length)
			mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(MSG_ITEM_CHANGED, new ItemChangedMessageObject(
					mMapsToDownload[mCurrentDownloadIndex], mCurrentDownloadIndex + 1, mMapsToDownload.length)));
	}
	private void sendProgressChangedCallback(int newProgress) {
		mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(MSG_PROGRESS_CHANGED, newProgress, 0));
	}
	private void sendNoDownloadsCallback() {
		mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(MSG_NO_DOWNLOADS));
	}

	// - inner class. This looks long and scary but really all this does is allow us to communicate with the bound
	// activity(ies). The RemoteCallbackList abstracts all of this
	private final DownloadServiceInterface.Stub mBinder = new DownloadServiceInterface.Stub() {
		// The current state is sent right away, so a newly registered client sees either the
		// active item or "no downloads".
		public void registerCallback(DownloadServiceCallBackInterface cb) throws RemoteException {
			if (cb != null) {
				mCallbacks.register(cb);
				mIsBound = true;
			}
			if (mIsDownloading) sendCurrentItemChangedCallback();
			else sendNoDownloadsCallback();
		}

		// After an unbind, the service stops only if no download is running.
		public void unregisterCallback(DownloadServiceCallBackInterface cb) throws RemoteException {
			if (cb != null) mCallbacks.unregister(cb);
			mIsBound = false;
			safeStop();
		}
	};

	// - download task
	// This the runnable that actually does the work in it's own thread
	private final Runnable mDownloadTask = new Runnable() {
		public void run() {
			mIsDownloading = true;
			Notification notif = getNewDownloadNotification();
			// The service goes to the foreground with the ongoing notification, which keeps it
			// alive for the whole batch.
			turnOnForeground(notif);
			sendCurrentItemChangedCallback();
			try {
				final String localPath = getStorageDirectory(getBaseContext()) 
						+ getBaseContext().getString(R.string.map_image_path);
				final String downloadPath = getBaseContext().getString(R.string.map_image_download_path);
				// at this point we know: mIsDownloading, mMapsToDownload, notif, localPath, downloadPath
				
				setUpDirectory(getBaseContext());
				// The loop uses the field as its counter so the callbacks and
				// updateNotificationItem read the item being downloaded.
				for (mCurrentDownloadIndex = 0; mCurrentDownloadIndex < mMapsToDownload.length && !mBreakDownload; mCurrentDownloadIndex++) {
					sendCurrentItemChangedCallback();
					updateNotificationItem(notif);
					// Each value in mMapsToDownload must be a valid index into the ResHelper
					// arrays.
					final String mapAlias = getBaseContext().getString(ResHelper.STRING_RESID_ALIASES[mMapsToDownload[mCurrentDownloadIndex]]);
					// download the zip
					final String url = downloadPath + mapAlias + ".zip";
					EasyHttpRequest req = EasyHttpRequest.generateGetRequest(getBaseContext(), url, true, 0, null);
					req.setProgressListener(new EasyHttpRequest.EasyHttpRequestProgressListener() {
						private int oldPerc = 0;
						public void onHttpRequestProgressUpdate(EasyHttpRequest request, int percentComplete) {
							// Progress is forwarded only when it rises more than 5 points above
							// the last value sent. For example, after 10 is sent, 11 to 15 are
							// dropped and the next send happens at 16 or above. This keeps binder
							// calls and notification rebuilds to roughly 16 per file.
							if (percentComplete > oldPerc + 5) {
								oldPerc = percentComplete;
								sendProgressChangedCallback(percentComplete);
								updateNotificationProgress(notif, percentComplete);
							}
						}
					});
					EasyHttpRequest.EasyHttpResponse response = req.execute();
					// Progress goes back to 0 after each file. In the notification, 0 shows an
					// indeterminate bar until the next item starts.
					sendProgressChangedCallback(0);
					updateNotificationProgress(notif, 0);
					File f = response.getResponseFile();
					// check results
					if (response.wasSuccesful()) {
						// If extraction fails, the zip and any partly extracted folder for this
						// alias are removed. Throwing then skips the remaining maps and leads to
						// the error notification.
						if (!DataUtils.extractZipArchive(f, new File(localPath), true, true)) {
							// something happened with this zip (possibly corrupted file / incomplete download)
							f.delete();
							DataUtils.recursiveDelete(localPath + "/" + mapAlias);
							throw new Exception("Zip file corrupted");
						}
						f.delete();
					} else {
						if (f.exists()) f.delete();
						throw new Exception("Error Downloading");
					}
				}
				// at this point we have finished downloading all of the maps without error
				mIsDownloading = false;
				if (mBreakDownload) {
					turnOffForeground();
				} else {
					turnOffForeground(getNewDownloadFinishedNotification());
				}
				sendNoDownloadsCallback();
			} catch (Exception e) {
				// Any failure ends the whole batch. The error notification uses the same
				// NOTIFY_ID, so it replaces the ongoing one.
				mIsDownloading = false;
				turnOffForeground(getNewDownloadErrorNotification());
				sendNoDownloadsCallback();
				e.printStackTrace();
			}
			// This runs after both the success and the error path, because the exception is caught
			// above.
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			safeStop();
		}};

	
	// - lifecycle stuff
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mIsDownloading = false;
		mIsBound = false;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// handle intent
		final String action = intent.getAction();
		if (action != null) {
			if (action.equals(ACTION_START_DOWNLOAD)) {
				// block us starting a download when one's already running: the request is dropped,
				// so the main thread never waits for the running batch
				if (mIsDownloading) return;
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running while the screen is off. It is
				// released at the end of the download task or in onDestroy.
				mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nycsubwaymap");
				mWakeLock.acquire();
				// The flag is set before the thread starts, so a later start or register already
				// sees a download running.
				mIsDownloading = true;
				mCurrentDownloadIndex = 0;
				mBreakDownload = false;
				mMapsToDownload = intent.getIntArrayExtra(EXTRA_MAPS);
				Thread t = new Thread(mDownloadTask);
				t.setDaemon(true);
				t.start();
			} else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
				// When nothing is running, a cancel clears any leftover finished or error
				// notification. A running batch keeps the service and its wake lock until it ends.
				if (mIsDownloading) mBreakDownload = true;
				else mNotificationManager.cancel(NOTIFY_ID);
				safeStop();
			}
		}
		super.onStart(intent, startId);
	}
	
	// --static functions
	public static String getStorageDirectoryForPref(Context c, String savePref) {
		// The SD card and on-board values choose external or eMMC storage. Any other value falls
		// back to the app's internal files directory.
		if (savePref.equals(NycTransitPrefs.STORAGE_LOCATION_SD_CARD)) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else if (savePref.equals(NycTransitPrefs.STORAGE_LOCATION_ON_BOARD)) {
			return StorageUtils.getEmmcDirectory();
		} else {
			return c.getFilesDir().getAbsolutePath();
		}
	}
	public static String getStorageDirectory(Context c) {
		final String savePref = NycTransitPrefs.getPrefStorageLocation(c);
		return getStorageDirectoryForPref(c, savePref);
	}
	public static void setUpDirectory(Context c) {
		try {
			final String path = getStorageDirectory(c) + c.getString(R.string.map_image_path);
			final File dir = new File(path);
			if (!dir.exists()) dir.mkdirs();
			// ".nomedia" is appended directly to the path, so the path resource is expected to end
			// with a separator. The file keeps the media scanner from indexing the map images.
			final File noMediaFile = new File(path + ".nomedia");
			if (!noMediaFile.exists()) noMediaFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void turnOnForeground(Notification notif) {
		try {
			// startForeground is looked up by reflection. Where it does not exist, the code falls
			// back to setForeground and posts the notification itself.
			Method m = Service.class.getMethod("startForeground", int.class, Notification.class);
			m.invoke(this, NOTIFY_ID, notif);
		} catch (Exception e) {
			setForeground(true);
			mNotificationManager.notify(NOTIFY_ID, notif);
		}
	}
	private void turnOffForeground(Notification notif) {
		try {
			Method m = Service.class.getMethod("stopForeground", boolean.class);
			m.invoke(this, true);
			// stopForeground(true) removes the ongoing notification, so the final one must be
			// posted after it, under the same id.
			mNotificationManager.notify(NOTIFY_ID, notif);
		} catch (Exception e) {
			mNotificationManager.notify(NOTIFY_ID, notif);
			setForeground(false);
		}
	}
	private void turnOffForeground() {
		try {
			Method m = Service.class.getMethod("stopForeground", boolean.class);
			m.invoke(this, true);
		} catch (Exception e) {
			mNotificationManager.cancel(NOTIFY_ID);
			setForeground(false);
		}
	}

	// - notification stuff : a few of these are used above
	private Notification getNewDownloadNotification() {
		final String msg = getString(R.string.notif_preparing);
		Notification notif = new Notification(android.R.drawable.stat_sys_download, msg, System.currentTimeMillis());
		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.download_notif);
		rv.setTextViewText(R.id.dn_tv_msg, msg);
		rv.setProgressBar(R.id.dn_pb, MAX_PROGRESS, 0, true);
		notif.contentView = rv;
		notif.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DownloadChooser.class), 0);
		// While the download runs, the user cannot swipe this notification away.
		notif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(NOTIFY_ID, notif);
		return notif;
	}
	private Notification getNewDownloadFinishedNotification() {
		final String title = getString(R.string.notif_complete);
		final String msg = getString(R.string.notif_complete_msg);
		final Notification notif = new Notification(R.drawable.stat_icon, title, System.currentTimeMillis());
		notif.setLatestEventInfo(this, title, msg, 
				PendingIntent.getActivity(this, 0, new Intent(this, NYCSubwayMap.class), 0));
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFY_ID, notif);
		return notif;
	}
	private Notification getNewDownloadErrorNotification() {
		final String title = getString(R.string.notif_error);
		final String msg = getString(R.string.notif_error_msg);
		final Notification notif = new Notification(android.R.drawable.stat_notify_error, title, System.currentTimeMillis());
		notif.setLatestEventInfo(this, title, msg, 
				PendingIntent.getActivity(this, 0, new Intent(this, DownloadChooser.class), 0));
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFY_ID, notif);
		return notif;
	}
	private void updateNotificationProgress(Notification notif, int newProgress) {
		// A progress of 0 shows an indeterminate bar.
		notif.contentView.setProgressBar(R.id.dn_pb, MAX_PROGRESS, newProgress, newProgress == 0);
		mNotificationManager.notify(NOTIFY_ID, notif);
	}
	private void updateNotificationItem(Notification notif) {
		String mapName = getBaseContext().getString(ResHelper.STRING_RESID_NAMES[mMapsToDownload[mCurrentDownloadIndex]]);
		int curLoc = mCurrentDownloadIndex + 1;
		notif.contentView.setTextViewText(R.id.dn_tv_msg, "Downloading " + mapName + " (" + curLoc + "/" + mMapsToDownload.length + ")");
		notif.contentView.setProgressBar(R.id.dn_pb, MAX_PROGRESS, 0, false);
		mNotificationManager.notify(NOTIFY_ID, notif);
	}
	
	// --misc other stuff
	private void safeStop() {
		// stops service if not bound
		if (isSafeToStopSelf()) stopSelf();
	}
	private boolean isSafeToStopSelf() {
		return !mIsBound && !mIsDownloading;
	}
}
