/*
 * Loads a photo file off the main thread, shows it with the print-area frame that fits its shape,
 * and queues it for printing. onResume starts a thread that decodes the bitmap and posts message
 * 0, and the handler then shows the image and picks the portrait or landscape frame through
 * isPortrait. The print bar posts -1 when Print is pressed, and the handler then scales the photo
 * into a cache file on another thread, queues it with PrintService for the first printer found,
 * and posts 1 to open PrintStatus. The bitmap field is written by the loader thread and read on
 * the main thread after message 0.
 */
package com.calravio.pickit.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.IOException;

/**
 * Shows the photo at the path in CAMERA_CAPTURE_FILE_URI with the area that prints (portrait for a
 * square photo when PORTRAIT_IF_SQUARE is set) and prints it through the print bar.
 */
public class PreviewActivity extends PickitActivity implements View.OnClickListener {
	String path;
	boolean portraitIfSquare;
	Bitmap bitmap;
	ImageView imageView;
	ImageView printAreaLandscape;
	ImageView printAreaPortrait;
	View progressBar;
	PrintDialog printDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
		imageView = (ImageView) findViewById(R.id.imageview_preview);
		printAreaLandscape = (ImageView) findViewById(R.id.imageview_area_landscape);
		printAreaPortrait = (ImageView) findViewById(R.id.imageview_area_portrait);
		progressBar = findViewById(R.id.progress_preview);
		// The print bar reports to the same handler as the photo loader; true shows the copies
		// controls, false hides the polaroid switch, and the handler has no case for the switch's
		// -2 and -3.
		printDialog = new PrintDialog(this, handler, true, false);

		path = getIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
		portraitIfSquare = getIntent().getBooleanExtra(Constants.PORTRAIT_IF_SQUARE, false);
		if (path == null) finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers for printer list changes so the print button's enabled state follows the
		// printers found; onPause unregisters.
		printDialog.onResume();
		progressBar.setVisibility(View.VISIBLE);
		// The photo is decoded again on each resume because onPause takes it off the view; the
		// result reaches the UI through message 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					bitmap = Utils.getSharedBitmap(PreviewActivity.this, Uri.fromFile(new File(path)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Sent even when loading failed; with bitmap null no branch of the handler runs
				// and the progress bar stays visible.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onPause() {
		printDialog.onPause();
		imageView.setImageDrawable(null);
		super.onPause();
	}

	/** True when the portrait print area is used: a portrait photo, or a square one if asked. */
	boolean isPortrait() {
		int[] size;
		try {
			size = Utils.getUprightSize(this, Uri.fromFile(new File(path)));
		} catch (IOException ex) {
			// If the size can't be read, the photo is handled like a square one.
			return portraitIfSquare;
		}
		// Index 1 larger than index 0 means portrait: {800,1200} gives true, {1200,800} false, and
		// {1000,1000} the portraitIfSquare flag.
		if (size[0] == size[1]) return portraitIfSquare;
		return size[1] > size[0];
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0 the photo is loaded, 1 the print job is queued, -1 print
			if (msg.what == 0 && bitmap != null) {
				imageView.setImageBitmap(bitmap);
				boolean portrait = isPortrait();
				printAreaPortrait.setVisibility(portrait ? View.VISIBLE : View.GONE);
				printAreaLandscape.setVisibility(portrait ? View.GONE : View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == 1) {
				progressBar.setVisibility(View.GONE);
				startActivity(new Intent(PreviewActivity.this, PrintStatus.class));
			} else if (msg.what == -1) {
				progressBar.setVisibility(View.VISIBLE);
				// The first printer in the shared list is used; PrintDialog sends -1 only while
				// that list has a printer, and the printer type is set globally before the file is
				// prepared.
				final P2PService.PrinterDevice device = P2PService.availableDevices.get(0);
				Constants.setPrinterType(device.deviceType);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The scaled copy goes to a new file in the cache directory, and that
							// file's path is what gets queued.
							File tempFile = File.createTempFile("print", ".jpg", getCacheDir());
							// preparePrint turns the page to the photo's shape; a square photo keeps the page asked
							int width = Constants.PRINT_WIDTH;
							int height = Constants.PRINT_HEIGHT;
							// For a landscape photo the two print dimensions swap, so width gets
							// PRINT_HEIGHT and height PRINT_WIDTH.
							if (!isPortrait()) {
								width = Constants.PRINT_HEIGHT;
								height = Constants.PRINT_WIDTH;
							}
							Utils.preparePrint(path, tempFile.getAbsolutePath(), width, height, Utils.getOrientation(path), Constants.sharpenMethod);
							// The copies count is read from the print bar at the moment the job is
							// queued.
							PrintService.addPrintJob(tempFile.getAbsolutePath(), printDialog.getCopies(), device);
						} catch (Exception ex) {
							// Nothing was queued, so the progress is hidden and the print status screen is not opened.
							ex.printStackTrace();
							// Views may only be changed on the UI thread, so hiding the progress
							// is posted there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
								}
							});
							return;
						}
						// Message 1 hides the progress and opens the print status screen.
						handler.sendEmptyMessage(1);
					}
				}).start();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) finish();
	}
}
