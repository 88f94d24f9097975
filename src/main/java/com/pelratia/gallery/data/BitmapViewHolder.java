package com.pelratia.gallery.data;

import android.widget.ImageView;

/**
 * The views of one grid or strip cell, and the thumbnail it waits for: the MediaStore id of a
 * photo, or with videoPath set the time (in microseconds) of a video frame.
 */
public class BitmapViewHolder {
	public ImageView imageView;
	public ImageView videoIconImageView;
	public ImageView selectView;
	/**
	 * The position that isWaiting compares with the view's tag, so stale loads are dropped.
	 */
	public int position;
	public long id;
	public String videoPath;
}
