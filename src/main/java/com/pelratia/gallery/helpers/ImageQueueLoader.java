package com.pelratia.gallery.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;

import java.util.Iterator;
import java.util.Queue;

/**
 * A worker thread that serves the adapters' load queue: each queued holder names a photo (its
 * MediaStore id) or, where videoPath is set, a video frame (the frame at id microseconds). The
 * bitmap is decoded and set into the holder's ImageView if that view still waits for it, that is
 * if the view's tag is still a holder for the same position.
 */
public class ImageQueueLoader implements Runnable {

	/** Longest side of a grid or strip thumbnail. */
	static final int THUMB_SIZE = 256;

	Context context;
	LruCache<Long, GalleryItem> cache;
	Queue<BitmapViewHolder> queue;

	Thread thread;
	volatile boolean running = false;
	volatile boolean paused = false;

	Handler uiHandler = new Handler(Looper.getMainLooper());

	public ImageQueueLoader(Context context, LruCache<Long, GalleryItem> cache, Queue<BitmapViewHolder> queue) {
		// The application context, so the long-lived thread holds no activity.
		this.context = context.getApplicationContext();
		this.cache = cache;
		this.queue = queue;
	}

	public void start() {
		running = true;
		thread = new Thread(this, "ImageQueueLoader");
		// A daemon thread does not keep the process alive if stop() is never called.
		thread.setDaemon(true);
		thread.start();
	}

	public void pause() {
		// Not synchronized: the worker checks paused at the top of each turn, so a load already
		// under way still finishes.
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	public synchronized void stop() {
		running = false;
		notifyAll();
		// The interrupt wakes a sleep or wait, and the catch in run then lets the loop see running
		// false.
		thread.interrupt();
	}

	/**
	 * Called as the grid scrolls: the requests of views that have since been bound to another
	 * position are dropped, so the visible cells are served first.
	 */
	public void updateQueueCount(int firstVisibleItem, int visibleItemCount) {
		Iterator<BitmapViewHolder> it = queue.iterator();
		while (it.hasNext()) {
			if (!isWaiting(it.next()))
				it.remove();
		}
		Log.d("test", "Visible " + firstVisibleItem + "+" + visibleItemCount + ", queued: " + queue.size());
	}

	static boolean isWaiting(BitmapViewHolder holder) {
		Object tag = holder.imageView.getTag();
		return tag instanceof BitmapViewHolder && ((BitmapViewHolder) tag).position == holder.position;
	}

	@Override
	public void run() {
		while (running) {
			try {
				synchronized (this) {
					// Loops in case of spurious wake-ups. stop() also ends the wait.
					while (paused && running)
						wait();
				}
				final BitmapViewHolder holder = queue.poll();
				if (holder == null) {
					// The queue is polled, not blocked on, so an empty queue costs a 50 ms sleep
					// per turn.
					Thread.sleep(50);
					continue;
				}
				// Skips decoding for a view already rebound to another position.
				if (!isWaiting(holder))
					continue;

				final Bitmap bitmap = load(holder);
				if (bitmap == null)
					continue;

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again because the view may have been rebound while the bitmap
						// decoded.
						if (isWaiting(holder))
							holder.imageView.setImageBitmap(bitmap);
					}
				});
			} catch (InterruptedException ex) {
				// stop() ends the loop
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	Bitmap load(BitmapViewHolder holder) {
		if (holder.videoPath != null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(holder.videoPath);
				Bitmap frame = retriever.getFrameAtTime(holder.id);
				if (frame == null)
					return null;
				int width = Math.min(frame.getWidth(), THUMB_SIZE);
				// Only the width is capped: a 1920x1080 frame becomes 256x144, and a frame
				// narrower than 256 keeps its size.
				return Bitmap.createScaledBitmap(frame, width, frame.getHeight() * width / frame.getWidth(), true);
			} finally {
				try {
					retriever.release();
				} catch (Exception ex) {
				}
			}
		}

		// Video frames are never cached. Photo thumbnails are cached by MediaStore id.
		GalleryItem item = cache.get(holder.id);
		if (item != null && item.bitmap != null)
			return item.bitmap;

		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + holder.id);
		String path = Common.getRealPathFromURI(context.getContentResolver(), uri);
		if (path == null)
			return null;

		item = new GalleryItem();
		item.id = holder.id;
		item.filename = path;
		item.bitmap = Common.getThumbnail(path, THUMB_SIZE);
		cache.put(holder.id, item);
		return item.bitmap;
	}
}
