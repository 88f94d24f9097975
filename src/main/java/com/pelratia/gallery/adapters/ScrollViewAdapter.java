/*
 * Supplies gallery items as cells. Each getView binds a recycled cell from the caller's item list
 * and adds a new load request to the caller's queue, and the loader sets the thumbnail only if the
 * cell's ImageView is still tagged for that position. BucketViewAdapter extends this class and
 * uses these package-private fields directly.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;

import java.util.List;
import java.util.Queue;

/**
 * The thumbnail strip beside the pager; the pager's pages take their items from it too, so both
 * share positions. Thumbnails are queued on loadQueue for ImageQueueLoader.
 */
public class ScrollViewAdapter extends BaseAdapter {

	LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so the caller's later changes to the list show once the
	 * adapter is notified.
	 */
	List<GalleryItem> images;
	Queue<BitmapViewHolder> loadQueue;
	boolean multiSelect = false;

	public ScrollViewAdapter(Context context, List<GalleryItem> images, Queue<BitmapViewHolder> loadQueue) {
		inflater = LayoutInflater.from(context);
		this.images = images;
		this.loadQueue = loadQueue;
	}

	public void setMultiSelect(boolean multiSelect) {
		// This only stores the flag; the overlays change when the views are next bound, for
		// example after notifyDataSetChanged.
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
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_image_item_scroll, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			holder.videoIconImageView = (ImageView) convertView.findViewById(R.id.video_icon);
			// Hidden once at inflation and never shown again, so cells from this adapter show no
			// video badge.
			holder.videoIconImageView.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		GalleryItem item = images.get(position);
		holder.position = position;
		holder.id = item.id;
		holder.imageView.setTag(holder);

		holder.selectView.setVisibility(multiSelect && item.selected ? View.VISIBLE : View.INVISIBLE);
		Common.setViewRotation(holder.imageView, item.rotation);

		// Clears the recycled cell's old bitmap before the new request is served.
		holder.imageView.setImageBitmap(null);
		BitmapViewHolder request = new BitmapViewHolder();
		request.imageView = holder.imageView;
		request.position = position;
		// This is always a photo request: no videoPath is set, so the loader looks the id up as an
		// image.
		request.id = item.id;
		loadQueue.add(request);

		return convertView;
	}
}
