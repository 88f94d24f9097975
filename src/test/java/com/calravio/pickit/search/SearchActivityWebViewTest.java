/*
 * Drives the search screen in Robolectric against a ServicesServer that OnlineServices starts once
 * for the whole class. search() builds the activity, types the words into the field and clicks the
 * search button. One test checks the image-search URL the WebView loads; the other sets the
 * WebView's hit test and fires its long press, then follows the image into the preview and a
 * print.
 */
package com.calravio.pickit.search;

import static com.calravio.pickit.connect.OnlineServices.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.EditText;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.connect.OnlineServices;

import hosts.services.ServicesServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The search button's screen against the services stand-in's image search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which takes the stand-in's trust store
public class SearchActivityWebViewTest {

	/**
	 * Static because JUnit's class-level hooks are static; both tests share this one server.
	 */
	static ServicesServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = OnlineServices.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static SearchActivityWebView search(String words) {
		// setup() runs the activity through create, start and resume, so its views exist before
		// the text is set.
		SearchActivityWebView activity = Robolectric.buildActivity(SearchActivityWebView.class).setup().get();
		((EditText) activity.findViewById(R.id.edittext_search)).setText(words);
		activity.findViewById(R.id.imageview_search_button).performClick();
		return activity;
	}

	@Test
	public void searchLoadsTheResultsForTheTypedWordsAndAnEmptyFieldNothing() {
		SearchActivityWebView activity = search(" sun set ");
		// " sun set " loads q=sun+set: the outer spaces are dropped and the inner one becomes a
		// plus.
		assertEquals("https://www.google.com/search?tbm=isch&q=sun+set",
				shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
		// A field of spaces loads no page, so the WebView has no last URL.
		assertNull(shadowOf((WebView) search("  ").findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void longPressOnAnImageOpensThePreviewWithThatImageWhichPrints() throws Exception {
		SearchActivityWebView activity = search("sunset");
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// the WebView's part: the results page, and the image under the finger
		Matcher img = Pattern.compile("<img src=\"([^\"]+)\"")
				.matcher(Utils.getStringFromUrl(shadowOf(webView).getLastLoadedUrl()));
		// The match is not checked: a page without an img tag makes group(1) throw
		// IllegalStateException.
		img.find();
		// SRC_IMAGE_ANCHOR_TYPE makes the hit test report a linked image whose source is that src.
		shadowOf(webView).setHitTestResult(
				ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, img.group(1)));
		// the WebView's provider hands a long press to the view's listener
		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
		// The preview need not start at once, so this polls until an activity start is recorded.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The file named by the CAMERA_CAPTURE_FILE_URI extra must equal the server's
		// holiday/sunset.png byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(server.folder, "holiday/sunset.png").toPath()),
				Files.readAllBytes(new File(intent.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI)).toPath()));
		Bitmap printed = OnlineServices.printFromPreview(intent);
		// The mask drops alpha and each channel's low four bits, so the centre pixel needs red
		// 0xF0-0xFF, green 0xC0-0xCF and blue below 0x10; 0xFFF5C809, for example, masks to
		// 0xF0C000.
		assertEquals(0xf0c000, printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2) & 0xf0f0f0);
	}
}
