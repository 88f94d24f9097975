/*
 * Runs the file browser against a temporary folder served as the printer's storage. Setup fills
 * the folder, starts the printer and the phone host, starts the browser and waits for the root
 * listing. Each test then clicks rows by name and waits for listings, thumbnails, started screens
 * or toasts. Rows are found by the item's index in the gallery's entries, which the helpers take
 * as the list position.
 */
package com.calravio.pickit.FileSystem;

import static com.calravio.pickit.print.ppvp.PhoneHost.photo;
import static com.calravio.pickit.print.ppvp.PhoneHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.PhoneHost;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.sharperimagemini.R;

import hosts.printer.PrinterStandIn;
import hosts.printer.PrinterStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Browsing the printer's storage (the stand-in serves a folder) with the screen an explicit intent starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileSystemGalleryTest {
	/**
	 * A fresh folder tree for each test, deleted after it, so a deletion in one test doesn't reach
	 * another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	PhoneHost phone = new PhoneHost();
	PrinterStandIn printer = new PrinterStandIn();
	PrinterStorage storage;
	File card;
	ActivityController<FileSystemGallery> screen;
	FileSystemGallery gallery;

	@Before
	public void start() throws Exception {
		card = tmp.newFolder("card");
		photo(new File(card, "a.jpg"), Color.RED);
		photo(new File(card, "b.jpg"), Color.BLUE);
		// The text file is not expected in any listing: the root counts as listed once it holds
		// three names, the folder and the two photos.
		Files.write(new File(card, "notes.txt").toPath(), "not a photo".getBytes());
		new File(card, "Holiday").mkdir();
		photo(new File(card, "Holiday/c.jpg"), Color.GREEN);
		storage = new PrinterStorage(card);
		printer.extensions.add(storage);
		printer.folder = tmp.newFolder("printed");
		printer.printMs = 50;
		printer.start();
		phone.gatewayOnThisMachine();
		phone.launch();
		// The thumbnail store is static and could outlive an earlier test, so thumbnails cached
		// there would lower the thumbnailsSent counts checked below.
		FileSystemGallery.thumbStore.clear();
		screen = Robolectric.buildActivity(FileSystemGallery.class, new Intent(phone.app, FileSystemGallery.class)).setup();
		gallery = screen.get();
		waitFor("root listed", () -> names().size() == 3, 15000);
	}

	@After
	public void stop() throws Exception {
		if (screen != null) screen.pause().stop().destroy();
		phone.stop();
		printer.stop();
	}

	@Test
	public void rootListsItsFoldersAndPhotos() {
		// Folders come before photos in the listing, and the root directory reads 0:.
		assertEquals(List.of("Holiday", "a.jpg", "b.jpg"), names());
		assertEquals("0:", gallery.currentDirectory);
	}

	@Test
	public void folderOpensAndBackReturns() {
		click("Holiday");
		waitFor("folder listed", () -> names().equals(List.of("c.jpg")), 15000);
		// Opening a folder appends /name to the current directory, and back drops it again.
		assertEquals("0:/Holiday", gallery.currentDirectory);
		gallery.onBackPressed();
		waitFor("root again", () -> names().equals(List.of("Holiday", "a.jpg", "b.jpg")), 15000);
		assertEquals("0:", gallery.currentDirectory);
	}

	@Test
	public void thumbnailsLoadThenComeFromTheStore() {
		waitFor("thumbnails", () -> thumbnailWidth("a.jpg") == 160 && thumbnailWidth("b.jpg") == 160, 15000);
		// Only the two photos fetch a thumbnail; the folder row asks for none.
		assertEquals(2, storage.thumbnailsSent.get());
		click("Holiday");
		waitFor("folder thumbnail", () -> thumbnailWidth("c.jpg") == 160, 15000);
		gallery.onBackPressed();
		waitFor("root thumbnails again", () -> thumbnailWidth("a.jpg") == 160 && thumbnailWidth("b.jpg") == 160, 15000);
		// The count is three, not five: back at the root, a.jpg and b.jpg come from the store, so
		// only c.jpg added a fetch.
		assertEquals(3, storage.thumbnailsSent.get());
	}

	@Test
	public void photoOpensAndPrints() throws Exception {
		String path = openPhoto("b.jpg");
		// The preview is given a byte-for-byte copy of the file on the card.
		assertArrayEquals(Files.readAllBytes(new File(card, "b.jpg").toPath()), Files.readAllBytes(new File(path).toPath()));
		phone.print(path);
		PhoneHost.waitPrinted();
		assertEquals(1, printer.copiesPrinted);
		assertTrue(printer.lastPrint.length() > 0);
	}

	@Test
	public void browsingWhilePrintingSaysSo() throws Exception {
		printer.errorCode = 1; // the print stops at a paper jam and waits until resumed
		phone.print(openPhoto("a.jpg"));
		waitFor("printing", () -> PrintService.getCurrentJob() != null
				&& PrintService.getCurrentJob().statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR, 20000);
		click("Holiday");
		waitFor("told", () -> phone.app.getString(R.string.cannot_browse_when_printing).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The click is refused while a print is under way, so the directory stays at the root.
		assertEquals("0:", gallery.currentDirectory);
	}

	@Test
	public void photoGoneFromTheCardIsReportedAndBrowsingGoesOn() {
		// Deleted after the root was listed, so the row is still there to click.
		new File(card, "b.jpg").delete();
		click("b.jpg");
		waitFor("told", () -> phone.app.getString(R.string.could_not_read_from_usb).equals(ShadowToast.getTextOfLatestToast()), 15000);
		click("Holiday");
		waitFor("folder listed", () -> names().equals(List.of("c.jpg")), 15000);
	}

	/** Opens the photo; returns the file that the preview screen is started with. */
	String openPhoto(String name) {
		click(name);
		Intent[] preview = new Intent[1];
		waitFor("photo fetched", () -> {
			// Started activities are read in order, and any other than the preview is skipped
			// until the preview turns up.
			for (Intent i; preview[0] == null && (i = shadowOf(gallery).getNextStartedActivity()) != null;) {
				if (i.getComponent().getClassName().equals(PreviewActivity.class.getName())) preview[0] = i;
			}
			return preview[0] != null;
		}, 15000);
		return preview[0].getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		// Kept in the order of entries, so an index here is the row's position in the list.
		for (PrintController.CalravioFile f : gallery.entries) names.add(f.filename);
		return names;
	}

	int position(String name) {
		return names().indexOf(name);
	}

	void click(String name) {
		ListView list = (ListView) gallery.findViewById(R.id.list);
		shadowOf(list).performItemClick(position(name));
	}

	/** The width of the bitmap the row of that photo shows; 0 while it shows none. */
	int thumbnailWidth(String name) {
		ListView list = (ListView) gallery.findViewById(R.id.list);
		// Only visible rows have child views, indexed from the first visible position; a row
		// scrolled off gives 0.
		int p = position(name) - list.getFirstVisiblePosition();
		if (p < 0 || p >= list.getChildCount()) return 0;
		ImageView icon = (ImageView) list.getChildAt(p).findViewById(R.id.list_item_file_system_icon);
		// Any drawable other than a bitmap counts as no thumbnail.
		return icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() : 0;
	}
}
