/*
 * Wires an Android view's click and long-click to a JavaScript-backed activity, driven by a JSON
 * object placed in the view's contentDescription. The constructor finds the hosting JSActivity,
 * parses that JSON and installs a listener only for each event key present. Each firing sends
 * "View.<name>" with the event's data to the activity, and the key's "consume" flag becomes the
 * result.
 */
package com.norteren.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norteren.ab.JSActivity;
import com.norteren.ab.JSActivityProvider;
import com.norteren.ab.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewHelper {
	View view;
	Activity activity;
	JSActivity act;
	JSONObject params;

	public ViewHelper(Context context, AttributeSet attrs, View view) {
		this.view = view;
		activity = Utils.toActivity(context);
		if (activity instanceof JSActivityProvider) {
			try {
				// Any failure here leaves act null; events then still return their consume flag
				// but are not forwarded.
				act = (JSActivity) ((JSActivityProvider) activity).getJSActivity();
			} catch (Throwable t) {
			}
		}
		// view parameters are passed as a JSON object in android:contentDescription
		String s = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android",
				"contentDescription");
		// Plain descriptions are left alone; malformed JSON leaves params null, so initView
		// installs nothing.
		if (s != null && s.startsWith("{")) {
			parseParameters(s);
			initView();
		}

	}

	private void parseParameters(String s) {
		try {
			params = new JSONObject(s);
		} catch (JSONException e) {
		}
	}

	private void initView() {
		if (params != null) {
			if (this.params.has("onClick")) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						event(new Event("onClick"));
					}
				});
			}
			if (this.params.has("onLongClick")) {
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return event(new Event("onLongClick"));
					}
				});
			}
		}
	}
	
	boolean helping(String eventName) {
		if (params == null) return false;
		return params.has(eventName);
	}

	boolean event(Event e) {
		boolean r = false;
		if (params != null && params.has(e.name)) {
			try {
				// The key's value must itself be an object: with {"onClick":true} this throws,
				// nothing fires and false is returned.
				JSONObject p = params.getJSONObject(e.name);
				if (act != null) {
					act.fireEvent("View." + e.name, e.data.toString());
				}
				// Defaults to false, which leaves a long click unconsumed.
				r = p.optBoolean("consume", false);
			} catch (JSONException ex) {
			}
		}
		return r;
	}

	static class Event {
		final String name;
		JSONObject data = new JSONObject();

		Event(String name) {
			this.name = name;
		}

		/**
		 * A failed put is ignored.
		 */
		Event add(String name, Object value) {
			try {
				data.put(name, value);
			} catch (JSONException e) {
			}
			return this;
		}

	}
}
