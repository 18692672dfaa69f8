package com.renbetro.bnaboutique;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.norteren.ab.JSActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does; everything behind the licence gate begins at initActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	JSActivity js;
	WebView web;

	void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		js = (JSActivity) activity.getJSActivity();
		js.initActivity();
		web = activity.findViewById(R.id.web);
		page();
	}

	/** The last script that the page received, after the main looper ran what was posted. */
	String page() {
		shadowOf(Looper.getMainLooper()).idle();
		return web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
	}

	Object bridge(WebView view, String name) {
		return shadowOf(view).getJavascriptInterface(name);
	}
}
