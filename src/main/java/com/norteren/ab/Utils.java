package com.norteren.ab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * The activity that the context is or wraps, else null.
	 */
	public static Activity toActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * An intent as JSON: action, data, type, package, component, flags, categories and extras.
	 */
	public static String intentToJson(Intent intent) {
		return JSIntent.intentToJSONObject(intent).toString();
	}

	/**
	 * The intent that intentToJson describes.
	 */
	public static Intent jsonToIntent(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		Intent intent = new Intent();
		intent.setAction(jo.optString("action", null));
		String data = jo.optString("data", null);
		intent.setDataAndType(data == null ? null : Uri.parse(data), jo.optString("type", null));
		intent.setPackage(jo.optString("package", null));
		String component = jo.optString("component", null);
		if (component != null) {
			intent.setComponent(ComponentName.unflattenFromString(component));
		}
		intent.setFlags(jo.optInt("flags", 0));
		JSONArray categories = jo.optJSONArray("categories");
		if (categories != null) {
			for (int i = 0; i < categories.length(); ++i) {
				intent.addCategory(categories.getString(i));
			}
		}
		JSONObject extras = jo.optJSONObject("extras");
		if (extras == null) {
			return intent;
		}
		for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = extras.get(key);
			if (value instanceof Boolean) {
				intent.putExtra(key, (Boolean) value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else if (value instanceof Long) {
				intent.putExtra(key, (Long) value);
			} else if (value instanceof Number) {
				intent.putExtra(key, ((Number) value).doubleValue());
			} else {
				intent.putExtra(key, value.toString());
			}
		}
		return intent;
	}

	public static JSONObject bundleToJSONObject(Bundle bundle) {
		JSONObject jo = new JSONObject();
		for (String key : bundle.keySet()) {
			try {
				jo.put(key, JSONObject.wrap(bundle.get(key)));
			} catch (JSONException ex) {
			}
		}
		return jo;
	}

	/**
	 * Like bundleToJSONObject, with null giving an empty object.
	 */
	public static JSONObject toJSON(Bundle bundle) {
		return bundle == null ? new JSONObject() : bundleToJSONObject(bundle);
	}
}
