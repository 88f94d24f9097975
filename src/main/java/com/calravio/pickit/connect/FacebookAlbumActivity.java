/*
 * Loads Facebook's OAuth dialog in a WebView and intercepts the redirect to REDIRECT_URI to cut
 * the access token from it. The token starts a chain of GetPhotosTask runs: each one fetches a
 * single Graph API page, appends its photos to the items list shared with the grid adapter, and
 * starts the next page from paging.next until that is empty. Tapping a cell downloads the photo's
 * full-size source and opens PreviewActivity with the downloaded file's path.
 */
package com.calravio.pickit.connect;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs in to Facebook in a WebView (the token comes back in the redirect's fragment), lists the
 * user's photos from the Graph API page after page, and opens the preview with a picked photo.
 */
public class FacebookAlbumActivity extends PickitActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String APP_ID = "YOUR_APP_ID";
	public static final String REDIRECT_URI = "https://www.facebook.com/connect/login_success.html";
	/**
	 * With response_type=token the dialog returns the token in the redirect URL itself, and
	 * scope=user_photos asks for access to the user's photos.
	 */
	static final String AUTH_URL = "https://www.facebook.com/dialog/oauth?client_id=" + APP_ID
			+ "&redirect_uri=" + REDIRECT_URI + "&response_type=token&scope=user_photos";
	/**
	 * The fields list names the keys GetPhotosTask reads; the token is appended when the request
	 * is made.
	 */
	static final String PHOTOS_URL = "https://graph.facebook.com/me/photos?type=uploaded"
			+ "&fields=id,name,picture,source,width,height&access_token=";

	ButtonWithText closeButton;
	TextView errorMessageTextView;
	RelativeLayout progressBar = null;
	WebView webView;
	GridView gridView;
	InstagramItemAdapter gridAdapter;
	/**
	 * Grows page by page, and onItemClick indexes it by grid position, so it must stay in the
	 * adapter's order.
	 */
	ArrayList<InstagramItem> items = new ArrayList<InstagramItem>();
	String accessToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_album);
		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
		errorMessageTextView = (TextView)findViewById(R.id.facebook_error_message);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		gridView = (GridView) findViewById(R.id.gridview_facebook);
		gridAdapter = new InstagramItemAdapter(this, items, R.layout.item_search_result);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new SignInClient());
		webView.loadUrl(AUTH_URL);
	}

	/**
	 * Takes the access token from the redirect to REDIRECT_URI ("#access_token=...&expires_in=").
	 */
	class SignInClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith(REDIRECT_URI)) {
				// Any page other than the redirect, such as the login form, loads normally in the
				// WebView.
				return false;
			}
			webView.setVisibility(View.GONE);
			int index = url.indexOf("access_token=");
			if (index < 0) {
				showError(url);
			} else {
				// Example: for ...#access_token=abc&expires_in=3600, the text after the key, split
				// at '&', gives abc; returning true below keeps the WebView from loading the
				// redirect page.
				accessToken = url.substring(index + "access_token=".length()).split("&")[0];
				progressBar.setVisibility(View.VISIBLE);
				new GetPhotosTask().execute(PHOTOS_URL + accessToken);
			}
			return true;
		}
	}

	void showError(String message) {
		Log.d("test", "Facebook error: " + message);
		progressBar.setVisibility(View.GONE);
		errorMessageTextView.setText(getString(R.string.facebook_connect_error));
		errorMessageTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads one page of the user's photos into items; the result is the next page's URL ("" for
	 * the last page), or null on an error, whose message is kept in error.
	 */
	class GetPhotosTask extends AsyncTask<String, Void, String> {
		String error;

		@Override
		protected String doInBackground(String... params) {
			try {
				// getStringFromUrl returns the error body for an error status, so a Graph error
				// object is read here instead of being thrown; a null body fails in parsing and is
				// reported through the catch.
				JSONObject data = new JSONObject(Utils.getStringFromUrl(params[0]));
				if (data.has("error")) {
					error = data.getJSONObject("error").optString("message");
					return null;
				}
				JSONArray photos = data.getJSONArray("data");
				for (int i = 0; i < photos.length(); i++) {
					JSONObject photo = photos.getJSONObject(i);
					InstagramItem item = new InstagramItem();
					item.id = photo.getString("id");
					item.thumbUrl = photo.getString("picture");
					item.url = photo.getString("source");
					// Missing width or height becomes 0, but a missing id, picture or source fails
					// the whole page.
					item.width = photo.optInt("width", 0);
					item.height = photo.optInt("height", 0);
					item.caption = photo.optString("name");
					items.add(item);
				}
				JSONObject paging = data.optJSONObject("paging");
				// An absent paging object or next key gives "", which ends the chain in
				// onPostExecute.
				return paging != null ? paging.optString("next") : "";
			} catch (Exception ex) {
				ex.printStackTrace();
				error = String.valueOf(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String next) {
			progressBar.setVisibility(View.GONE);
			// When a later page fails, the photos already listed stay in the grid and the message
			// is shown as well.
			if (next == null) {
				showError(error);
			} else {
				gridAdapter.notifyDataSetChanged();
				if (next.length() > 0) {
					new GetPhotosTask().execute(next);
				}
			}
		}
	}

	/**
	 * A picked photo is downloaded and opened in the preview.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		progressBar.setVisibility(View.VISIBLE);
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					// Every pick downloads to the same collage temp path, overwriting the previous
					// download.
					String filePath = Utils.getTempCollageFilePath(FacebookAlbumActivity.this);
					Utils.downloadToFile(params[0], filePath);
					return filePath;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String filePath) {
				progressBar.setVisibility(View.GONE);
				if (filePath != null) {
					Intent intent = new Intent();
					intent.setClass(FacebookAlbumActivity.this, PreviewActivity.class);
					intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filePath);
					startActivity(intent);
				} else {
					Toast.makeText(FacebookAlbumActivity.this, "Cannot load image", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(items.get(position).url);
	}

	@Override
	public void onClick(View v) {
		// Sends a back key down and then up, so the close button closes the screen the same way
		// the hardware back key does.
		if (v.getId() == R.id.btn_titlebar_close ) {
			// Quit this dialog
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}
}
