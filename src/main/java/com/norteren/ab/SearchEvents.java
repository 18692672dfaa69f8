package com.norteren.ab;

import android.widget.SearchView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes a SearchView's query events to the page as name.onQueryTextSubmit and
 * name.onQueryTextChange, each with {"query": text}.
 */
public class SearchEvents implements SearchView.OnQueryTextListener {
	private final JSActivity act;
	private final String name;

	public SearchEvents(JSActivity act, String name, SearchView view) {
		this.act = act;
		this.name = name;
		view.setOnQueryTextListener(this);
	}

	private boolean fire(String event, String query) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("query", query);
		} catch (JSONException ex) {
		}
		act.fireEvent(name + "." + event, jo.toString());
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return fire("onQueryTextSubmit", query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return fire("onQueryTextChange", newText);
	}
}
