package com.norteren.ab;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSIntent {
	/**
	 * The JSON form of an intent that Utils.jsonToIntent reads; null fields are left out.
	 */
	public static JSONObject intentToJSONObject(Intent intent) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", intent.getAction());
			jo.put("data", intent.getDataString());
			jo.put("type", intent.getType());
			jo.put("package", intent.getPackage());
			ComponentName cn = intent.getComponent();
			jo.put("component", cn == null ? null : cn.flattenToString());
			jo.put("flags", intent.getFlags());
			if (intent.getCategories() != null) {
				jo.put("categories", new JSONArray(intent.getCategories()));
			}
			jo.put("extras", Utils.toJSON(intent.getExtras()));
		} catch (JSONException ex) {
			Log.e("JSIntent", "intentToJSONObject", ex);
		}
		return jo;
	}
}
