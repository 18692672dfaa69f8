/*
 * Receives an activity and its options menu to populate; returns a boolean.
 */
package com.norteren.ab;

import android.app.Activity;
import android.view.Menu;

/**
 * A listener for onCreateOptionsMenu
 * 
 */
public interface OnCreateOptionsMenuListener {
	  public boolean onCreateOptionsMenu(Activity activity, Menu menu);
}
