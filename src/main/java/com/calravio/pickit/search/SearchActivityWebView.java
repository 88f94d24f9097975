package com.calravio.pickit.search;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * Image search in a WebView; a chosen image opens PreviewActivity.
 */
public class SearchActivityWebView extends PickitActivity {
}
