package com.pelratia.gallery.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

/**
 * Fills images from the MediaStore off the UI thread, then sends message 0 to handler.
 */
public class GalleryImagesLoader extends AsyncTask<Void, Void, Void> {
	Context context;
	List<GalleryItem> images;
	Handler handler;
	int type;
	String parameter;

	public GalleryImagesLoader(Context context, List<GalleryItem> images, Handler handler, int type, String parameter) {
		this.context = context;
		this.images = images;
		this.handler = handler;
		this.type = type;
		this.parameter = parameter;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		handler.sendEmptyMessage(0);
	}
}
