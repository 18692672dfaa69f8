/*
 * Stand-in for the device's media store and document provider, which Robolectric lacks: a content
 * provider under the authority "media", backed by SQLite. Uris are content://media/VOLUME/TABLE[/ID];
 * rows are what the caller inserts, and each row may name a file (_data) that openFile opens.
 */
package com.renbetro.bnaboutique;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, volume TEXT, title TEXT, title_key TEXT,"
				+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, mime_type TEXT, _data TEXT, _size INTEGER)");
		return true;
	}

	/** The rows of the uri's volume, or its one row when the uri ends with an id. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		ArrayList<String> all = new ArrayList<String>();
		all.add(uri.getPathSegments().get(0));
		String where = "volume = ?";
		if (uri.getLastPathSegment().matches("\\d+")) {
			all.add(uri.getLastPathSegment());
			where += " AND _id = ?";
		}
		if (selection != null) {
			where += " AND (" + selection + ")";
			all.addAll(Arrays.asList(args == null ? new String[0] : args));
		}
		return db.query("media", projection, where, all.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("volume", uri.getPathSegments().get(0));
		return ContentUris.withAppendedId(uri, db.insert("media", null, values));
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			// The mode is ignored and the file is always read-only here, unlike the real media
			// store, which honours write modes.
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/**
	 * Always throws, unlike the real media store, which updates matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
