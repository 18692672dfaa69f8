/*
 * Decides at startup whether the app may keep running, from a mark string resource, a
 * "SignatureCheck" manifest meta-data value, an "abc_tail_color" resource passed to SC.tx, and
 * whether a companion package with a fixed signature prefix is installed. checkOne ends the
 * activity or kills the process when checks fail. checkTwo can also open InstallActivity or start
 * the companion package's start action. checkTwo returns true only when the caller should carry on
 * normally.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;

public class ExtraUtils {
	/**
	 * Returns the first six characters of the Base64 MD5 digest of the input, or null if hashing
	 * fails. The 16-byte digest encodes to 24 characters, so the substring always fits.
	 */
	private static String makeMark(String app){
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(app.getBytes());
			result = Base64.encodeToString(md.digest(), 0).substring(0,6);
		} catch (Throwable e) {
			Log.d("makeMark", e.toString());
		}
		return result;
	}
	
	/**
	 * Finishing first and then killing the process means no code runs after this call.
	 */
	private static void closeApp(Activity activity){
		activity.finish();
		int  pid= android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	public static void checkOne(Activity activity){
		Resources res = activity.getResources();
		String app = activity.getPackageName();
		String markData;
		int id = res.getIdentifier("_appbuilder_", "string", activity.getPackageName());
		boolean unregistered = false;
		if (id > 0){
			String mark = res.getString(id);
			// The expected mark is built from the package name and its length times 13. For
			// example, package "a.b" gives "a.b-39", which is then hashed by makeMark.
			markData = app + "-" + app.length() * 13;
			String mark2 = makeMark(markData);
			if (mark != null && mark.equals(mark2)){
				unregistered = true;
			}
			else {
				unregistered = false;
			}
		}
		if (unregistered) {
			try {
				ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				String sc = ai.metaData.getString("SignatureCheck");
				// The "none" meta-data value skips every later check, but only when the mark
				// matched. A missing meta-data bundle throws and is swallowed.
				if ("none".equals(sc))
					return;
			} catch (Throwable t) {
			}
		}
		id = res.getIdentifier("abc_tail_color", "color", app);
		if (id != 0) {
			int t = res.getInteger(id);
			if (!SC.tx(activity, t)) {
				activity.finish();
			}
		}
		else {
			// Without the color resource the process is killed here, before the companion check.
			closeApp(activity);
		}
		
		boolean r = unregistered;
		
		// When the mark does not match, the app needs the companion package. An integer device_id
		// equal to the truncated build time shows a warning and returns instead of closing.
		if (!r) {
			r = checkAppBuilder(activity);
		
			if (r) {
				int idd = res.getIdentifier("device_id", "integer",
						activity.getPackageName());
				if (idd != 0) {
					int tt = (int) Build.TIME;
					int t = res.getInteger(idd);
					if (t == tt) {
						Toast.makeText(
								activity,
								"This app has been built without subscription. It will not work on other devices",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			// Reached when the companion check fails or the device_id does not match, and the
			// process is killed.
			closeApp(activity);
		}
	}

	public static boolean checkTwo(Activity activity){
		Resources res = activity.getResources();
		String app = activity.getPackageName();
		boolean unregistered = false;
		String markData;
		int id = res.getIdentifier("_appbuilder_", "string", activity.getPackageName());
		if (id > 0){
			String mark = res.getString(id);
			markData = app + "-" + app.length() * 13;
			String mark2 = makeMark(markData);
			if (mark != null && mark.equals(mark2)){			
				unregistered = true;			
			}
			else {
				unregistered = false;
			}
		}
		if (unregistered) {
			try {
				ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				String sc = ai.metaData.getString("SignatureCheck");
				if ("none".equals(sc))
					return true;
			} catch (Throwable t) {
			}
		}
		id = res.getIdentifier("abc_tail_color", "color", app);
		if (id == 0) {
			SC.cb();
			activity.finish();
		} else {
			int t = res.getInteger(id);
			SC.tx(activity, t);
		}
		// A matching mark lets the app run without the companion package.
		if (unregistered) {
			return true;
		}
		if (!checkAppBuilder(activity)) {
			startInstallActivity(activity);
			activity.finish();
			return false;
		}
		// Hands control to the companion package's start action, naming this package and activity;
		// false tells the caller not to continue.
		Intent intent = new Intent("com.norteren.appbuilder2.start");
		intent.setPackage("com.norteren.appbuilder2");
		intent.putExtra("package", app);
		intent.putExtra("activity", activity.getClass().getName());
		try {
			activity.startActivity(intent);
		} catch (Throwable t2) {
			Toast.makeText(activity, "You need to update App Builder",
					Toast.LENGTH_LONG).show();
			startInstallActivity(activity);
			activity.finish();
		}
		return false;
	}	

	private static void startInstallActivity(Activity activity) {
		Intent intent = new Intent(activity, InstallActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Returns true only when the companion package is installed with exactly one signature whose
	 * char string starts with the fixed prefix; a missing package returns false.
	 */
	public static boolean checkAppBuilder(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo("com.norteren.appbuilder2",
					PackageManager.GET_SIGNATURES);
			if (pi != null) {
				if (pi.signatures != null) {
					if (pi.signatures.length == 1) {
						Signature s = pi.signatures[0];
						if (s.toCharsString().startsWith("3082022f30")) {
							return true;
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
}
