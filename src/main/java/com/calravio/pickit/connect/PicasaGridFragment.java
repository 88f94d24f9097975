package com.calravio.pickit.connect;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's Picasa Web Albums: the albums as a grid, a tapped album's photos as a grid, a tapped
 * photo in InstagramGridFragment's pager, strip and print area. The feeds are read page after page
 * as InstagramGridFragment reads Instagram's, into the same item list.
 */
public class PicasaGridFragment extends InstagramGridFragment {

	static final String FEED_URL = "https://picasaweb.google.com/data/feed/api/user/default";

	public boolean showingAlbumList = true;

	/**
	 * The system recreates the fragment with this constructor; listenerFor then takes the listener
	 * from the host activity.
	 */
	public PicasaGridFragment() {
	}

	public PicasaGridFragment(String accessToken, final IPicasaItemSelectedListener listener) {
		super(accessToken, forPicasa(listener));
	}

	@Override
	IInstagramItemSelectedListener listenerFor(Activity activity) {
		// The host activity must implement IPicasaItemSelectedListener, or this cast throws
		// ClassCastException.
		return forPicasa((IPicasaItemSelectedListener) activity);
	}

	/**
	 * Adapts the Picasa listener to the interface the base class calls, so the base code runs
	 * unchanged.
	 */
	static IInstagramItemSelectedListener forPicasa(final IPicasaItemSelectedListener listener) {
		return new IInstagramItemSelectedListener() {
			@Override
			public void instagramItemSelected(int position) {
				listener.picasaItemSelected(position);
			}

			@Override
			public void showPrintButton(boolean show) {
				listener.showPrintButton(show);
			}

			@Override
			public void accessTokenError() {
				listener.accessTokenError();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The host activity has no switchPrintArea of its own
		imageViewSwitchArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPrintArea(v);
			}
		});
		return rootView;
	}

	/**
	 * Lists the albums (at the start, and when back leaves an album); while a list has a next
	 * page, reads that page.
	 */
	@Override
	void startSearch() {
		// parseResponse sets "" when a feed has no next link, so null or empty means start again
		// from the album list.
		if (nextPageUrl == null || nextPageUrl.length() == 0) {
			showFeed(FEED_URL + "?alt=json&access_token=" + accessToken, true);
		} else {
			super.startSearch();
		}
	}

	/**
	 * The old feed's items are cleared and all three adapters told before the new feed loads, so
	 * two feeds never mix. The feed address goes into nextPageUrl, the same field that paging
	 * uses.
	 */
	void showFeed(String url, boolean albumList) {
		showingAlbumList = albumList;
		items.clear();
		gridAdapter.notifyDataSetChanged();
		listAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		nextPageUrl = url;
		progressBar.setVisibility(View.VISIBLE);
		super.startSearch();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (showingAlbumList) {
			// The album id is encoded so it stays a single path segment.
			showFeed(FEED_URL + "/albumid/" + Uri.encode(items.get(position).id) + "?alt=json&access_token="
					+ accessToken, false);
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}

	public InstagramItem getSelectedPicasaItem() {
		return getSelectedInstagramItem();
	}

	/**
	 * Reads one page of an albums or photos feed (Picasa Web Albums JSON); anything else, such as
	 * the refusal of the token, is an error.
	 */
	@Override
	boolean parseResponse(String response) {
		try {
			JSONObject feed = new JSONObject(response).getJSONObject("feed");
			lastErrorCode = 200;
			// Without a "next" link, paging ends. If there are several, the last one wins.
			nextPageUrl = "";
			JSONArray links = feed.optJSONArray("link");
			for (int i = 0; links != null && i < links.length(); i++) {
				if ("next".equals(links.getJSONObject(i).optString("rel"))) {
					nextPageUrl = links.getJSONObject(i).getString("href");
				}
			}
			JSONArray entries = feed.optJSONArray("entry");
			for (int i = 0; entries != null && i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				InstagramItem newItem = new InstagramItem();
				newItem.id = entry.getJSONObject("gphoto$id").getString("$t");
				newItem.caption = entry.getJSONObject("title").optString("$t");
				// An entry with no thumbnail throws, which fails this whole page.
				newItem.thumbUrl = entry.getJSONObject("media$group").getJSONArray("media$thumbnail")
						.getJSONObject(0).getString("url");
				JSONObject content = entry.optJSONObject("content");
				// Without content, the thumbnail also serves as the full image.
				newItem.url = content != null ? content.getString("src") : newItem.thumbUrl;
				// Height is read only when width is present, and it must be there too.
				if (entry.has("gphoto$width")) {
					newItem.width = entry.getJSONObject("gphoto$width").optInt("$t", 0);
					newItem.height = entry.getJSONObject("gphoto$height").optInt("$t", 0);
				}
				items.add(newItem);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Items added before the failing entry stay in the list. The raw response becomes the
			// error message.
			lastErrorCode = 0;
			lastErrorMessage = response;
		}
		return false;
	}

	public static interface IPicasaItemSelectedListener {
		void picasaItemSelected(int position);

		void showPrintButton(boolean show);

		void accessTokenError();
	}
}
