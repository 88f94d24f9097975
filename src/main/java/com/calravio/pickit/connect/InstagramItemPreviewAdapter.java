package com.calravio.pickit.connect;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The pager of online photos: one page a photo, its full image downloaded in the background.
 */
public class InstagramItemPreviewAdapter extends PagerAdapter {

	Context context;
	ArrayList<InstagramItem> items;

	public InstagramItemPreviewAdapter(Context context, ArrayList<InstagramItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its ImageView itself.
		return view == object;
	}

	/**
	 * Pages are made again on each change, as the list may have been refilled (another album).
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		String url = items.get(position).url;
		// The tag must be set before the task starts, since LoadImageTask sets the bitmap only
		// while the tag still equals its URL.
		imageView.setTag(url);
		// The full image URL is used here, not the thumbnail.
		new InstagramItemAdapter.LoadImageTask(context, imageView, url)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
