package com.norteren.ab;

import android.app.Activity;

/**
 * A listener for activity start events
 * 
 */
public interface OnActivityStartListener {
	  /**
	   * Called with the activity that is starting.
	   */
	  public void onActivityStart(Activity activity);
}
