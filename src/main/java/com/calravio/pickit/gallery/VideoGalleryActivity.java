/*
 * Lets the user pick a device video, browse one thumbnail per second of it, and open a chosen
 * frame in the camera preview. The bucket grid lists videos. A tap reads the video's duration,
 * fills frames with second numbers and swaps the bucket grid for a frame grid. That grid's adapter
 * shares loadQueue with a background ImageQueueLoader, which runs from onCreate to onDestroy and
 * pauses with the activity. A tapped frame is grabbed from the video, written as JPEG to the temp
 * preview path and handed to the preview as a file URI.
 */
package com.calravio.pickit.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.video.VideoFrameListAdapter;
import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The phone's videos in the bucket grid; a chosen video shows its frames one second apart
 * (VideoFrameListAdapter), and a chosen frame is saved as the preview file and opened in
 * CameraPreviewActivity, which prints it.
 */
public class VideoGalleryActivity extends PickitActivity implements GalleryFragmentInterface, View.OnClickListener {

	BucketViewFragment bucketViewFragment;
	GridView frameList;
	TextView titleText;

	String videoPath;
	/**
	 * Second offsets as decimal strings: position i holds "i", which is parsed back to a long when
	 * that frame is tapped.
	 */
	ArrayList<String> frames = new ArrayList<String>();
	/**
	 * Shared by the frame adapter, which receives it, and the loader, which takes requests from
	 * it.
	 */
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	ImageQueueLoader imageQueueLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_bucket);

		titleText = (TextView) findViewById(R.id.textview_titlebar_text);
		titleText.setText(R.string.video);
		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);

		frameList = (GridView) findViewById(R.id.FrameList);
		frameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				printFrame(Long.parseLong(frames.get(position)));
			}
		});
		// frames are decoded from the video, never cached by id
		imageQueueLoader = new ImageQueueLoader(this, new LruCache<Long, GalleryItem>(1), loadQueue);
		imageQueueLoader.start();

		bucketViewFragment = new BucketViewFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.gallery_placeholder, bucketViewFragment).commit();
		getSupportFragmentManager().executePendingTransactions();
		bucketViewFragment.startFor(GalleryImagesLoader.TYPE_VIDEOS, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageQueueLoader.resume();
	}

	@Override
	protected void onPause() {
		// The loader stops taking work while paused and resumes with the activity; onDestroy ends
		// it for good.
		imageQueueLoader.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		imageQueueLoader.stop();
		super.onDestroy();
	}

	/** A chosen video: its frames, one a second over its duration. */
	@Override
	public void onItemClick(GalleryItem item) {
		videoPath = item.filename;
		long durationMs = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			// The duration metadata is in milliseconds; if it is missing or unparsable, the
			// exception leaves durationMs at 0 and the frame grid stays empty.
			durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			release(retriever);
		}
		Log.d("test", "Video " + videoPath + ": " + durationMs + " ms");

		frames.clear();
		// One entry per started second: 2500 ms gives 0, 1 and 2, since 3000 is not below 2500.
		for (long second = 0; second * 1000 < durationMs; second++)
			frames.add("" + second);
		// Requests still queued for the previous video's frames are dropped before the new adapter
		// starts filling the queue.
		loadQueue.clear();
		frameList.setAdapter(new VideoFrameListAdapter(this, frames, videoPath, loadQueue, 0));
		frameList.setVisibility(View.VISIBLE);
		// The bucket grid is only hidden, so Back can show it again unchanged.
		findViewById(R.id.gallery_placeholder).setVisibility(View.GONE);
	}

	@Override
	public void onItemSelectionChanged(java.util.List<GalleryItem> images) {
	}

	/** Saves the frame at the given second as the preview file and opens the preview on it. */
	void printFrame(long second) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			// getFrameAtTime takes microseconds, hence seconds times 1,000,000; the retriever
			// returns a frame near that time.
			Bitmap frame = retriever.getFrameAtTime(second * 1000000L);
			File file = new File(Utils.getTempPreviewFilePath(this));
			FileOutputStream fos = new FileOutputStream(file);
			frame.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.close();

			Intent previewIntent = new Intent(this, CameraPreviewActivity.class);
			previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, Uri.fromFile(file).toString());
			startActivity(previewIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			release(retriever);
		}
	}

	/**
	 * Swallows any exception from release, so a failing release in a finally block cannot replace
	 * the outcome of the work before it.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onBackPressed() {
		// The frame grid is the inner level: Back closes it first, and only leaves the screen from
		// the bucket grid.
		if (frameList.getVisibility() == View.VISIBLE) {
			frameList.setVisibility(View.GONE);
			findViewById(R.id.gallery_placeholder).setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close)
			finish();
	}
}
