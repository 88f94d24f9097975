// Stands in for com.loopj.android.image.WebImage (loopj's android-smart-image-view, not on Maven
// Central): downloads the image at a URL and decodes it. Only what the app calls.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImage {
	private final String url;

	public WebImage(String url) {
		this.url = url;
	}

	/**
	 * Returns the decoded image, or null when it cannot be fetched or decoded.
	 */
	public Bitmap getBitmap(Context context) {
		HttpURLConnection connection = null;
		try {
			// No cache here, unlike loopj's WebImage, which caches fetched bitmaps.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			InputStream is = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
