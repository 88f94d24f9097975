/*
 * Queries the MediaStore off the main thread into a fresh list. Then, on the main thread, it
 * replaces the contents of the caller's list with that list and signals the handler, so the
 * caller's list is only changed on the main thread. Photos carry their orientation as rotation and
 * videos carry their file path.
 */
package com.pelratia.gallery.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.pelratia.gallery.data.GalleryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's photos (or videos) from the MediaStore, newest first, into the given list and
 * then sends the handler an empty message 0.
 */
public class GalleryImagesLoader extends AsyncTask<Void, Void, List<GalleryItem>> {

	/** Every photo; a non-null parameter keeps only the photos of that bucket (folder) id. */
	public static final int TYPE_IMAGES = 0;
	/** Every video; each item's filename is the video's file path. */
	public static final int TYPE_VIDEOS = 1;

	Context context;
	List<GalleryItem> images;
	Handler handler;
	int type;
	/**
	 * Used only for photos, as the bucket id to filter on.
	 */
	String parameter;

	public GalleryImagesLoader(Context context, List<GalleryItem> images, Handler handler, int type, String parameter) {
		this.context = context;
		this.images = images;
		this.handler = handler;
		this.type = type;
		this.parameter = parameter;
	}

	@Override
	protected List<GalleryItem> doInBackground(Void... params) {
		List<GalleryItem> result = new ArrayList<GalleryItem>();
		Uri uri;
		String[] projection;
		// A null selection leaves the query unfiltered.
		String selection = null;
		String[] selectionArgs = null;
		String order;

		// Any type other than TYPE_VIDEOS is read as photos.
		if (type == TYPE_VIDEOS) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
			order = MediaStore.Video.Media.DATE_TAKEN + " DESC";
		} else {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION };
			order = MediaStore.Images.Media.DATE_TAKEN + " DESC";
			if (parameter != null) {
				selection = MediaStore.Images.Media.BUCKET_ID + "=?";
				selectionArgs = new String[] { parameter };
			}
		}

		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, order);
		// With no cursor the result is empty, and onPostExecute still clears the caller's list.
		if (cursor == null) {
			Log.d("test", "No media store for " + uri);
			return result;
		}
		try {
			while (cursor.moveToNext()) {
				GalleryItem item = new GalleryItem();
				// Column 0 is _ID in both projections; column 1 is the second projected column,
				// read as a path or as an orientation to match.
				item.id = cursor.getLong(0);
				if (type == TYPE_VIDEOS)
					item.filename = cursor.getString(1);
				else
					item.rotation = cursor.getInt(1);
				result.add(item);
			}
		} finally {
			cursor.close();
		}
		Log.d("test", "Gallery items found: " + result.size());
		return result;
	}

	@Override
	protected void onPostExecute(List<GalleryItem> result) {
		// Clearing before adding means an empty result empties the list rather than leaving the
		// old items.
		images.clear();
		images.addAll(result);
		// Sent even when nothing was found.
		handler.sendEmptyMessage(0);
	}
}
