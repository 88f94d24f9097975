package com.calravio.pickit.connect;

import static com.calravio.pickit.connect.OnlineServices.redirectOf;
import static com.calravio.pickit.connect.OnlineServices.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;

import hosts.services.ServicesServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/** Connect, then Instagram, against the services stand-in (photos: cat portrait, beach landscape, sunset square). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which takes the stand-in's trust store
public class InstagramActivityTest {

	static ServicesServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = OnlineServices.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The run does the WebView's part: it follows the sign-in page and hands the redirect to the client. */
	static void handRedirect(InstagramActivity activity, String redirect) {
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// The redirect carries the sign-in result in its URL, so passing it to
		// shouldOverrideUrlLoading lets the activity's client read it as if the WebView had
		// arrived there.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	static InstagramActivity signedIn() throws Exception {
		return signedIn(Robolectric.buildActivity(InstagramActivity.class).setup());
	}

	/**
	 * The controller must already have run setup, so the sign-in page has been loaded; taking a
	 * controller lets a test keep it for recreate.
	 */
	static InstagramActivity signedIn(ActivityController<InstagramActivity> controller) throws Exception {
		InstagramActivity activity = controller.get();
		String page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://api.instagram.com/oauth/authorize/"));
		handRedirect(activity, redirectOf(page));
		waitFor(() -> grid(activity) != null && grid(activity).getCount() == 3);
		return activity;
	}

	static AdapterView<?> grid(InstagramActivity activity) {
		return (AdapterView<?>) activity.findViewById(R.id.gridview_instagram);
	}

	static int visibility(InstagramActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void signInFillsTheGridPageAfterPage() throws Exception {
		InstagramActivity activity = signedIn();
		assertEquals(View.GONE, visibility(activity, R.id.webview));
		// two pages of two: the API's order, newest media first
		assertEquals("3", ((InstagramItem) grid(activity).getItemAtPosition(0)).id);
		// Position 2 is the square sunset, the only photo 50 wide (beach 60x40, cat 30x60).
		assertEquals(50, ((InstagramItem) grid(activity).getItemAtPosition(2)).width);
	}

	@Test
	public void theScreenMadeAgainByTheSystemKeepsItsGrid() throws Exception {
		ActivityController<InstagramActivity> controller = Robolectric.buildActivity(InstagramActivity.class).setup();
		signedIn(controller);
		// recreate replaces the activity instance, so the grid has to be looked up and waited for
		// again on the new one.
		controller.recreate();
		InstagramActivity activity = controller.get();
		waitFor(() -> grid(activity) != null && grid(activity).getCount() == 3);
		assertEquals(View.GONE, visibility(activity, R.id.webview));
		// Position and id are both 2, the square photo; the apply button appearing shows the
		// restored grid still opens the pager.
		grid(activity).performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, visibility(activity, R.id.btn_titlebar_apply));
	}

	@Test
	public void tapOpensPagerAndStripAndThePrintAreaCyclesForSquarePhotosOnly() throws Exception {
		InstagramActivity activity = signedIn();
		grid(activity).performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, visibility(activity, R.id.pager_instagram_preview));
		assertEquals(View.VISIBLE, visibility(activity, R.id.instagram_scroll_images));
		assertEquals(View.VISIBLE, visibility(activity, R.id.btn_titlebar_apply));
		// For the square photo the area starts landscape, and four switch clicks walk landscape,
		// portrait, square and back to landscape, each checked before its click.
		int[] areas = { R.id.imageview_area_landscape, R.id.imageview_area_portrait, R.id.imageview_area_square,
				R.id.imageview_area_landscape };
		for (int area : areas) {
			assertEquals(View.VISIBLE, visibility(activity, area));
			activity.findViewById(R.id.imageview_instagram_switcharea).performClick();
		}
		// a portrait photo chosen in the strip hides the print area and its switch
		((AdapterView<?>) activity.findViewById(R.id.instagram_scroll_images)).performItemClick(null, 0, 0);
		assertEquals(View.INVISIBLE, visibility(activity, R.id.imageview_instagram_switcharea));
		assertEquals(View.GONE, visibility(activity, R.id.imageview_area_portrait));
		activity.onBackPressed();
		assertEquals(View.VISIBLE, visibility(activity, R.id.gridview_instagram));
	}

	@Test
	public void applyOpensThePreviewWhichPrintsThePhotoInItsPrintArea() throws Exception {
		InstagramActivity activity = signedIn();
		grid(activity).performItemClick(null, 2, 2);
		// The square photo opens in the landscape area, so one click moves it to portrait.
		activity.findViewById(R.id.imageview_instagram_switcharea).performClick(); // portrait
		activity.findViewById(R.id.btn_titlebar_apply).performClick();
		// The apply click only records the started preview intent; printFromPreview builds that
		// preview screen and prints from it.
		Bitmap printed = OnlineServices.printFromPreview(shadowOf(activity).getNextStartedActivity());
		// the square photo in the portrait print area, its colour
		assertEquals(Constants.PRINT_WIDTH, printed.getWidth());
		// Color.ORANGE is 0xffc800; the mask 0xf0f0f0 keeps the top four bits of each channel and
		// drops alpha, giving 0xf0c000 while tolerating small shifts from scaling and encoding.
		assertEquals(0xf0c000, printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2) & 0xf0f0f0);
	}

	@Test
	public void aRefusedTokenIsReportedAndSignInStartsAgain() throws Exception {
		InstagramActivity activity = Robolectric.buildActivity(InstagramActivity.class).setup().get();
		handRedirect(activity, InstagramActivity.REDIRECT_URI + "#access_token=not-issued");
		assertEquals(View.GONE, visibility(activity, R.id.webview));
		waitFor(() -> visibility(activity, R.id.instagram_error_message) == View.VISIBLE);
		assertEquals(activity.getString(R.string.instagram_connect_error),
				((android.widget.TextView) activity.findViewById(R.id.instagram_error_message)).getText().toString());
		assertEquals(View.VISIBLE, visibility(activity, R.id.webview));
		assertEquals(null, grid(activity));
	}
}
