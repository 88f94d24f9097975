package com.calravio.pickit.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ImageView;

import com.calravio.pickit.LandingActivity;
import com.calravio.sharperimagemini.R;
import com.pelratia.gallery.helpers.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

	GalleryActivity openGallery() throws Exception {
		final GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		final GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		layout(a);
		return a;
	}

	static void layout(Activity a) {
		View decor = a.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(GalleryActivity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		View cell = cell(grid, position);
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapOpensPagerAtThatPhotoWithStripAndPolaroidSwitch() throws Exception {
		addPhoto("a.jpg", 300, 200, 1000);
		addPhoto("b.jpg", 200, 300, 2000);
		addPhoto("c.jpg", 320, 240, 3000);
		final GalleryActivity a = openGallery();
		tap(a, 1);

		final ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_gallery_scroll);
		await(() -> pager.getAdapter() != null);
		layout(a);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, ((AdapterView<?>) a.findViewById(R.id.gallery_scroll_images)).getAdapter().getCount());
		assertTrue(pageShows(pager, R.id.fragment_scroll_page_layout_nonpolaroid));

		a.findViewById(R.id.btn_titlebar_polaroid).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		layout(a);
		assertEquals(1, pager.getCurrentItem());
		assertFalse(pageShows(pager, R.id.fragment_scroll_page_layout_nonpolaroid));
		// photo b is portrait: its page is the portrait polaroid
		assertTrue(pageShows(pager, R.id.fragment_scroll_page_layout_polaroid_portrait));
	}

	/** Whether the current page of the pager shows the view. */
	static boolean pageShows(ViewPager pager, int id) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX())
				return page.findViewById(id).getVisibility() == View.VISIBLE;
		}
		throw new AssertionError("no current page");
	}

	@Test
	public void multiSelectMarksUpToTheLimit() throws Exception {
		for (int i = 0; i <= Common.MAX_MULTI_SELECT; i++)
			addPhoto(i + ".jpg", 300, 200, i);
		GalleryActivity a = openGallery();
		a.findViewById(R.id.btn_titlebar_edit).performClick();
		for (int i = 0; i < Common.MAX_MULTI_SELECT; i++)
			tap(a, i);
		GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		tap(a, Common.MAX_MULTI_SELECT);

		assertEquals(a.getString(R.string.max_multi_select_hint).replace("10", "" + Common.MAX_MULTI_SELECT), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, cell(grid, Common.MAX_MULTI_SELECT).findViewById(R.id.imageview_overlay).getVisibility());
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.imageview_overlay).getVisibility());
		assertEquals(a.getString(R.string.photos_selected, Common.MAX_MULTI_SELECT),
				((TextView) a.findViewById(R.id.textview_titlebar_text)).getText().toString());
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
