/*
 * Simulates a phone for the gallery tests and gives them helpers. Before each test it takes the
 * application and registers a MediaStoreStandIn under the "media" authority. addPhoto writes a
 * one-colour JPEG and inserts its MediaStore row. printerFound starts a PrinterStandIn, points the
 * Wi-Fi gateway at loopback and starts P2PService and PrintService until a device appears. The
 * application, printer and service controllers are static so the static helpers can reach them,
 * and stopPrinter tears them down after each test. Activities are opened, laid out at 480 x 800
 * and driven through grid cells, while await pumps the main looper until background loaders
 * finish.
 */
package com.calravio.pickit.gallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.sharperimagemini.R;
import com.pelratia.gallery.data.BitmapViewHolder;

import hosts.printer.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

/**
 * The phone for the gallery tests: a MediaStore holding photos and videos, and the printer
 * stand-in found by the app's services on the Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GalleryPhone {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static so the static helpers can use it; reassigned before every test by
	 * phoneWithMediaStore.
	 */
	static Application app;
	static PrinterStandIn printer;
	/**
	 * Controllers of the services printerFound starts; destroyed and emptied after each test so no
	 * service outlives its test.
	 */
	static List<ServiceController<?>> services = new ArrayList<>();

	@Before
	public void phoneWithMediaStore() {
		app = RuntimeEnvironment.getApplication();
		// Registered under the authority the MediaStore URIs use, so both the tests' inserts and
		// the app's queries reach this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// availableDevices is static and survives between tests in one JVM; clearing it keeps
		// printerFound's await from passing on a device found by an earlier test.
		P2PService.availableDevices.clear();
	}

	@After
	public void stopPrinter() {
		// Services are destroyed first, then the printer is stopped; printer is null here when the
		// test never called printerFound.
		for (ServiceController<?> s : services)
			s.destroy();
		services.clear();
		if (printer != null)
			printer.stop();
		printer = null;
	}

	/** The printer stand-in on 127.0.0.1 as the Wi-Fi gateway, found by the app's P2PService. */
	static void printerFound(File folder) throws Exception {
		printer = new PrinterStandIn();
		printer.folder = folder;
		printer.printMs = 50;
		printer.start();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// startCommand(0, 1) passes no flags and start id 1, running onStartCommand as a
		// startService call would.
		services.add(Robolectric.buildService(P2PService.class).create().startCommand(0, 1));
		services.add(Robolectric.buildService(PrintService.class).create().startCommand(0, 1));
		// Passes once P2PService's discovery has added the printer, or fails after await's 15 s.
		await(() -> !P2PService.availableDevices.isEmpty());
	}

	/** A JPEG photo of w x h in one colour on disk, and its MediaStore row (taken at time). */
	static File addPhoto(String name, int w, int h, int rgb, long time) throws Exception {
		File file = new File(app.getExternalFilesDir(null), name);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "jpg", file);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		// No orientation is given, so the row takes the table's default of 0.
		row.put(MediaStore.Images.Media.DATE_TAKEN, time);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/** Runs the main looper until the condition holds (loaders and printing work on other threads). */
	static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 s from now; the loop exits as soon as the condition holds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			// Idling the main looper delivers results posted from background threads; the sleep
			// gives those threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so a success at the last moment still
		// passes and a timeout fails with "timed out".
		assertTrue("timed out", condition.call());
	}

	static Bitmap shown(View cell) {
		// Null while the cell's ImageView has no drawable, i.e. before its thumbnail has loaded.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.imageview_thumbnail)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** The grid's cell for the item at position (the grid also holds a header row). */
	static View cell(GridView grid, int position) {
		// Only laid-out children are searched, matched by the holder's position tag rather than by
		// child index, because the header row shifts the indices; a cell that is not laid out
		// fails with AssertionError.
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			if (tag instanceof BitmapViewHolder && ((BitmapViewHolder) tag).position == position)
				return grid.getChildAt(i);
		}
		throw new AssertionError("no cell for " + position);
	}

	static void tap(Activity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		View cell = cell(grid, position);
		// Clicks with the grid's own position for the view, which differs from the holder
		// position, then idles so the click's effects run.
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void layout(Activity a) {
		View decor = a.getWindow().getDecorView();
		// Exact 480 x 800 specs give the grid a real size, so it lays out the children that cell
		// looks for.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		// setup drives the activity through create, start, postCreate, resume and visible.
		T a = Robolectric.buildActivity(type, intent).setup().get();
		final GridView grid = (GridView) a.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		// Waits for the loader to fill the adapter with at least one item, then lays out so the
		// cells exist.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		layout(a);
		return a;
	}

	/** The pixel is the colour, give or take JPEG's loss. */
	static void assertNear(int rgb, int pixel) {
		// Compares blue, green and red (shifts 0, 8, 16), each within 23, ignoring alpha. For
		// example, 0xff0000 against 0xf00a05 passes with differences of 15, 10 and 5; the failure
		// message is the pixel in hex.
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(Integer.toHexString(pixel), Math.abs((rgb >> shift & 0xff) - (pixel >> shift & 0xff)) < 24);
	}

	/** The print file that the app makes of a photo, made here the same way. */
	static byte[] prepared(File photo, int w, int h) throws Exception {
		File out = File.createTempFile("expected", ".jpg");
		// Runs the app's own preparePrint with the photo's orientation and the app's sharpen
		// method, so a test can compare these bytes with what the printer received.
		Utils.preparePrint(photo.getPath(), out.getPath(), w, h, Utils.getOrientation(photo.getPath()), Constants.sharpenMethod);
		return Files.readAllBytes(out.toPath());
	}
}
