package com.pelratia.gallery.helpers;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;

import java.util.Queue;

/**
 * Decodes the thumbnails queued on loadQueue into the views still waiting for them.
 */
public class ImageQueueLoader {
	Context context;
	LruCache<Long, GalleryItem> cache;
	Queue<BitmapViewHolder> queue;
	boolean running = false;
	boolean paused = false;
	int firstVisible = 0;
	int visibleCount = 0;

	public ImageQueueLoader(Context context, LruCache<Long, GalleryItem> cache, Queue<BitmapViewHolder> queue) {
		this.context = context;
		this.cache = cache;
		this.queue = queue;
	}

	public void start() {
		running = true;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void stop() {
		running = false;
	}

	public void updateQueueCount(int firstVisibleItem, int visibleItemCount) {
		firstVisible = firstVisibleItem;
		visibleCount = visibleItemCount;
	}
}
