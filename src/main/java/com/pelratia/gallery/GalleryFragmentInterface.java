package com.pelratia.gallery;

import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

/**
 * Implemented by the activity that hosts the gallery fragments.
 */
public interface GalleryFragmentInterface {
	/** A photo was tapped outside multi-select. */
	void onItemClick(GalleryItem item);

	/** The marks changed in multi-select; items holds every photo with its selected flag. */
	void onItemSelectionChanged(List<GalleryItem> items);
}
