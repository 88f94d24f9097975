package com.calravio.pickit.connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.loopj.android.image.WebImage;
import com.calravio.pickit.R;

import java.util.ArrayList;

/**
 * Thumbnails of online photos, one cell of the given layout each (the grid and the strip); a
 * cell's image is downloaded in the background and set if the cell still shows that item.
 */
public class InstagramItemAdapter extends BaseAdapter {

	Context context;
	ArrayList<InstagramItem> items;
	int layout;

	public InstagramItemAdapter(Context context, ArrayList<InstagramItem> items, int layout) {
		this.context = context;
		this.items = items;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change when the list is refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_item_search_result);
		// thumbUrl must not be null, since equals is called on it.
		String url = items.get(position).thumbUrl;
		// A recycled cell already tagged with this URL keeps its image. Otherwise it is cleared so
		// the previous item's thumbnail does not show while the new one loads.
		if (!url.equals(imageView.getTag())) {
			imageView.setTag(url);
			imageView.setImageBitmap(null);
			// The thread pool lets thumbnails download side by side instead of one after another
			// on AsyncTask's default serial executor.
			new LoadImageTask(context, imageView, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return convertView;
	}

	/**
	 * Downloads one image and shows it in the view if the view still waits for that URL.
	 */
	static class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		Context context;
		ImageView imageView;
		String url;

		LoadImageTask(Context context, ImageView imageView, String url) {
			this.context = context;
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				return new WebImage(url).getBitmap(context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// By now a recycled view may carry another URL, so a late result for the old one is
			// dropped. A failed download leaves the view empty.
			if (bitmap != null && url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
