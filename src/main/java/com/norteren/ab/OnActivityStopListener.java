package com.norteren.ab;

import android.app.Activity;

/**
 * A listener for activity stop events
 * 
 */
public interface OnActivityStopListener {
	  /**
	   * Called with the activity that is stopping.
	   */
	  public void onActivityStop(Activity activity);
}
