/*
 * Binds bucket grid cells for photos and videos alike, reusing the inflater, item list, queue and
 * multiSelect flag of ScrollViewAdapter. Each bind retags the cell's ImageView with its holder and
 * queues a separate request. ImageQueueLoader later compares the request's position with the
 * tagged holder's position and drops requests for a cell that has since been rebound.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Queue;

/**
 * The bucket grid's cells: a square thumbnail, queued on loadQueue for ImageQueueLoader, with the
 * selection overlay in multi-select mode. All items sit under one empty header.
 */
public class BucketViewAdapter extends ScrollViewAdapter implements StickyGridHeadersSimpleAdapter {

	/**
	 * The superclass constructor leaves multiSelect false, so it is set afterwards and the overlay
	 * can show from the first bind.
	 */
	public BucketViewAdapter(Context context, List<GalleryItem> images, Queue<BitmapViewHolder> loadQueue, boolean multiSelect) {
		super(context, images, loadQueue);
		this.multiSelect = multiSelect;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_image_item, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			holder.videoIconImageView = (ImageView) convertView.findViewById(R.id.video_icon);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		GalleryItem item = images.get(position);
		holder.position = position;
		holder.id = item.id;
		// Retagging on every bind is what makes this view's older queued requests stale, because
		// their position no longer matches the tag's.
		holder.imageView.setTag(holder);

		holder.selectView.setVisibility(multiSelect && item.selected ? View.VISIBLE : View.INVISIBLE);
		// Video items carry their file path (GalleryImagesLoader.TYPE_VIDEOS); their thumbnail is
		// the video's first frame.
		holder.videoIconImageView.setVisibility(item.filename != null ? View.VISIBLE : View.GONE);
		Common.setViewRotation(holder.imageView, item.rotation);

		// Cleared first so a recycled cell doesn't keep the previous position's thumbnail until
		// its own arrives.
		holder.imageView.setImageBitmap(null);
		// This is a new holder rather than the cell's own, whose position changes when the view is
		// recycled; the request must keep the position it was made for.
		BitmapViewHolder request = new BitmapViewHolder();
		request.imageView = holder.imageView;
		request.position = position;
		if (item.filename != null) {
			request.videoPath = item.filename;
			// The loader reads id as a frame time in microseconds whenever videoPath is set, so
			// the MediaStore id must not go here.
			request.id = 0;
		} else {
			request.id = item.id;
		}
		loadQueue.add(request);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// One header id for every position puts all items in a single section.
		return 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.gallery_header_empty_view, parent, false);
		return convertView;
	}
}
