package com.calravio.pickit.connect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

import java.io.FileOutputStream;

/**
 * Signs in to Instagram in a WebView (the token comes back in the redirect's fragment), then
 * hosts an InstagramGridFragment and saves the chosen image for the preview screen.
 */
public class InstagramActivity extends PickitActivity
		implements View.OnClickListener, InstagramGridFragment.IInstagramItemSelectedListener {

	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String REDIRECT_URI = "https://localhost/instagram";
	/**
	 * response_type=token has Instagram put the token in the redirect's fragment, where
	 * SignInClient looks for it. SignInClient spots the redirect only by the REDIRECT_URI prefix,
	 * so both must use the same string.
	 */
	static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/?client_id=" + CLIENT_ID
			+ "&redirect_uri=" + REDIRECT_URI + "&response_type=token";

	ButtonWithText closeButton;
	ButtonWithText applyButton;
	TextView errorMessageTextView;
	RelativeLayout progressBar = null;
	WebView webView;
	InstagramGridFragment fragment = null;
	String accessToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instagram);
		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		applyButton.setText(getString(R.string.apply));
		applyButton.setVisibility(View.GONE);
		applyButton.setOnClickListener(this);
		errorMessageTextView = (TextView)findViewById(R.id.instagram_error_message);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new SignInClient());
		// A grid that the system made again, with its token, stays; else sign in
		fragment = (InstagramGridFragment) getSupportFragmentManager().findFragmentById(R.id.layout_instagram_fragment_container);
		if (fragment == null) {
			signIn();
		} else {
			webView.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops the grid and shows Instagram's sign-in page; its redirect brings the token.
	 */
	void signIn() {
		// The old grid and its token go before the sign-in page shows, so the next showPhotos
		// leaves only one fragment in the container.
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove(fragment);
			trans.commit();
			fragment = null;
		}
		showPrintButton(false);
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(AUTH_URL);
	}

	/**
	 * Takes the access token from the redirect to REDIRECT_URI ("#access_token=...").
	 */
	class SignInClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Pages other than the redirect, such as the sign-in form itself, load in the WebView
			// as usual.
			if (!url.startsWith(REDIRECT_URI)) {
				return false;
			}
			int index = url.indexOf("#access_token=");
			if (index < 0) {
				Log.d("test", "Instagram sign-in failed: " + url);
				errorMessageTextView.setText(getString(R.string.instagram_connect_error));
				errorMessageTextView.setVisibility(View.VISIBLE);
			} else {
				accessToken = url.substring(index + "#access_token=".length());
				errorMessageTextView.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				showPhotos();
			}
			// Returning true stops the WebView from loading the redirect address, whether or not a
			// token was found.
			return true;
		}
	}

	void showPhotos() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragment = new InstagramGridFragment(accessToken, this);
		fragmentTransaction.add(R.id.layout_instagram_fragment_container, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * The print-area switch of the fragment's layout (android:onClick).
	 */
	public void switchPrintArea(View v) {
		if (fragment != null) {
			fragment.switchPrintArea(v);
		}
	}

	@Override
	public void onClick(View v) {
		// Close sends a full back press (down, then up), so onBackPressed decides whether to go
		// back to the grid or finish.
		if (v.getId() == R.id.btn_titlebar_close ) {
			// Quit this dialog
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (v.getId() == R.id.btn_titlebar_apply && fragment != null) {
			try {
				progressBar.setVisibility(View.VISIBLE);
				// Runs on the UI thread, as PicasaActivity does, since getSelectedBitmap loads the
				// image synchronously.
				Bitmap bm = fragment.getSelectedBitmap();
				// With no bitmap, no file is written and nothing opens.
				if (bm != null) {
					String filePath = Utils.getTempCollageFilePath(InstagramActivity.this);
					FileOutputStream fos = new FileOutputStream(filePath);
					// Each apply overwrites the same temp collage file, as JPEG at quality 80.
					bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.flush();
					fos.close();
					// As in PicasaActivity, square mode (2) saves the image without opening the
					// preview.
					if ( fragment.printAreaMode != 2 ) {
						Intent intent = new Intent();
						intent.setClass(InstagramActivity.this, PreviewActivity.class);
						intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filePath);
						// Mode 1 asks the preview for the portrait layout when the image is
						// square.
						intent.putExtra(Constants.PORTRAIT_IF_SQUARE, fragment.printAreaMode==1);
						startActivity(intent);
					}
				} else {
					Toast.makeText(InstagramActivity.this, "Cannot load image", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				Toast.makeText(InstagramActivity.this, "Cannot load image", Toast.LENGTH_SHORT).show();
			}
			// This runs on every path, since every exception is caught above.
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void instagramItemSelected(int position) {
	}

	@Override
	public void showPrintButton(boolean show) {
		applyButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Instagram refused the token: say so and sign in again.
	 */
	@Override
	public void accessTokenError() {
		// signIn leaves this message showing over the sign-in page; only a redirect with a token
		// hides it.
		errorMessageTextView.setText(getString(R.string.instagram_connect_error));
		errorMessageTextView.setVisibility(View.VISIBLE);
		signIn();
	}

	@Override
	public void onBackPressed() {
		// Back returns from a photo to the grid, else closes the screen.
		if (fragment != null && !fragment.showingAlbum) {
			fragment.showGrid();
		} else {
			finish();
		}
	}
}
