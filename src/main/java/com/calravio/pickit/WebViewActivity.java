package com.calravio.pickit;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.sharperimagemini.R;

/**
 * Shows the page of the "url" extra; links open in the same view and back goes back through them.
 */
public class WebViewActivity extends PickitActivity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain client keeps followed links in this view, which is what makes goBack below
		// useful.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first and leaves only when it is empty.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
