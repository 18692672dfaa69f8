package com.norteren.ab;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The signature part of the licence check in ExtraUtils.
 */
public class SC {
	/**
	 * Returns true only when the hash of the app's own signing certificate equals t; false when it
	 * differs or can't be read.
	 */
	public static boolean tx(Activity activity, int t) {
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return pi.signatures != null && pi.signatures.length > 0 && pi.signatures[0].hashCode() == t;
		} catch (Throwable ex) {
			Log.d("SC", ex.toString());
			return false;
		}
	}

	/**
	 * Ends the app's process.
	 */
	public static void cb() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
