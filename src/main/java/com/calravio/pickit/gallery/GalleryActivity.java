package com.calravio.pickit.gallery;

import com.calravio.pickit.commonui.PickitActivity;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

/**
 * The phone's photos: hosts BucketViewFragment and ScrollViewFragment.
 */
public class GalleryActivity extends PickitActivity implements GalleryFragmentInterface {

	@Override
	public void onItemClick(GalleryItem item) {
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> items) {
	}
}
