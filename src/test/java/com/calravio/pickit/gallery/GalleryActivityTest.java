/*
 * Tests the phone gallery screen, with photos put into the MediaStore through helpers of
 * GalleryPhone, which this class extends. Each test adds photos with rising order values, opens
 * the screen, and uses await while background loaders fill the grid, the pager and the strip. The
 * tests check newest-first order and that each cell shows its own photo, the pager with its
 * polaroid switch, rebuilding the screen with the pager open, and printing one photo or a
 * multi-selection to a printer folder. loaders and pageShows read the running loader threads and
 * the pager's current page for these checks.
 */
package com.calravio.pickit.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.calravio.pickit.LandingActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.sharperimagemini.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.helpers.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone gallery: grid, pager and strip, multi-select, printing; photos from the MediaStore. */
public class GalleryActivityTest extends GalleryPhone {
	@Test
	public void showGalleryIntentOpensGridWithThePhonesPhotos() throws Exception {
		// The last argument orders the photos: new.jpg, with the larger value, is expected first
		// in the grid.
		addPhoto("old.jpg", 300, 200, 0xff0000, 1000);
		addPhoto("new.jpg", 200, 300, 0x0000ff, 2000);

		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
				new Intent(app, LandingActivity.class).putExtra("ShowGallery", true)).setup().get();
		Intent next = shadowOf(landing).getNextStartedActivity();
		// The first start may open the help screen before the gallery, so that intent is skipped.
		if (next.getComponent().getClassName().endsWith("HelpActivity")) // the first start's help
			next = shadowOf(landing).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());

		GalleryActivity a = open(GalleryActivity.class, next);
		final GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		// newest first; each cell gets its own photo's thumbnail through ImageQueueLoader
		await(() -> shown(cell(grid, 0)) != null && shown(cell(grid, 1)) != null);
		// Widths tell the photos apart: 200 is new.jpg and 300 is old.jpg, so cell 0 holds the
		// newer photo.
		assertEquals(200, shown(cell(grid, 0)).getWidth());
		assertEquals(300, shown(cell(grid, 1)).getWidth());
	}

	@Test
	public void tapOpensPagerAtThatPhotoWithStripAndPolaroidSwitchAndBackShowsTheGrid() throws Exception {
		addPhoto("a.jpg", 300, 200, 0xff0000, 1000);
		addPhoto("b.jpg", 200, 300, 0x00ff00, 2000);
		addPhoto("c.jpg", 320, 240, 0x0000ff, 3000);
		GalleryActivity a = open(GalleryActivity.class, new Intent(app, GalleryActivity.class));
		// The number of ImageQueueLoader threads with only the grid open; the last await expects
		// this count again once the pager is closed.
		int gridLoaders = loaders();
		tap(a, 1);

		final ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_gallery_scroll);
		await(() -> pager.getAdapter() != null);
		layout(a);
		// Newest first the order is c, b, a, so position 1 is b, the tapped cell.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, ((AdapterView<?>) a.findViewById(R.id.gallery_scroll_images)).getAdapter().getCount());
		assertTrue(pageShows(pager, R.id.fragment_scroll_page_layout_nonpolaroid));

		a.findViewById(R.id.btn_titlebar_polaroid).performClick();
		layout(a);
		assertEquals(1, pager.getCurrentItem());
		assertFalse(pageShows(pager, R.id.fragment_scroll_page_layout_nonpolaroid));
		assertTrue(pageShows(pager, R.id.fragment_scroll_page_layout_polaroid_portrait)); // b is portrait

		// after a second of frames each cell of the strip keeps its own photo (newest first)
		AdapterView<?> strip = (AdapterView<?>) a.findViewById(R.id.gallery_scroll_images);
		// About a second of 16 ms frames, so the strip's loaders can deliver and its cells be laid
		// out and reused.
		for (int frame = 0; frame < 60; frame++) {
			layout(a);
			Thread.sleep(16);
		}
		// Widths by strip position, newest first: c is 320, b is 200, a is 300.
		int[] widths = { 320, 200, 300 };
		for (int i = 0; i < strip.getChildCount(); i++) {
			View cell = strip.getChildAt(i);
			// Each cell's holder gives its position, so a bitmap left from another photo after the
			// cell was reused would show the wrong width.
			assertEquals(widths[((BitmapViewHolder) cell.getTag()).position], shown(cell).getWidth());
		}

		// back: the same grid with its photos, served by its one loader
		a.onBackPressed();
		layout(a);
		final GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		assertTrue(grid.isShown());
		await(() -> shown(cell(grid, 0)) != null && shown(cell(grid, 2)) != null);
		// Position 2 is a, the oldest photo, 300 wide.
		assertEquals(300, shown(cell(grid, 2)).getWidth());
		// Back has to end the pager's loaders, leaving the grid's count.
		await(() -> loaders() == gridLoaders);
	}

	@Test
	public void theScreenMadeAgainByTheSystemWithThePagerOpen() throws Exception {
		addPhoto("a.jpg", 300, 200, 0xff0000, 1000);
		addPhoto("b.jpg", 200, 300, 0x00ff00, 2000);
		ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)).setup();
		GridView grid = (GridView) c.get().findViewById(R.id.gallery_gridview_layout_bucket_grid);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		layout(c.get());
		tap(c.get(), 1);
		await(() -> ((ViewPager) c.get().findViewById(R.id.viewpager_gallery_scroll)).getAdapter() != null);
		layout(c.get());
		// the saved pages are made again, and the screen shows the photos' grid
		c.recreate();
		// After recreate c.get() is a new activity, so the grid is found through its
		// bucketViewFragment's view; its filling shows the fragment was made again.
		GridView again = (GridView) c.get().bucketViewFragment.getView().findViewById(R.id.gallery_gridview_layout_bucket_grid);
		await(() -> again.getAdapter() != null && again.getAdapter().getCount() > 0);
		assertTrue(c.get().bucketViewFragment.isVisible());
	}

	/**
	 * Counts live threads named ImageQueueLoader across the whole JVM, including any left from
	 * earlier work.
	 */
	static int loaders() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ImageQueueLoader") && t.isAlive())
				count++;
		return count;
	}

	/** Whether the pager's current page shows the view. */
	static boolean pageShows(ViewPager pager, int id) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The current page is the child whose left edge equals the pager's scroll offset; if
			// no child matches, as before a layout, the method throws.
			if (page.getLeft() == pager.getScrollX())
				return page.findViewById(id).getVisibility() == View.VISIBLE;
		}
		throw new AssertionError("no current page");
	}

	@Test
	public void currentPhotoPrintsAsPolaroidWithTheCopiesAsked() throws Exception {
		addPhoto("a.jpg", 300, 200, 0xff0000, 1000);
		addPhoto("b.jpg", 200, 300, 0x00ff00, 2000);
		printerFound(tmp.newFolder("printer"));
		GalleryActivity a = open(GalleryActivity.class, new Intent(app, GalleryActivity.class));
		// Position 0 is b, the newer photo and the portrait one.
		tap(a, 0);
		final ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_gallery_scroll);
		await(() -> pager.getAdapter() != null);

		// The plus button raises the copies to two, which the await below checks.
		a.findViewById(R.id.btn_titlebar_plus).performClick();
		a.findViewById(R.id.btn_titlebar_polaroid).performClick();
		a.findViewById(R.id.btn_titlebar_print).performClick();
		await(() -> printer.copiesPrinted == 2 && !PrintService.printInProgress());
		assertEquals(PrintStatus.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the polaroid: photo b fitted to the polaroid area, on a white page of the print size
		Bitmap page = BitmapFactory.decodeFile(printer.lastPrint.getPath());
		assertEquals(Constants.PRINT_WIDTH, page.getWidth());
		assertEquals(Constants.PRINT_HEIGHT, page.getHeight());
		// (5,5) lies outside the polaroid area, so it shows the white page.
		assertNear(0xffffff, page.getPixel(5, 5));
		// Twenty pixels inside the polaroid area's corner, where photo b's green is fitted.
		assertNear(0x00ff00, page.getPixel(Constants.PRINT_POLAROID_LEFT + 20, Constants.PRINT_POLAROID_TOP + 20));
	}

	@Test
	public void multiSelectMarksUpToTheLimitAndPrintsThemAsAQueue() throws Exception {
		List<File> photos = new ArrayList<>();
		// i from 0 to the limit makes one photo more than can be marked; adding each at index 0
		// keeps the list newest first, as the grid orders them, and each photo gets its own grey.
		for (int i = 0; i <= Common.MAX_MULTI_SELECT; i++)
			photos.add(0, addPhoto(i + ".jpg", 300, 200, 0x101010 * (i + 1), i));
		File folder = tmp.newFolder("printer");
		printerFound(folder);
		// multi-select is pressed before the photos have loaded
		List<Runnable> loading = new ArrayList<>();
		// AsyncTasks are held in the list instead of run, so the edit button is pressed while the
		// photos are still unloaded.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)).setup().get();
		a.findViewById(R.id.btn_titlebar_edit).performClick();
		// The executor is restored before the held tasks run, so tasks they start run normally.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		loading.forEach(Runnable::run);
		GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		layout(a);

		// Taps every cell; the last tap goes past the limit.
		for (int i = 0; i <= Common.MAX_MULTI_SELECT; i++)
			tap(a, i);
		// one more than the limit: the hint, and no mark
		assertEquals(app.getString(R.string.max_multi_select_hint).replace("10", "" + Common.MAX_MULTI_SELECT), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, cell(grid, Common.MAX_MULTI_SELECT).findViewById(R.id.imageview_overlay).getVisibility());
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.imageview_overlay).getVisibility());
		assertEquals(app.getString(R.string.photos_selected, Common.MAX_MULTI_SELECT),
				((TextView) a.findViewById(R.id.textview_titlebar_text)).getText().toString());

		a.findViewById(R.id.btn_titlebar_print).performClick();
		// One file per printed photo lands in the folder; the wait ends when all marked photos are
		// there and printing has stopped.
		await(() -> folder.list().length == Common.MAX_MULTI_SELECT && !PrintService.printInProgress());
		List<String> printed = new ArrayList<>();
		for (File f : folder.listFiles())
			printed.add(Arrays.toString(Files.readAllBytes(f.toPath())));
		for (int i = 0; i < Common.MAX_MULTI_SELECT; i++)
			assertTrue("marked photo " + i, printed.contains(Arrays.toString(prepared(photos.get(i), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT))));
	}
}
