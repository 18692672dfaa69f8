package com.renbetro.bnaboutique;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norteren.ab.JSActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does; everything behind the licence gate begins at initActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/** The JSActivity interface that the page sees. */
	JSActivity js;
	WebView web;

	/** Gives MainActivity this manifest meta-data instead of its own, then opens it. */
	void open(String... keysAndValues) throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo ai = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class),
				PackageManager.GET_META_DATA);
		ai.metaData = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			ai.metaData.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		shadowOf(pm).addOrUpdateActivity(ai);
		open();
	}

	void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		JSActivity runtime = (JSActivity) activity.getJSActivity();
		runtime.initActivity();
		web = (WebView) runtime.findViewByType((ViewGroup) activity.findViewById(android.R.id.content), WebView.class);
		js = (JSActivity) bridge(web, "JSActivity");
		page();
	}

	/** The last script that the page received, after the main looper ran what was posted. */
	String page() {
		shadowOf(Looper.getMainLooper()).idle();
		return web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
	}

	/** The detail of the event that the page's last script dispatched, which must be this event. */
	JSONObject detail(String event) throws JSONException {
		String script = page();
		assertTrue(script, script.startsWith("document.dispatchEvent(new CustomEvent(" + JSONObject.quote(event) + ", {detail: "));
		return new JSONObject(script.substring(script.indexOf("{detail: ") + 9, script.length() - 4));
	}

	Object bridge(WebView view, String name) {
		return shadowOf(view).getJavascriptInterface(name);
	}
}
