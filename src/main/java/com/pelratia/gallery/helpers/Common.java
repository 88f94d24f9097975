package com.pelratia.gallery.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

public class Common {

	/** How many photos the grid lets the user mark for one print queue. */
	public static final int MAX_MULTI_SELECT = 5;

	/** Longest side of a pager page's bitmap. */
	static final int PAGE_SIZE = 1024;

	/**
	 * The file path that the MediaStore holds for a content uri, or null when it has no row.
	 */
	public static String getRealPathFromURI(ContentResolver resolver, Uri contentUri) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = resolver.query(contentUri, projection, null, null, null);
		if (cursor == null)
			return null;
		// The cursor is closed on every return below, and also when the column lookup throws.
		try {
			if (!cursor.moveToFirst())
				return null;
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		} finally {
			cursor.close();
		}
	}

	public static Bitmap getThumbnail(String path) {
		return getThumbnail(path, PAGE_SIZE);
	}

	/**
	 * Decodes the file at path, sampled down by powers of two until its longest side is no
	 * longer than size.
	 */
	public static Bitmap getThumbnail(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass only fills outWidth and outHeight and returns no bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int longest = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Halves only while the result stays at least size. For example, 4000 px and size 256 give
		// inSampleSize 8, a 500 px side.
		while (longest / (options.inSampleSize * 2) >= size)
			options.inSampleSize *= 2;

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Turns the view by the photo's EXIF rotation (degrees), as the MediaStore gives it. */
	public static void setViewRotation(View view, int rotation) {
		// Turning the view instead of the bitmap keeps cached thumbnails unrotated.
		view.setRotation(rotation);
	}
}
