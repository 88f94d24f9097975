package com.calravio.pickit.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stands in for the phone's MediaStore provider (authority "media"): the external images and
 * video tables, rows keyed by _id, each _data naming a file on disk. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media") and insert rows through the
 * content resolver, as the phone's media scanner would.
 */
public class MediaStoreStandIn extends ContentProvider {

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// An in-memory database with no file, so every provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, orientation INTEGER DEFAULT 0, datetaken INTEGER, bucket_id TEXT)");
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, duration INTEGER)");
		return true;
	}

	// content://media/external/{images|video}/media[/id]
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 4) {
			// A row URI replaces any selection the caller passed.
			selection = "_id=?";
			args = new String[] { path.get(3) };
		}
		return db.query(path.get(1), projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The returned URI ends in the new row id. SQLiteDatabase.insert gives -1 when the insert
		// fails.
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
