/*
 * Shows a captured photo, given as a URI extra, with a print-area overlay, and turns it into a
 * print job when the print button is pressed. onResume starts loadBitmap on a worker thread, which
 * decodes the image and posts message 0. The handler then sizes the views to the image, shows it
 * and hides the progress. The print button posts -1: a worker writes a print-sized JPEG to the
 * cache directory and queues it on the first available device, then posts 1, which opens the print
 * status screen. Messages -3 and -2 switch between the plain and polaroid layouts. The handler is
 * also given to the PrintDialog.
 */
package com.calravio.pickit.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraPreviewActivity extends PickitActivity implements View.OnClickListener {
    Camera camera;
    CameraSurface preview;
    Button buttonClick;
    FrameLayout layout_2;
    RelativeLayout progressBar = null;
    /**
     * Written by the loader thread and read on the UI thread only after message 0 arrives.
     */
    Bitmap originalBitmap;
    ImageView imageView;
    ImageView imageViewPolaroid;
    ImageView printAreaLandscape;
    ImageView printAreaPortrait;

    PrintDialog printDialog;
    /**
     * Source image; replaced by a temp copy of a bundled asset when it is null at load time.
     */
    Uri originalUri;
    ButtonWithText editButton;

    RelativeLayout nonPolaroid;
    RelativeLayout polaroid;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);
        findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
        findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
        editButton = (ButtonWithText)findViewById(R.id.btn_titlebar_edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
        printAreaPortrait = (ImageView)findViewById(R.id.imageview_printarea_portrait);
        printAreaLandscape = (ImageView)findViewById(R.id.imageview_printarea_landscape);


        imageView = (ImageView) findViewById(R.id.imageview_camera_preview);
        imageViewPolaroid = (ImageView) findViewById(R.id.imageview_camera_preview_polaroid);
        nonPolaroid = (RelativeLayout) findViewById(R.id.layout_camera_nonpolaroid);
        polaroid = (RelativeLayout) findViewById(R.id.layout_camera_polaroid);

        // Starts in the plain layout; message -2 switches to polaroid.
        polaroid.setVisibility(View.GONE);
        printDialog = new PrintDialog(this, handler, true, true);

        // If reading the extra or its orientation throws, the activity is finished.
        try {
            originalUri = Uri.parse(getIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
            Log.d("test", "Orientation: "+ Utils.getOrientation(originalUri.getPath()));
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onPause() {
        printDialog.onPause();
        // The view lets go of the bitmap while paused; onResume loads it again.
        imageView.setImageDrawable(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays visible until message 0 finds a decoded bitmap.
        progressBar.setVisibility(View.VISIBLE);
        loadBitmap();
        printDialog.onResume();
    }

    /**
     * Decodes on a new thread on every resume and always finishes by posting message 0.
     */
    void loadBitmap() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no URI, the bundled test image is copied to the temp preview path, and
                    // that file becomes the source.
                    if (originalUri == null) {
                        InputStream is = getAssets().open("testimage.jpg");
                        String resultFile = Utils.getTempPreviewFilePath(CameraPreviewActivity.this);
                        OutputStream os = new FileOutputStream(resultFile);
                        Utils.copyFile(is, os);
                        os.close();
                        is.close();
                        originalUri = Uri.fromFile(new File(resultFile));
                    }
                    if (originalUri.toString().endsWith(Constants.PREVIEW_FILE_NAME)) {
                        originalBitmap = Utils.getSharedBitmap(CameraPreviewActivity.this, originalUri);
                    } else {
                        originalBitmap = Utils.getSharedBitmap(CameraPreviewActivity.this, originalUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even after a failure; the handler then sees a null bitmap and leaves the
                // progress showing.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                progressBar.setVisibility(View.GONE);
                Intent printIntent = new Intent();
                printIntent.setClass(CameraPreviewActivity.this, PrintStatus.class);
                startActivity(printIntent);
            }
            if (msg.what == 0) {
                try {
                    if (imageView != null && originalBitmap != null) {
                        // Resizes the views to the image's proportions before the bitmap is set.
                        Utils.resizeViewAccodingToImage(CameraPreviewActivity.this, polaroid, originalUri);
                        Utils.resizeViewAccodingToImage(CameraPreviewActivity.this, imageView, originalUri);
                        imageView.setImageBitmap(originalBitmap);
                        imageViewPolaroid.setImageBitmap(originalBitmap);
                        imageView.invalidate();
                        imageViewPolaroid.invalidate();

                        Utils.resizeViewAccodingToImage(CameraPreviewActivity.this, printAreaLandscape, originalUri);
                        Utils.resizeViewAccodingToImage(CameraPreviewActivity.this, printAreaPortrait, originalUri);

                        // Orientation values below 5 get the landscape overlay, 5 and above the
                        // portrait one.
                        if (Utils.getOrientation(originalUri.getPath()) < 5) {
                            printAreaLandscape.setVisibility(View.VISIBLE);
                        } else {
                            printAreaPortrait.setVisibility(View.VISIBLE);
                        }
                        Utils.showLowResolutionWarningIfApplicable(CameraPreviewActivity.this, originalUri);
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (msg.what == -3) {
                nonPolaroid.setVisibility(View.VISIBLE);
                polaroid.setVisibility(View.GONE);
            } else if (msg.what == -2) {
                nonPolaroid.setVisibility(View.GONE);
                polaroid.setVisibility(View.VISIBLE);
            } else if (msg.what == -1) {
                progressBar.setVisibility(View.VISIBLE);
                //get the first device only
                final P2PService.PrinterDevice device = P2PService.availableDevices.get(0);
                // The printer type is set before preparing the file, from the device that will
                // receive the job.
                Constants.setPrinterType(device.deviceType);

                // Image preparation runs off the UI thread; only message 1 or the progress hide
                // returns to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File outputDir = CameraPreviewActivity.this.getCacheDir();
                            File tempFile = File.createTempFile("print", ".jpg", outputDir);
                            String path = originalUri.getPath();
                            Log.d("test", "Loading file: "+path);

                            // In polaroid mode the photo is prepared at polaroid size, then pasted
                            // onto a white canvas of full print size at the polaroid offset.
                            if (printDialog.isPolaroidMode() != 0) {
                                Utils.preparePrint(path, tempFile.getAbsolutePath(), Constants.PRINT_POLAROID_WIDTH, Constants.PRINT_POLAROID_HEIGHT, Utils.getOrientation(path), Constants.sharpenMethod);
                                Bitmap image = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                                int width = Constants.PRINT_WIDTH;
                                int height = Constants.PRINT_HEIGHT;
                                int left = Constants.PRINT_POLAROID_LEFT;
                                int top = Constants.PRINT_POLAROID_TOP;
                                // A wider-than-tall result swaps both the canvas size and the
                                // offset. E.g. with print size W×H and offset (L, T), an image
                                // 1200 wide and 800 high gets an H×W canvas drawn at (T, L).
                                if (image.getWidth() > image.getHeight()) {
                                    int temp = width;
                                    width = height;
                                    height = temp;

                                    temp = left;
                                    left = top;
                                    top = temp;
                                }

                                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(bmp);
                                c.drawColor(Color.WHITE);
                                c.drawBitmap(image, left, top, new Paint());
                                // Overwrites the temp file with the framed image at JPEG quality
                                // 90.
                                FileOutputStream fos = new FileOutputStream(tempFile);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                            } else {
                                // In plain mode the prepared file is queued directly at full print
                                // size.
                                Utils.preparePrint(path, tempFile.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(path), Constants.sharpenMethod);
                            }
                            // Queued with the copy count chosen in the print dialog.
                            PrintService.addPrintJob(tempFile.getAbsolutePath(), printDialog.getCopies(), device);
                        } catch (Exception ex) {
                            // Nothing was queued, so the progress is hidden and the print status
                            // screen is not opened.
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            return;
                        }
                        // Reached only after the job was queued.
                        handler.sendEmptyMessage(1);
                    }
                }).start();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_titlebar_close) {
            finish();
        } else if (v == editButton) {
            Intent previewIntent = new Intent();
            previewIntent.setClass(this, PreviewActivity.class);
            // The editor receives the plain file path, not the URI string.
            previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, originalUri.getPath());
            startActivity(previewIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }


    /**
     * Print requests go through the handler so they run on the UI thread.
     */
    @Override
    public void printButtonPressedEvent() {
        handler.sendEmptyMessage(-1);
    }
}
