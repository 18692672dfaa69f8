package com.norteren.ab;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown by ExtraUtils when the companion app that this app needs is not installed.
 */
public class InstallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText("This app needs its companion app. Please install the companion app, then start this app again.");
		setContentView(text);
	}
}
