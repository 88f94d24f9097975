/*
 * Lets the user browse the device's photos and send them to a printer. onCreate shows the bucket
 * grid. A tap on a photo hides the grid and pushes a pager fragment onto the back stack, and the
 * pager's frame follows the print dialog's polaroid mode. A print request reaches the shared
 * handler as message -1, which collects the photos and resolves their file paths. A worker thread
 * then queues one print job per path and posts message 1, which opens the print status screen.
 */
package com.calravio.pickit.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.GalleryImagesLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's photos: the bucket grid first; a tap opens the pager at that photo with the strip,
 * where the print bar prints the current photo (polaroid through setPolaroidMode). In multi-select
 * the grid marks photos and the print bar prints them as a queue.
 */
public class GalleryActivity extends PickitActivity implements GalleryFragmentInterface, View.OnClickListener {

	BucketViewFragment bucketViewFragment;
	ScrollViewFragment scrollViewFragment;
	PrintDialog printDialog;
	ButtonWithText multiSelectButton;
	TextView titleText;
	RelativeLayout progressBar;

	/**
	 * Toggled only by the title-bar button; while false, itemsToPrint ignores the grid's
	 * selection.
	 */
	boolean multiSelect = false;
	/**
	 * Rebuilt by onItemSelectionChanged from the grid's full list, keeping only items flagged
	 * selected, so its size is the count shown in the title.
	 */
	List<GalleryItem> selectedItems = new ArrayList<GalleryItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		titleText = (TextView) findViewById(R.id.textview_titlebar_text);
		titleText.setText(R.string.gallery);
		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
		multiSelectButton = (ButtonWithText) findViewById(R.id.btn_titlebar_edit);
		multiSelectButton.setVisibility(View.VISIBLE);
		multiSelectButton.setText(getString(R.string.multi_select));
		multiSelectButton.replacePushPull(R.drawable.multi_selection_pull, R.drawable.multi_selection_push);
		multiSelectButton.setOnClickListener(this);
		progressBar = (RelativeLayout) findViewById(R.id.progress_gallery_images);

		printDialog = new PrintDialog(this, handler, true, true);

		bucketViewFragment = new BucketViewFragment();
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().add(R.id.gallery_placeholder, bucketViewFragment).commit();
		// Runs the add at once so the fragment is attached before startFor is called on it.
		fm.executePendingTransactions();
		bucketViewFragment.startFor(GalleryImagesLoader.TYPE_IMAGES, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		printDialog.onResume();
	}

	@Override
	protected void onPause() {
		// The dialog follows the activity's lifecycle and is paused before the activity itself.
		printDialog.onPause();
		super.onPause();
	}

	@Override
	public void onItemClick(GalleryItem item) {
		scrollViewFragment = new ScrollViewFragment();
		FragmentManager fm = getSupportFragmentManager();
		// Hiding rather than replacing keeps the grid and its selection alive, and the back stack
		// entry lets Back pop the pager and show the grid again.
		fm.beginTransaction().hide(bucketViewFragment).add(R.id.gallery_placeholder, scrollViewFragment).addToBackStack(null).commit();
		fm.executePendingTransactions();
		scrollViewFragment.startFor(GalleryImagesLoader.TYPE_IMAGES, null, item.id);
		// Multi-select applies only to the grid, so its button is hidden while the pager shows;
		// the pager's frame starts in the dialog's current mode, where 0 means not polaroid.
		multiSelectButton.setVisibility(View.GONE);
		setPolaroidMode(printDialog.isPolaroidMode() != 0);
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> images) {
		selectedItems.clear();
		for (GalleryItem item : images) {
			if (item.selected)
				selectedItems.add(item);
		}
		titleText.setText(getString(R.string.photos_selected, selectedItems.size()));
	}

	boolean showingScrollView() {
		return scrollViewFragment != null && scrollViewFragment.isVisible();
	}

