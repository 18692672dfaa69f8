package com.norteren.ab;

import android.app.Activity;

/**
 * A listener for activity resume events
 * 
 */
public interface OnActivityResumeListener {
	  /**
	   * Called with the activity that is resuming.
	   */
	  public void onActivityResume(Activity activity);
}
