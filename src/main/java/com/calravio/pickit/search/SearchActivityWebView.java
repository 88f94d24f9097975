package com.calravio.pickit.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

import java.net.URLEncoder;

/**
 * Web image search: the typed words load an image search's results page in a WebView; a long
 * press on an image downloads it and opens it in the preview screen.
 */
public class SearchActivityWebView extends PickitActivity implements View.OnClickListener {

	/**
	 * The typed words are URL-encoded and appended to this URL.
	 */
	static final String SEARCH_URL = "https://www.google.com/search?tbm=isch&q=";

	EditText searchText;
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_webview);
		searchText = (EditText) findViewById(R.id.edittext_search);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		ImageView searchButton = (ImageView) findViewById(R.id.imageview_search_button);
		searchButton.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		// Result pages and the pages they link to stay in this WebView
		webView.setWebViewClient(new WebViewClient());
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The hit test describes what the last touch was on.
				WebView.HitTestResult result = webView.getHitTestResult();
				if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE
						|| result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
					new DownloadImageTask().execute(result.getExtra());
					// Returning true consumes the long press, so the WebView's own handling does
					// not follow.
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageview_search_button) {
			search();
		}
	}

	/**
	 * Loads the results page for the typed words; with no words nothing loads.
	 */
	void search() {
		// Words are trimmed, so a text of only spaces counts as empty.
		String words = searchText.getText().toString().trim();
		if (words.length() == 0) {
			return;
		}
		try {
			// Encoding keeps spaces and '&' in the words from splitting the query.
			webView.loadUrl(SEARCH_URL + URLEncoder.encode(words, "UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the image at the URL and opens the preview with it.
	 */
	class DownloadImageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				Log.d("test", "Downloading " + params[0]);
				String filePath = Utils.getTempCollageFilePath(SearchActivityWebView.this);
				// Any failure to get a path or download ends in null, which onPostExecute reports
				// with a toast.
				Utils.downloadToFile(params[0], filePath);
				return filePath;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String filePath) {
			if (filePath != null) {
				Intent intent = new Intent();
				intent.setClass(SearchActivityWebView.this, PreviewActivity.class);
				// PreviewActivity reads this extra as a file path.
				intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filePath);
				startActivity(intent);
			} else {
				Toast.makeText(SearchActivityWebView.this, getString(R.string.search_internet_issue),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
