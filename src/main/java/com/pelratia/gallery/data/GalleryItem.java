package com.pelratia.gallery.data;

import android.graphics.Bitmap;

/**
 * One photo of the gallery: its MediaStore id, its thumbnail or page bitmap once decoded, and its
 * state in the screens.
 */
public class GalleryItem {
	public long id;
	public Bitmap bitmap;
	public boolean selected = false;
	/**
	 * A video's file path. ImageQueueLoader's cache entries also hold the photo's path here.
	 */
	public String filename;
	/** Degrees the image is turned to show upright (from MediaStore's orientation). */
	public int rotation = 0;
	public boolean isSquareImage = false;
}
