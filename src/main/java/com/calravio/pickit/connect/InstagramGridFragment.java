/*
 * Pages through the signed-in user's recent Instagram media, shows image posts in a grid, and on a
 * tap shows them in a horizontal strip plus a swipeable pager with an optional print-area overlay.
 * All three adapters read one shared items list. GetRecentPhotosTask fetches a page off the main
 * thread, then parseResponse appends it on the main thread, the adapters are notified, and the
 * next page is requested until pagination ends. The host hears through
 * IInstagramItemSelectedListener when to show the print button and when a page fails. onCreateView
 * must run before startSearch, showPager or showGrid, since they use the views it finds.
 */
package com.calravio.pickit.connect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.helpers.SquareImageView;
import com.loopj.android.image.WebImage;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramGridFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Shown only while the first page is fetched, and hidden when any fetch task finishes.
	 */
	RelativeLayout progressBar = null;

	InstagramItemAdapter gridAdapter;
	InstagramItemAdapter listAdapter;
	InstagramItemPreviewAdapter pagerAdapter;
	/**
	 * Appended to the first-page URL; later pages use the server's next_url instead.
	 */
	String accessToken;
	/**
	 * True while the grid is visible, false once showPager has switched to the strip and pager.
	 */
	public boolean showingAlbum = true;
	GridView gridView;
	HorizontalListView listView;
	ViewPager pager;
	IInstagramItemSelectedListener instagramItemSelectedListener;
	SquareImageView landscapePrintArea;
	SquareImageView portraitPrintArea;
	SquareImageView squarePrintArea;
	ImageView imageViewSwitchArea;
	/**
	 * Grows only through parseResponse and is never cleared here, so loaded items outlive a
	 * recreated view and each new page appends to the end.
	 */
	ArrayList<InstagramItem> items = new ArrayList<InstagramItem>();
	// URL of the next result page, if any
	String nextPageUrl = null;
	/**
	 * Meta code of the last parsed page; stays 0 until a page parses. onPostExecute uses it to
	 * decide whether a failed fetch is reported to the listener.
	 */
	int lastErrorCode = 0;
	String lastErrorMessage = "";
	/**
	 * -1 means nothing to restore; any other index reopens the pager there once that many items
	 * have loaded.
	 */
	int lastSelectedItem = -1;
	GetRecentPhotosTask searchTask;
	/**
	 * Cycled by switchPrintArea and read by the host when it prints; any value other than 0 or 1
	 * shows the square overlay.
	 */
	public int printAreaMode = 0;	// 0 - landscape, 1 - portrait, 2 - square

	/**
	 * For the system, which makes the fragment again after a configuration change or a process
	 * restore; the token comes from the arguments and the listener is the activity.
	 */
	public InstagramGridFragment() {
	}

	/**
	 * The token is also stored in the arguments, so the no-argument constructor path can recover
	 * it.
	 */
	public InstagramGridFragment(String accessToken,
			IInstagramItemSelectedListener instagramItemSelectedListener) {
		this.accessToken = accessToken;
		this.instagramItemSelectedListener = instagramItemSelectedListener;
		Bundle args = new Bundle();
		args.putString("accessToken", accessToken);
		setArguments(args);
	}

	/**
	 * Throws ClassCastException if the activity does not implement the listener interface.
	 */
	IInstagramItemSelectedListener listenerFor(Activity activity) {
		return (IInstagramItemSelectedListener) activity;
	}

	public void setLastSelectedItem(int lastSelectedItem) {
		this.lastSelectedItem = lastSelectedItem;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null token means the fragment came through the no-argument constructor, so both token
		// and listener have to be rebuilt here.
		if (accessToken == null && getArguments() != null) {
			accessToken = getArguments().getString("accessToken");
			instagramItemSelectedListener = listenerFor(getActivity());
		}
		View rootView = inflater.inflate(R.layout.fragment_instagram,
				container, false);
		progressBar = (RelativeLayout) rootView
				.findViewById(R.id.progress_preview);
		if (items != null) {
			gridAdapter = new InstagramItemAdapter(getActivity(), items,
					R.layout.item_search_result);
			gridView = (GridView) rootView.findViewById(R.id.gridview_instagram);
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemClickListener(this);

			// Reuse items list
			listAdapter = new InstagramItemAdapter(getActivity(), items,
					R.layout.item_search_result_list);
			listView = (HorizontalListView) rootView
					.findViewById(R.id.instagram_scroll_images);
			listView.setAdapter(listAdapter);
			listView.setDrawingCacheEnabled(false);
			listView.setOnItemClickListener(this);

			// Reuse items list
			pagerAdapter = new InstagramItemPreviewAdapter(getActivity(), items);
			pager = (ViewPager) rootView
					.findViewById(R.id.pager_instagram_preview);
			pager.setAdapter(pagerAdapter);
			landscapePrintArea = (SquareImageView)rootView.findViewById(R.id.imageview_area_landscape);
			portraitPrintArea = (SquareImageView)rootView.findViewById(R.id.imageview_area_portrait);
			squarePrintArea = (SquareImageView)rootView.findViewById(R.id.imageview_area_square);
			imageViewSwitchArea = (ImageView)rootView.findViewById(R.id.imageview_instagram_switcharea);
			// The grid alone is shown at first, matching showingAlbum starting as true.
			landscapePrintArea.setVisibility(View.GONE);
			portraitPrintArea.setVisibility(View.GONE);
			squarePrintArea.setVisibility(View.GONE);
			imageViewSwitchArea.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			pager.setVisibility(View.GONE);
			
			// Swiping to another page re-evaluates the overlay for the item now on screen.
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					checkPrintArea(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
				
				@Override
				public void onPageScrollStateChanged(int state) { }
			});
		}
		// Runs on every view creation that finds no fetch running; if nextPageUrl is left from an
		// earlier load, fetching resumes from that page.
		if (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED) {
			startSearch();
		}
		return rootView;
	}

	/**
	 * The first page shows the spinner; later pages load quietly from nextPageUrl. Any exception
	 * while starting the task is logged and swallowed, so no fetch runs.
	 */
	void startSearch() {
		try {
			String url;
			if (nextPageUrl != null) {
				url = nextPageUrl;
			} else {
				url = "https://api.instagram.com/v1/users/self/media/recent?access_token="
						+ accessToken;
				progressBar.setVisibility(View.VISIBLE);
			}
			searchTask = new GetRecentPhotosTask(getActivity());
			searchTask.execute(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * When clicks on an item in the Instagram results grid
	 * 
	 * 1. Switch to the relevant picture
	 * 
	 * 2. Show the print button.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		showPager(position);
	}

	/**
	 * Steps through 0, 1, 2 and wraps: from mode 2, the increment gives 3, which is reset to 0
	 * (landscape).
	 */
	public void switchPrintArea(View v) {
		printAreaMode++;
		if ( printAreaMode > 2 ) {
			printAreaMode = 0;
		}
		showPrintArea();
	}
	
	/*
	 * For landscape and portrait images, hide the print
	 * area
	 */
	void checkPrintArea(int position){
		try {
			// An index outside the list throws here and is swallowed, leaving the overlay as it
			// was.
			InstagramItem item = items.get(position);
			if (item.width > item.height) {
				// Non-square items also reset the mode, so the next square item starts with the
				// landscape overlay.
				printAreaMode = 0;
				hidePrintArea();
			} else if (item.width < item.height) {
				printAreaMode = 0;
				hidePrintArea();
			} else {
				showPrintArea();
			}
		} catch (Exception ex) {
		};
	}
	
	void hidePrintArea(){
		landscapePrintArea.setVisibility(View.GONE);
		portraitPrintArea.setVisibility(View.GONE);
		squarePrintArea.setVisibility(View.GONE);
		// INVISIBLE rather than GONE, so the switch button keeps its space in the layout.
		imageViewSwitchArea.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Hides all three overlays first, so exactly one is visible afterwards.
	 */
	void showPrintArea(){
		landscapePrintArea.setVisibility(View.GONE);
		portraitPrintArea.setVisibility(View.GONE);
		squarePrintArea.setVisibility(View.GONE);
		if ( printAreaMode == 0 ) {
			landscapePrintArea.setVisibility(View.VISIBLE);
		} else if ( printAreaMode == 1 ) {
			portraitPrintArea.setVisibility(View.VISIBLE);
		} else {
			squarePrintArea.setVisibility(View.VISIBLE);
		}
		imageViewSwitchArea.setVisibility(View.VISIBLE);
	}
	
	void showPager(int position) {
		showingAlbum = false;
		// ViewPager reports onPageSelected only when the page changes, so the explicit
		// checkPrintArea call below covers tapping the item already current.
		pager.setCurrentItem(position);

		// Disabled as well as hidden, so the grid cannot take clicks while the pager is shown.
		gridView.setEnabled(false);
		gridView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		pager.setVisibility(View.VISIBLE);
		
		checkPrintArea(position);

		if (instagramItemSelectedListener != null) {
			instagramItemSelectedListener.showPrintButton(true);
		}
	}

	void showGrid() {
		showingAlbum = true;
		gridView.setEnabled(true);
		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
		landscapePrintArea.setVisibility(View.GONE);
		portraitPrintArea.setVisibility(View.GONE);
		squarePrintArea.setVisibility(View.GONE);
		imageViewSwitchArea.setVisibility(View.GONE);

		if (instagramItemSelectedListener != null) {
			instagramItemSelectedListener.showPrintButton(false);
		}
	}

	/**
	 * The pager keeps its page while the grid is shown, so this returns the last item viewed.
	 */
	public int getSelectedItem() {
		return pager.getCurrentItem();
	}

	/**
	 * Loads the current item's full-size image on the calling thread. Any Exception or Error while
	 * loading, such as running out of memory, gives null. The list lookup is outside the try, so
	 * at least one item must be loaded.
	 */
	public Bitmap getSelectedBitmap() {
		int index = pager.getCurrentItem();
		InstagramItem item = items.get(index);
		WebImage image = new WebImage(item.url);
		Bitmap bm = null;
		try {
			bm = image.getBitmap(getActivity());
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bm;
	}

	public InstagramItem getSelectedInstagramItem() {
		return items.get(pager.getCurrentItem());
	}

	public static interface IInstagramItemSelectedListener {
		void instagramItemSelected(int position);

		void showPrintButton(boolean show);

		void accessTokenError();
	}
	
	/**
	 * Downloads one page as text in the background; the result is 0 when a body came back and 1 on
	 * a null body or any exception.
	 */
	private class GetRecentPhotosTask extends AsyncTask<String, Void, Integer> {

		Context context;
		int startResultSize = 0;
		String response;

		public GetRecentPhotosTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				startResultSize = items.size();
				// Only the fetch runs here: the page is parsed in onPostExecute, on the main
				// thread, since items backs the adapters on screen.
				response = Utils
						.getStringFromUrl(params[0]);
				if (response != null) {
					return 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A body that fails to parse turns success into 1, so malformed JSON and a non-200
			// meta code share the error branch.
			if (result == 0 && !parseResponse(response)) {
				result = 1;
			}
			if (result == 0) {
				gridAdapter.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
				pagerAdapter.notifyDataSetChanged();
				// Reopens the pager on a previously selected item once enough items have loaded to
				// contain it, once, so that later pages leave the user's browsing alone.
				if (lastSelectedItem > -1 && lastSelectedItem < items.size()) {
					showPager(lastSelectedItem);
					lastSelectedItem = -1;
				}
				// Check for next page. This is a recursion loop.
				if (nextPageUrl != null && nextPageUrl.length() > 0) {
					startSearch();
				}

			} else if (lastErrorCode != 200) {
				Log.d("test", "Instagram error: " + lastErrorMessage);
				// Report the error to the listener
				if (instagramItemSelectedListener != null) {
					instagramItemSelectedListener.accessTokenError();
				}
			}
			// Runs in every outcome, so the spinner never stays up after a task.
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for a non-200 meta code or malformed JSON, and true otherwise, even when the
	 * page holds no images. Only entries of type "image" are kept. A single bad entry is skipped
	 * without failing the page.
	 */
	boolean parseResponse(String response) {
		try {
			JSONObject data = new JSONObject(response);
			lastErrorCode = data.getJSONObject("meta").getInt("code");
			if (lastErrorCode != 200) {
				lastErrorMessage = data.getJSONObject("meta").getString("error_type");
				return false;
			}
			try {
				nextPageUrl = data.getJSONObject("pagination").getString(
						"next_url");
			} catch (Exception ex) {
				// With no pagination link the URL becomes empty, not null: the last page is read.
				nextPageUrl = "";
			}
			// This local array hides the field of the same name, hence this.items when adding
			// below.
			JSONArray items = data.getJSONArray("data");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String type = item.getString("type");
				if (type.contentEquals("image")) {
					try {
						InstagramItem newItem = new InstagramItem();
						newItem.id = item.getString("id");
						JSONObject images = item
								.getJSONObject("images");
						newItem.thumbUrl = images
								.getJSONObject("thumbnail")
								.getString("url");
						newItem.url = images
								.getJSONObject("standard_resolution")
								.getString("url");
						newItem.width = images
								.getJSONObject("standard_resolution")
								.optInt("width", 0);
						newItem.height = images
								.getJSONObject("standard_resolution")
								.optInt("height", 0);
						newItem.time = item.optString("created_time");
						// Missing likes object gives "0"; a likes object without a count gives "1"
						// through the optInt default.
						try {
							newItem.likes = ""
									+ item.getJSONObject("likes")
											.optInt("count", 1);
						} catch (Exception ex) {
							newItem.likes = "0";
						}
						newItem.userProfilePic = item
								.getJSONObject("user").optString(
										"profile_picture");
						// A missing or null caption object makes getJSONObject throw, giving an
						// empty caption.
						try {
							newItem.caption = item.getJSONObject("caption")
									.optString("text");
						} catch (Exception ex) {
							newItem.caption = "";
						}
						this.items.add(newItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
