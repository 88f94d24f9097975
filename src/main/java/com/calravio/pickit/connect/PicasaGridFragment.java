package com.calravio.pickit.connect;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

/**
 * The user's Picasa albums, then an album's photos, then a pager of them.
 */
public class PicasaGridFragment extends Fragment {
	String accessToken;
	IPicasaItemSelectedListener picasaItemSelectedListener;
	public boolean showingAlbumList = true;
	public boolean showingAlbum = false;
	public int printAreaMode = 0;	// 0 - landscape, 1 - portrait, 2 - square
	int lastSelectedItem = -1;

	public PicasaGridFragment(String accessToken, IPicasaItemSelectedListener picasaItemSelectedListener) {
		this.accessToken = accessToken;
		this.picasaItemSelectedListener = picasaItemSelectedListener;
	}

	public void setLastSelectedItem(int lastSelectedItem) {
		this.lastSelectedItem = lastSelectedItem;
	}

	public Bitmap getSelectedBitmap() {
		return null;
	}

	public int getSelectedItem() {
		return lastSelectedItem;
	}

	public InstagramItem getSelectedPicasaItem() {
		return null;
	}

	void showGrid() {
	}

	void startSearch() {
	}

	public static interface IPicasaItemSelectedListener {
		void picasaItemSelected(int position);

		void showPrintButton(boolean show);

		void accessTokenError();
	}
}
