/*
 * Tests the video gallery on the GalleryPhone. Two videos are added, with their duration and
 * per-second frames registered in ShadowMediaMetadataRetriever. The tests check the grid's
 * first-frame thumbnails and the frame list shown after a video is tapped. They also check that
 * tapping a frame opens CameraPreviewActivity, whose print button sends that frame to the printer.
 * Each frame's width encodes its video and second, so a bitmap's width tells which frame is shown.
 */
package com.calravio.pickit.gallery;

import static com.calravio.pickit.gallery.GalleryPhone.assertNear;
import static com.calravio.pickit.gallery.GalleryPhone.await;
import static com.calravio.pickit.gallery.GalleryPhone.cell;
import static com.calravio.pickit.gallery.GalleryPhone.layout;
import static com.calravio.pickit.gallery.GalleryPhone.open;
import static com.calravio.pickit.gallery.GalleryPhone.printer;
import static com.calravio.pickit.gallery.GalleryPhone.shown;
import static com.calravio.pickit.gallery.GalleryPhone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.video.VideoFrameListAdapter;
import com.calravio.sharperimagemini.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

/** The video gallery: videos from the MediaStore, a video's frames, a frame printed. */
public class VideoGalleryActivityTest extends GalleryPhone {

	/**
	 * A video file on disk with its MediaStore row; the phone's decoder gives its duration and a
	 * frame each second, frame s being (100 + 10 s + widthOffset) x 60 pixels of one colour.
	 */
	static void addVideo(String name, int seconds, int widthOffset, long time) throws Exception {
		// The file holds 1024 zero bytes and is never decoded; the retriever shadow answers by
		// path alone.
		File file = new File(app.getExternalFilesDir(null), name);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(new byte[1024]);
		fos.close();
		String path = file.getAbsolutePath();
		// The duration is in milliseconds as a string, e.g. 3 s gives "3000".
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + seconds * 1000);
		for (int s = 0; s < seconds; s++) {
			// Walk (offset 0) gives widths 100, 110 and 120; party (offset 5) gives 105 and 115.
			Bitmap frame = Bitmap.createBitmap(100 + 10 * s + widthOffset, 60, Bitmap.Config.ARGB_8888);
			// The colour byte moves 8 bits per second on top of opaque alpha: s=0 gives blue
			// 0xff0000ff, s=1 green 0xff00ff00, s=2 red 0xffff0000; at s=3 the shift would reach
			// the alpha byte, and the videos here last at most 3 s.
			frame.eraseColor(0xff000000 | 0xff << (8 * s));
			// Frame times are in microseconds: second s is at s * 1,000,000.
			ShadowMediaMetadataRetriever.addFrame(path, s * 1000000L, frame);
		}
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, path);
		row.put(MediaStore.Video.Media.DATE_TAKEN, time);
		app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
	}

	VideoGalleryActivity openVideos() throws Exception {
		// Walk is taken at 1000, earlier than party's 2000.
		addVideo("walk.mp4", 3, 0, 1000);
		addVideo("party.mp4", 2, 5, 2000);
		return open(VideoGalleryActivity.class, new Intent(app, VideoGalleryActivity.class));
	}

	VideoGalleryActivity openWalk() throws Exception {
		VideoGalleryActivity a = openVideos();
		// Position 1 is the older video because the grid lists the newer first, as
		// listsThePhonesVideosWithTheirFirstFrame asserts.
		tap(a, 1); // walk, 3 s, the older
		// Laid out again so that the frame grid, shown only after the tap, has children.
		layout(a);
		return a;
	}

	@Test
	public void listsThePhonesVideosWithTheirFirstFrame() throws Exception {
		VideoGalleryActivity a = openVideos();
		final GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		await(() -> shown(cell(grid, 0)) != null && shown(cell(grid, 1)) != null);
		// 105 is party's first frame (100 + 0 + 5); 100 is walk's.
		assertEquals(105, shown(cell(grid, 0)).getWidth()); // party, the newer
		assertEquals(100, shown(cell(grid, 1)).getWidth());
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.video_icon).getVisibility());
	}

	@Test
	public void choosingAVideoShowsItsFramesOneSecondApart() throws Exception {
		VideoGalleryActivity a = openWalk();
		final GridView frames = (GridView) a.findViewById(R.id.FrameList);
		assertEquals(View.VISIBLE, frames.getVisibility());
		assertTrue(frames.getAdapter() instanceof VideoFrameListAdapter);
		// Walk's 3 s give three frames at one per second.
		assertEquals(3, frames.getAdapter().getCount());
		await(() -> frames.getChildCount() == 3 && shown(frames.getChildAt(0)) != null
				&& shown(frames.getChildAt(1)) != null && shown(frames.getChildAt(2)) != null);
		for (int s = 0; s < 3; s++)
			assertEquals(100 + 10 * s, shown(frames.getChildAt(s)).getWidth());
	}

	@Test
	public void choosingAFramePrintsItThroughTheCameraPreview() throws Exception {
		printerFound(tmp.newFolder("printer"));
		VideoGalleryActivity a = openWalk();
		GridView frames = (GridView) a.findViewById(R.id.FrameList);
		// Child 2 is the frame at 2 s, the red one.
		frames.performItemClick(frames.getChildAt(2), 2, 0);

		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(CameraPreviewActivity.class.getName(), preview.getComponent().getClassName());
		CameraPreviewActivity p = Robolectric.buildActivity(CameraPreviewActivity.class, preview).setup().get();
		p.findViewById(R.id.btn_titlebar_print).performClick();
		// Waits for one copy and for PrintService to report no print in progress.
		await(() -> printer.copiesPrinted == 1 && !PrintService.printInProgress());

		// the frame at 2 s (red), fitted to the landscape print
		Bitmap page = BitmapFactory.decodeFile(printer.lastPrint.getPath());
		assertEquals(Constants.PRINT_HEIGHT, page.getWidth());
		assertNear(0xff0000, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
	}
}
