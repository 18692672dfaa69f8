package com.norteren.ab;

import android.app.Activity;

/**
 * A listener for activity pause events
 * 
 */
public interface OnActivityPauseListener {
	  /**
	   * Called with the activity that is pausing.
	   */
	  public void onActivityPause(Activity activity);
}
