package com.calravio.pickit.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.calravio.pickit.LandingActivity;
import com.calravio.sharperimagemini.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.concurrent.Callable;

/** The phone gallery: grid, pager and strip, multi-select, printing; photos from the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phoneWithPhotos() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	/** A JPEG photo of w x h on disk (as a camera wrote it), and its MediaStore row (taken at time). */
	static File addPhoto(String name, int w, int h, long time) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		row.put(MediaStore.Images.Media.DATE_TAKEN, time);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/** Runs the main looper until the condition holds (the loaders work on their own threads). */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	static Bitmap shown(View cell) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.imageview_thumbnail)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	@Test
	public void showGalleryIntentOpensGridWithThePhonesPhotos() throws Exception {
		addPhoto("old.jpg", 300, 200, 1000);
		addPhoto("new.jpg", 200, 300, 2000);

		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
				new Intent(app, LandingActivity.class).putExtra("ShowGallery", true)).setup().get();
		Intent next = shadowOf(landing).getNextStartedActivity();
		if (next.getComponent().getClassName().endsWith("HelpActivity")) // the first start's help
			next = shadowOf(landing).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());

		final GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
		final GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		a.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		a.getWindow().getDecorView().layout(0, 0, 480, 800);
		// newest first: each cell gets its own photo's thumbnail from ImageQueueLoader
		await(() -> shown(cell(grid, 0)) != null && shown(cell(grid, 1)) != null);
		assertEquals(200, shown(cell(grid, 0)).getWidth());
		assertEquals(300, shown(cell(grid, 1)).getWidth());
	}

	/** The grid's cell for the photo at position, past the header row. */
	static View cell(GridView grid, int position) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof com.pelratia.gallery.data.BitmapViewHolder
					&& ((com.pelratia.gallery.data.BitmapViewHolder) tag).position == position)
				return child;
		}
		throw new AssertionError("no cell for " + position);
	}
}
