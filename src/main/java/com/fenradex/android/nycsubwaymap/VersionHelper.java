/*
 * Compares the installed version code with the one saved in NycTransitPrefs to decide whether a
 * welcome-back dialog is due. It also finds, and can delete, leftover .nycmate folders. The
 * welcome dialog's only button saves the current version and then runs the .nycmate check, so the
 * folder prompt follows the welcome screen. The folder prompt appears only while the don't-ask
 * preference is false and a writable .nycmate directory is found. Its buttons delete that folder,
 * simply dismiss, or set the don't-ask preference.
 */
package com.fenradex.android.nycsubwaymap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenradex.android.common.util.DataUtils;

import java.io.File;

public class VersionHelper {
	
	public static int getVersionId(Context context) {
		// Stays 0 if the package manager cannot find this app's own package, so the method returns
		// 0 instead of throwing.
		int vCode = 0;
		try {
		  vCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return vCode;
	}
	
	public static boolean isUpgrade(Context context) {
		int vCode = getVersionId(context);
		int oldVCode = NycTransitPrefs.getPrefLastVersion(context);
		// An upgrade means the stored code differs from the running one, except that stored codes
		// 27 and 28 never count; e.g. running 30 with stored 27 returns false, and with stored 26
		// returns true.
		return vCode != oldVCode && oldVCode != 27 && oldVCode != 28;
	}
	
	public static void updateStoredVersion(Context context) {
		NycTransitPrefs.setPrefLastVersion(context, getVersionId(context));
	}
	
	public static View createWelcomeDialogView(Context context) {
		ScrollView welcomeView = (ScrollView)LayoutInflater.from(context).inflate(R.layout.welcome_screen, null);
		TextView welcomeText = (TextView)welcomeView.findViewById(R.id.ws_tv_text);
		welcomeText.setText(DataUtils.getTextFromResource(context, R.raw.welcome_back));
		return welcomeView;
	}
	
	public static Dialog createWelcomeDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.welcome_message_title);
		builder.setView(createWelcomeDialogView(context));
		// Not cancelable, so the back key cannot dismiss it without running the Close handler.
		builder.setCancelable(false);
		builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saving the version first means isUpgrade returns false on later launches of this
				// same version.
				VersionHelper.updateStoredVersion(context);
				VersionHelper.checkAndPromptForNycMateFiles(context);
			}
		});
		return builder.create();
	}
	
	public static Dialog createNycmateAlertDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.nycm_alert_title);
		builder.setMessage(R.string.nycm_alert_message);
		builder.setPositiveButton("Delete 'Em", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The folder is looked up again at click time, which also repeats the
				// private-folder cleanup in findPublicNycMateFolder.
				DataUtils.recursiveDelete(VersionHelper.findPublicNycMateFolder(context));
			}
		});
		// A null listener just dismisses the dialog; no preference changes, so the prompt can
		// appear again on the next check.
		builder.setNeutralButton("Leave 'Em", null);
		builder.setNegativeButton("Don't Ask Again", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NycTransitPrefs.setPrefDontAskAboutNycMate(context, true);
			}
		});
		return builder.create();
	}
	
	public static void checkAndPromptForNycMateFiles(Context context) {
		if (!NycTransitPrefs.getPrefDontAskAboutNycMate(context)) {
			if (findPublicNycMateFolder(context) != null) createNycmateAlertDialog(context).show();
		}
	}

	/**
	 * Every call deletes any .nycmate directory in the app's private files. It then returns the
	 * absolute path of the first of four shared-storage candidates that exists, is a directory and
	 * is writable, checked in the order below. It returns null if none qualify.
	 */
	public static String findPublicNycMateFolder(Context context) {
		// first remove any folder left in the app's private files
		File appNycMateFolder = context.getFileStreamPath(".nycmate");
		if (appNycMateFolder.exists() && appNycMateFolder.isDirectory()) {
			DataUtils.recursiveDelete(appNycMateFolder);
		}
		
		// then check primary shared storage
		File sdNycMateFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.nycmate");
		if (sdNycMateFolder.exists() && sdNycMateFolder.isDirectory() && sdNycMateFolder.canWrite()) {
			return sdNycMateFolder.getAbsolutePath();
		}
		
		// then check /emmc
		File emmcFolder = new File("/emmc/.nycmate");
		if (emmcFolder.exists() && emmcFolder.isDirectory() && emmcFolder.canWrite()) {
			return emmcFolder.getAbsolutePath();
		}
		
		// then check /mnt/emmc
		File mntEmmcFolder = new File("/mnt/emmc/.nycmate");
		if (mntEmmcFolder.exists() && mntEmmcFolder.isDirectory() && mntEmmcFolder.canWrite()) {
			return mntEmmcFolder.getAbsolutePath();
		}
		
		// finally check phone storage
		File phoneStorageFolder = new File(MediaStore.Images.Media.getContentUri("phoneStorage").toString() + "/.nycmate");
		if (phoneStorageFolder.exists() && phoneStorageFolder.isDirectory() && phoneStorageFolder.canWrite()) {
			return phoneStorageFolder.getAbsolutePath();
		}
		
		return null;
	}
	
	
	
}
