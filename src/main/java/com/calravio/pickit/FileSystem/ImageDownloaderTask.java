/*
 * Loads a printer file's thumbnail off the UI thread and shows it in an ImageView, or a
 * placeholder drawable when no bitmap results. doInBackground hands the file to downloadBitmap,
 * which first looks in the gallery's static thumbStore, keyed by directory plus filename. On a
 * miss it asks the gallery's PrintController for the file and blocks on the gallery's static latch
 * until that latch is counted down elsewhere, then caches and decodes the received bytes. The
 * gallery's stopOthers flag is checked before the request and after the wait, so pending loads can
 * be abandoned.
 */
package com.calravio.pickit.FileSystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.PrintController;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

class ImageDownloaderTask extends AsyncTask<PrintController.CalravioFile, Void, Bitmap> {
    /**
     * Held weakly so a queued task does not keep the view from being collected; onPostExecute
     * simply skips the update if the view is gone.
     */
    private final WeakReference<ImageView> imageViewReference;
    FileSystemGallery context;

    public ImageDownloaderTask(FileSystemGallery context, ImageView imageView) {
        this.context = context;
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    // Actual download method, run in the task thread
    protected Bitmap doInBackground(PrintController.CalravioFile... params) {
        // params comes from the execute() call: params[0] is the file to load.
        return downloadBitmap(params[0]);
    }

    @Override
    // Once the image is downloaded, associates it to the imageView
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task shows the placeholder rather than a late bitmap.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.image_item);
                    imageView.setImageDrawable(placeholder);
                }
            }
        }
    }

    // Takes the thumbnail from the cache, or requests it from the printer and waits for it
    private Bitmap downloadBitmap(PrintController.CalravioFile loader) {
        Bitmap bitmap = null;
        if (context.stopOthers) {
            return  bitmap;
        }
        try {
            if (loader.bitmap == null) {
                Log.d("test", "Downloading: "+loader);

                try {
                    // Cache key, e.g. currentDirectory "/DCIM" and filename "a.jpg" give
                    // "/DCIM/a.jpg".
                    String tempName = "" + context.currentDirectory + "/" + loader.filename;
                    if (FileSystemGallery.thumbStore.containsKey(tempName)) {
                        byte[] data = FileSystemGallery.thumbStore.get(tempName);
                        loader.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else {
                        // A fresh one-count latch is set before the request is sent; await blocks
                        // this worker thread until the latch is counted down elsewhere.
                        FileSystemGallery.latch = new CountDownLatch(1);
                        if (context.stopOthers) {
                            return bitmap;
                        }
                        context.pc.fileSystemGet(context.currentDirectory, loader, true);
                        FileSystemGallery.latch.await();
                        // Returns null without caching if a stop was requested while waiting.
                        if (context.stopOthers) {
                            return bitmap;
                        }
                        FileSystemGallery.latch = null;
                        // The raw bytes are cached so later loads of the same key skip the
                        // printer.
                        FileSystemGallery.thumbStore.put(tempName, context.pc.usbFileData);

                        loader.bitmap = BitmapFactory.decodeByteArray(context.pc.usbFileData, 0, context.pc.usbFileData.length);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Reports the failure to the gallery with message 2; the bitmap stays null, so
                    // the placeholder is shown.
                    context.handler.sendEmptyMessage(2);
                }
            }
            // Also covers a file that already carries a decoded bitmap, which is returned without
            // touching the cache.
            bitmap = loader.bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }
}