	@Override
	public void onBackPressed() {
		// super pops the pager's back stack entry, or closes the screen; the grid is visible again
		// only after that, so the button is restored afterwards.
		super.onBackPressed();
		if (!showingScrollView())
			multiSelectButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) {
			finish();
		} else if (v == multiSelectButton) {
			// Each toggle starts with an empty selection, so the title resets to a zero count on
			// entry and to the plain title on exit.
			multiSelect = !multiSelect;
			multiSelectButton.setSelected(multiSelect);
			bucketViewFragment.setMultiSelect(multiSelect);
			selectedItems.clear();
			titleText.setText(multiSelect ? getString(R.string.photos_selected, 0) : getString(R.string.gallery));
		}
	}

	void setPolaroidMode(boolean polaroid) {
		scrollViewFragment.setPolaroidMode(polaroid, Constants.PRINT_POLAROID_LEFT, Constants.PRINT_POLAROID_TOP,
				Constants.PRINT_POLAROID_WIDTH, Constants.PRINT_POLAROID_HEIGHT, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
	}

	/** The photos that the print bar prints: the pager's current one, else the marked ones. */
	List<GalleryItem> itemsToPrint() {
		List<GalleryItem> items = new ArrayList<GalleryItem>();
		// The pager takes priority: while it shows, only its current photo prints, even with
		// multi-select on. With neither, the list is empty and nothing prints.
		if (showingScrollView())
			items.add(scrollViewFragment.getCurrentItem());
		else if (multiSelect)
			items.addAll(selectedItems);
		return items;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// As in CameraPreviewActivity: 1 the jobs are queued, -2/-3 polaroid on/off, -1 print.
			if (msg.what == 1) {
				progressBar.setVisibility(View.GONE);
				Intent printIntent = new Intent();
				printIntent.setClass(GalleryActivity.this, PrintStatus.class);
				startActivity(printIntent);
			} else if (msg.what == -2 || msg.what == -3) {
				if (showingScrollView())
					setPolaroidMode(msg.what == -2);
			} else if (msg.what == -1) {
				final List<GalleryItem> items = itemsToPrint();
				// An empty list leaves the progress bar hidden and starts no thread.
				if (items.isEmpty())
					return;
				progressBar.setVisibility(View.VISIBLE);
				// Jobs go to the first device in the service's list, and the printer type is set
				// from that device before any file is prepared.
				final P2PService.PrinterDevice device = P2PService.availableDevices.get(0);
				Constants.setPrinterType(device.deviceType);
				// Mode and copies are read here on the UI thread, so every job in this batch uses
				// the same values even if the dialog changes meanwhile.
				final boolean polaroid = printDialog.isPolaroidMode() != 0;
				final int copies = printDialog.getCopies();
				final List<String> paths = new ArrayList<String>();
				for (GalleryItem item : items) {
					// Each item's media-store id becomes a content URI and then a file path before
					// the worker starts.
					Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.id);
					paths.add(Common.getRealPathFromURI(getContentResolver(), uri));
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						for (String path : paths) {
							// A photo that fails to prepare or queue is logged and skipped, and
							// the rest of the batch still goes.
							try {
								Log.d("test", "Printing gallery photo: " + path);
								PrintService.addPrintJob(preparePrint(path, polaroid), copies, device);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// Sent once after the loop whatever failed, so the progress bar is hidden
						// and the status screen opened.
						handler.sendEmptyMessage(1);
					}
				}).start();
			}
		}
	};

	/**
	 * The print file for the photo at path, made as CameraPreviewActivity makes it: fitted to the
	 * print size, or for polaroid to the polaroid area on a white page.
	 */
	String preparePrint(String path, boolean polaroid) throws Exception {
		// Each call makes a new file in the cache directory; for polaroid, the same file first
		// holds the fitted photo and is then overwritten with the full page.
		File tempFile = File.createTempFile("print", ".jpg", getCacheDir());
		if (!polaroid) {
			Utils.preparePrint(path, tempFile.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(path), Constants.sharpenMethod);
			return tempFile.getAbsolutePath();
		}
		Utils.preparePrint(path, tempFile.getAbsolutePath(), Constants.PRINT_POLAROID_WIDTH, Constants.PRINT_POLAROID_HEIGHT, Utils.getOrientation(path), Constants.sharpenMethod);
		Bitmap image = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
		// The page's orientation follows the fitted image. A 600x400 result counts as landscape,
		// so the page is PRINT_HEIGHT wide by PRINT_WIDTH tall, and the photo is drawn at
		// (PRINT_POLAROID_TOP, PRINT_POLAROID_LEFT), with the portrait offsets swapped.
		boolean landscape = image.getWidth() > image.getHeight();
		Bitmap page = Bitmap.createBitmap(landscape ? Constants.PRINT_HEIGHT : Constants.PRINT_WIDTH,
				landscape ? Constants.PRINT_WIDTH : Constants.PRINT_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(page);
		// The page around the photo stays white.
		c.drawColor(Color.WHITE);
		c.drawBitmap(image, landscape ? Constants.PRINT_POLAROID_TOP : Constants.PRINT_POLAROID_LEFT,
				landscape ? Constants.PRINT_POLAROID_LEFT : Constants.PRINT_POLAROID_TOP, new Paint());
		FileOutputStream fos = new FileOutputStream(tempFile);
		page.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
		return tempFile.getAbsolutePath();
	}

	@Override
	public void printButtonPressedEvent() {
		// Routes the press into the handler as message -1, so printing starts from the same code
		// whichever way it is requested.
		handler.sendEmptyMessage(-1);
	}
}
