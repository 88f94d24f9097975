package com.pelratia.gallery.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

public class Common {
	/** Most photos that multi-select marks at once. */
	public static int MAX_MULTI_SELECT = 10;

	/** Longest side of a decoded page image. */
	static final int THUMBNAIL_SIZE = 1024;

	/**
	 * File path of a MediaStore image, or null when it has none.
	 */
	public static String getRealPathFromURI(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		if (cursor.moveToFirst()) {
			path = cursor.getString(0);
		}
		cursor.close();
		return path;
	}

	/**
	 * Decodes the file sampled down so that its longest side is at most about THUMBNAIL_SIZE.
	 */
	public static Bitmap getThumbnail(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMBNAIL_SIZE * 2) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(filename, options);
	}

	public static void setViewRotation(View view, int rotation) {
		view.setRotation(rotation);
	}
}
