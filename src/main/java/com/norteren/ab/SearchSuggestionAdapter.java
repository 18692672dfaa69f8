package com.norteren.ab;

import android.app.SearchManager;
import android.content.Context;
import android.widget.SimpleCursorAdapter;

/**
 * The suggestion adapter of a SearchView: shows SUGGEST_COLUMN_TEXT_1 in textViewId of layout.
 */
public class SearchSuggestionAdapter extends SimpleCursorAdapter {
	public SearchSuggestionAdapter(Context context, int layout, int textViewId) {
		super(context, layout, null, new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 },
				new int[] { textViewId }, 0);
	}
}
