package com.calravio.pickit.connect;

import static com.calravio.pickit.connect.OnlineServices.redirectOf;
import static com.calravio.pickit.connect.OnlineServices.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;

import hosts.services.ServicesServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Connect, then Google Photos (PicasaActivity) and Facebook, against the services stand-in: an
 * album "holiday" (beach landscape, sunset square) and a portrait cat photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which takes the stand-in's trust store
@Config(shadows = PicasaFacebookTest.ShadowAccountChooser.class)
public class PicasaFacebookTest {

	/**
	 * The phone's account chooser, which Robolectric's AccountManager lacks: with one account of
	 * the type, that account's token as getAuthToken gives it.
	 */
	@Implements(AccountManager.class)
	public static class ShadowAccountChooser extends ShadowAccountManager {
		/**
		 * Takes the first account of the requested type with no chooser screen; with no such
		 * account the [0] index throws, so googleAccount must run before the screen is built.
		 */
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
				String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
				AccountManagerCallback<Bundle> callback, Handler handler) {
			return getAuthToken(getAccountsByType(accountType)[0], authTokenType, getAuthTokenOptions, activity,
					callback, handler);
		}
	}

	/**
	 * The auth token type under which googleAccount stores each token.
	 */
	static final String TOKEN_TYPE = "oauth2:http://picasaweb.google.com/data/";
	static ServicesServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = OnlineServices.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The phone's Google account, with the given token or (null) one that Google's auth gives. */
	static Account googleAccount(String token) throws Exception {
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		// Calling googleAccount again adds the same account and sets its token anew, which the
		// refused-token test uses to swap a bad token for a good one.
		Account account = new Account("user@example.com", "com.google");
		shadowOf(manager).addAccount(account);
		if (token == null) {
			// A null token means fetching an issued one: the access_token field of the JSON reply
			// from the token URL.
			token = new JSONObject(Utils.getStringFromUrl("https://accounts.google.com/o/oauth2/token"))
					.getString("access_token");
		}
		manager.setAuthToken(account, TOKEN_TYPE, token);
		return account;
	}

	static AdapterView<?> grid(Activity activity) {
		return (AdapterView<?>) activity.findViewById(R.id.gridview_instagram);
	}

	static void waitForGrid(Activity activity, int count) throws InterruptedException {
		// Waiting for the progress view to be gone as well as for the count makes sure loading has
		// ended, not merely that the adapter reached the size.
		waitFor(() -> grid(activity) != null && grid(activity).getCount() == count
				&& activity.findViewById(R.id.progress_preview).getVisibility() == View.GONE);
	}

	@Test
	public void albumsThenAnAlbumsPhotosThenThePagerAndApplyOpensThePreviewWhichPrints() throws Exception {
		googleAccount(null);
		PicasaActivity activity = Robolectric.buildActivity(PicasaActivity.class).setup().get();
		// One cell at the top level, the album, whose id is its name; the cat photo outside it is
		// not listed here.
		waitForGrid(activity, 1);
		assertEquals("holiday", ((InstagramItem) grid(activity).getItemAtPosition(0)).id);
		grid(activity).performItemClick(null, 0, 0);
		waitForGrid(activity, 2);
		// Position 1 is the 50-high sunset, the album's square photo.
		assertEquals(50, ((InstagramItem) grid(activity).getItemAtPosition(1)).height);
		grid(activity).performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager_instagram_preview).getVisibility());
		activity.findViewById(R.id.imageview_instagram_switcharea).performClick(); // portrait
		// a photo that can't be loaded: said so, and the screen is free again
		InstagramItem photo = (InstagramItem) grid(activity).getItemAtPosition(1);
		String url = photo.url;
		photo.url = url + "-gone";
		activity.findViewById(R.id.btn_titlebar_apply).performClick();
		assertEquals("Cannot load image", ShadowToast.getTextOfLatestToast());
		// After the failed load the progress bar has to be hidden again.
		assertEquals(View.GONE, activity.progressBar.getVisibility());
		photo.url = url;
		activity.findViewById(R.id.btn_titlebar_apply).performClick();
		Bitmap printed = OnlineServices.printFromPreview(shadowOf(activity).getNextStartedActivity());
		// the square photo in the portrait print area, its colour
		assertEquals(Constants.PRINT_WIDTH, printed.getWidth());
		// Orange 0xffc800 under the mask 0xf0f0f0 gives 0xf0c000; the mask drops alpha and the low
		// bits of each channel, tolerating small colour shifts.
		assertEquals(0xf0c000, printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2) & 0xf0f0f0);
	}

	@Test
	public void backWalksPhotoAlbumAlbumsThenCloses() throws Exception {
		googleAccount(null);
		PicasaActivity activity = Robolectric.buildActivity(PicasaActivity.class).setup().get();
		waitForGrid(activity, 1);
		grid(activity).performItemClick(null, 0, 0);
		waitForGrid(activity, 2);
		// Opens the pager at the first photo; the three backs then walk from pager to photos,
		// photos to albums, and albums to closing.
		grid(activity).performItemClick(null, 0, 0);
		activity.onBackPressed();
		assertEquals(View.VISIBLE, grid(activity).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_titlebar_apply).getVisibility());
		activity.onBackPressed();
		waitForGrid(activity, 1);
		// The second back reloads the album list and keeps the screen open; only the third
		// finishes it.
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRefusedTokenShowsTheLoginButtonWhichTriesAgain() throws Exception {
		googleAccount("not-issued");
		PicasaActivity activity = Robolectric.buildActivity(PicasaActivity.class).setup().get();
		View login = activity.findViewById(R.id.login_button);
		waitFor(() -> login.getVisibility() == View.VISIBLE);
		// Stores an issued token over the refused one before the retry, so the login click can
		// load the albums.
		googleAccount(null);
		login.performClick();
		waitForGrid(activity, 1);
		assertEquals(View.INVISIBLE, login.getVisibility());
	}

	static void facebookSignIn(FacebookAlbumActivity activity, boolean issued) throws Exception {
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		String page = shadowOf(webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://www.facebook.com/dialog/oauth"));
		String redirect = issued ? redirectOf(page) : FacebookAlbumActivity.REDIRECT_URI + "#access_token=x&expires_in=1";
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	@Test
	public void facebookSignInShowsThePhotosAndAPickOpensThePreviewWhichPrints() throws Exception {
		FacebookAlbumActivity activity = Robolectric.buildActivity(FacebookAlbumActivity.class).setup().get();
		facebookSignIn(activity, true);
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.gridview_facebook);
		waitFor(() -> grid.getCount() == 3 && activity.findViewById(R.id.progress_preview).getVisibility() == View.GONE);
		grid.performItemClick(null, 2, 2);
		// The pick first downloads the photo, so the preview intent appears only after background
		// work.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		File photo = new File(intent.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
		// Equal file lengths show the photo was saved as served and that position 2 is sunset.png.
		assertEquals(new File(server.folder, "holiday/sunset.png").length(), photo.length());
		Bitmap printed = OnlineServices.printFromPreview(intent);
		assertEquals(0xf0c000, printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2) & 0xf0f0f0);
	}

	@Test
	public void facebookRefusingTheTokenShowsTheConnectError() throws Exception {
		FacebookAlbumActivity activity = Robolectric.buildActivity(FacebookAlbumActivity.class).setup().get();
		facebookSignIn(activity, false);
		TextView error = (TextView) activity.findViewById(R.id.facebook_error_message);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.facebook_connect_error), error.getText().toString());
	}
}
