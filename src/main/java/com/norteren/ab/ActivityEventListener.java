package com.norteren.ab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * A listener for the activity events that an ActivityEventProvider passes on
 * 
 */
public interface ActivityEventListener extends OnActivityPauseListener, OnActivityResumeListener {
	  public void onActivityDestroy(Activity activity);
	  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);
	  public void onConfigurationChanged(Activity activity, Configuration conf);
	  public void onNewIntent(Activity activity, Intent intent);
}
