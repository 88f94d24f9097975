package com.calravio.pickit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.calravio.pickit.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

	/**
	 * Unpacks assets/name.zip into cacheDir/name, replacing files already there.
	 */
	public static void unpackZipToCache(Context context, String name) {
		unpackZipToCache(context, name, true);
	}

	/**
	 * Unpacks assets/name.zip into cacheDir/name. With overwrite false, files already unpacked are
	 * kept. A missing asset is skipped.
	 */
	public static void unpackZipToCache(Context context, String name, boolean overwrite) {
		InputStream is;
		try {
			is = context.getAssets().open(name + ".zip");
		} catch (IOException ex) {
			Log.d("test", "No asset to unpack: " + name);
			// Nothing is written for a missing asset.
			return;
		}
		try {
			unpackZip(is, new File(context.getCacheDir(), name), overwrite);
		} catch (Exception ex) {
			// A failed unpack is only logged, and files written before the failure stay.
			ex.printStackTrace();
		}
	}

	/**
	 * Unpacks the zip read from is into target. With overwrite false, files already there are kept.
	 */
	public static void unpackZip(InputStream is, File target, boolean overwrite) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			File file = new File(target, entry.getName());
			if (entry.isDirectory()) {
				// Entries are used relative to target.
				file.mkdirs();
			} else if (overwrite || !file.exists()) {
				// A file entry may come without or before its folder entry, so its parent is made
				// here.
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				copyFile(zis, os);
				// Only the entry's stream is closed. The zip stream stays open for the next entry.
				os.close();
			}
			zis.closeEntry();
		}
		zis.close();
	}

	/**
	 * Saves what the URL serves into the file at filePath.
	 */
	public static void downloadToFile(String url, String filePath) throws IOException {
		InputStream in = new URL(url).openStream();
		FileOutputStream fos = new FileOutputStream(filePath);
		copyFile(in, fos);
		fos.close();
		in.close();
	}

	/**
	 * Tells that the printer's Wi-Fi Direct connection could not be made and how to join it.
	 */
	public static void showLollipopAlert(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.lollipop_problem))
				.setPositiveButton(activity.getString(R.string.ok), null)
				.show();
	}

	/**
	 * EXIF orientation of the image file (ExifInterface.ORIENTATION_*); normal when unknown.
	 */
	public static int getOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception ex) {
			// An unreadable file counts as upright.
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	public static String getTempPreviewFilePath(Context context) {
		return new File(context.getCacheDir(), Constants.PREVIEW_FILE_NAME).getAbsolutePath();
	}

	public static String getTempCollageFilePath(Context context) {
		return new File(context.getCacheDir(), "collage.jpg").getAbsolutePath();
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Matrix that turns an image stored with the given EXIF orientation upright.
	 */
	static Matrix getOrientationMatrix(int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			// EXIF values 5 to 8 (transpose, 90, transverse, 270) all swap width and height.
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			default: break;
		}
		return matrix;
	}

	static int getUriOrientation(Uri uri) {
		// EXIF is read only from bare paths and file URIs. Content URIs count as upright.
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return getOrientation(uri.getPath());
		}
		return ExifInterface.ORIENTATION_NORMAL;
	}

	static InputStream openUri(Context context, Uri uri) throws IOException {
		if (uri.getScheme() == null) {
			// A URI without a scheme is taken as a plain file path.
			return new java.io.FileInputStream(uri.getPath());
		}
		return context.getContentResolver().openInputStream(uri);
	}

	/**
	 * Width and height of the image at uri as it is shown, that is after its EXIF rotation.
	 */
	public static int[] getUprightSize(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = openUri(context, uri);
		BitmapFactory.decodeStream(is, null, options);
		is.close();
		// Orientations 5 to 8 swap the sides: 4000x3000 stored with 6 shows as {3000, 4000}.
		if (getUriOrientation(uri) >= ExifInterface.ORIENTATION_TRANSPOSE) {
			return new int[] {options.outHeight, options.outWidth};
		}
		return new int[] {options.outWidth, options.outHeight};
	}

	/**
	 * Decodes the image at uri for showing on screen: sampled down to about the screen size and
	 * turned upright.
	 */
	public static Bitmap getSharedBitmap(Context context, Uri uri) throws IOException {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
		int[] size = getUprightSize(context, uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// A power of two, doubled while the halved long side still reaches maxSide. A 4000 px side
		// on a 1920 px screen gives 2 and decodes at 2000.
		while (Math.max(size[0], size[1]) / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		InputStream is = openUri(context, uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = getOrientationMatrix(getUriOrientation(uri));
		// No copy is made when there is nothing to turn.
		if (matrix.isIdentity()) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Gives the view the image's aspect ratio, as large as fits in its parent (or the screen while
	 * the parent has not been measured).
	 */
	public static void resizeViewAccodingToImage(Context context, View view, Uri uri) throws IOException {
		int[] size = getUprightSize(context, uri);
		// An image that cannot be decoded gives sizes of 0 or less, and the view is left as it is.
		if (size[0] <= 0 || size[1] <= 0) {
			return;
		}
		int maxWidth = 0, maxHeight = 0;
		if (view.getParent() instanceof View) {
			maxWidth = ((View) view.getParent()).getWidth();
			maxHeight = ((View) view.getParent()).getHeight();
		}
		if (maxWidth <= 0 || maxHeight <= 0) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			maxWidth = dm.widthPixels;
			maxHeight = dm.heightPixels;
		}
		// Fit inside: a parent of 1080x1500 and an image of 3000x4000 give min(0.36, 0.375) =
		// 0.36, so 1080x1440.
		float scale = Math.min((float) maxWidth / size[0], (float) maxHeight / size[1]);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			return;
		}
		lp.width = (int) (size[0] * scale);
		lp.height = (int) (size[1] * scale);
		view.setLayoutParams(lp);
	}

	/**
	 * Warns when the image has fewer than half the print's pixels on either side.
	 */
	public static void showLowResolutionWarningIfApplicable(Context context, Uri uri) throws IOException {
		int[] size = getUprightSize(context, uri);
		int shortSide = Math.min(size[0], size[1]);
		int longSide = Math.max(size[0], size[1]);
		// The short side is tested against 640 and the long side against 960. 300x500 warns (600 <
		// 640); 320x480 passes.
		if (shortSide * 2 < Math.min(Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT)
				|| longSide * 2 < Math.max(Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT)) {
			Log.d("test", "Low resolution: " + size[0] + "x" + size[1]);
			// A dialog needs an Activity context. Otherwise the warning is only logged.
			if (context instanceof Activity) {
				new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.resolution_low))
						.setMessage(context.getString(R.string.print_resolution_warning1))
						.setPositiveButton(context.getString(R.string.ok), null)
						.show();
			}
		}
	}

	/**
	 * Makes the print file: the image at src turned upright by its EXIF orientation, scaled to
	 * cover width x height (turned to the image's shape; a square image keeps the size asked) and cropped to it from the centre,
	 * saved to dst as JPEG.
	 */
	public static void preparePrint(String src, String dst, int width, int height, int orientation, int sharpenMethod) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds only. outWidth and outHeight from this pass drive the sample size below.
		BitmapFactory.decodeFile(src, options);
		int targetLong = Math.max(width, height);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// The short side is kept at least targetLong, so the image still covers after any
		// rotation. For 3000x4000 and 640x960: 1500 ≥ 960 gives 2, 750 stops, so it decodes at
		// 1500x2000.
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= targetLong) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + src);
		}
		Matrix matrix = getOrientationMatrix(orientation);
		if (!matrix.isIdentity()) {
			// Turned before the shape test below, which must see the upright image.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		int w = width, h = height;
		// A landscape 2000x1500 with 640x960 makes a 960x640 print. A square keeps 640x960.
		if (bitmap.getWidth() != bitmap.getHeight() && (bitmap.getWidth() > bitmap.getHeight()) != (w > h)) {
			w = height;
			h = width;
		}
		// The larger scale covers the page and crops the overflow equally. 1500x2000 into 640x960
		// scales by 0.48 to 720x960, cutting 40 px each side.
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		Bitmap print = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(print);
		canvas.drawColor(Color.WHITE);
		Matrix fit = new Matrix();
		fit.setScale(scale, scale);
		fit.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
		canvas.drawBitmap(bitmap, fit, new Paint(Paint.FILTER_BITMAP_FLAG));

		if (sharpenMethod != 0) {
			print = sharpen(print);
		}

		FileOutputStream fos = new FileOutputStream(dst);
		// JPEG at quality 90.
		print.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
	}

	/**
	 * 3x3 sharpening: each pixel is 5 times itself less its four neighbours.
	 */
	static Bitmap sharpen(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		bitmap.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = in[y * w + x];
				// Edge pixels lack neighbours and are copied unchanged.
				if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
					out[y * w + x] = c;
					continue;
				}
				int[] n = {in[y * w + x - 1], in[y * w + x + 1], in[(y - 1) * w + x], in[(y + 1) * w + x]};
				// Output is always opaque.
				int rgb = 0xff000000;
				// Shifts 0, 8 and 16 are the blue, green and red bytes of the ARGB int.
				for (int shift = 0; shift <= 16; shift += 8) {
					// A flat area stays flat: 5 * 100 - 4 * 100 = 100. Results are clamped to
					// 0..255.
					int v = 5 * ((c >> shift) & 0xff);
					for (int p : n) {
						v -= (p >> shift) & 0xff;
					}
					rgb |= Math.max(0, Math.min(255, v)) << shift;
				}
				out[y * w + x] = rgb;
			}
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(out, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * HTTP GET of url; returns the body (the error body for an error status), or null when there
	 * is none.
	 */
	public static String getStringFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Statuses of 400 and up read the error stream, which can be null.
			InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copyFile(is, bos);
			is.close();
			return bos.toString("UTF-8");
		} finally {
			// Disconnected even when reading throws.
			connection.disconnect();
		}
	}

	public static void deleteDirectoryRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles gives null for an unreadable folder. Its children are then skipped and its
			// own delete does nothing.
			if (children != null) {
				for (File child : children) {
					deleteDirectoryRecursive(child);
				}
			}
		}
		// Children go first because only an empty folder can be deleted. Failures are ignored.
		file.delete();
	}
}
