package com.pelratia.gallery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;

import java.util.List;
import java.util.Queue;

/**
 * Grid of the gallery's photos; each cell queues its thumbnail on loadQueue.
 */
public class BucketViewAdapter extends BaseAdapter {
	Context context;
	List<GalleryItem> images;
	Queue<BitmapViewHolder> loadQueue;
	boolean multiSelect;

	public BucketViewAdapter(Context context, List<GalleryItem> images, Queue<BitmapViewHolder> loadQueue, boolean multiSelect) {
		this.context = context;
		this.images = images;
		this.loadQueue = loadQueue;
		this.multiSelect = multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return images.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ImageView(context);
		}
		return convertView;
	}
}
