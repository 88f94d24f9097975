/*
 * Shows a three-column grid of gallery items, lets the user open one item or toggle several up to
 * a cap, and reports clicks and selection changes to the host activity. startFor hands the shared
 * images list and imageLoaderHandler to a GalleryImagesLoader. When the handler gets a message, it
 * builds the adapter over that list and hides the progress view. Thumbnail loading goes through an
 * ImageQueueLoader that shares loadQueue with the adapter and memoryCache with this fragment.
 * Scrolling reports the visible range to it, and lifecycle callbacks pause, resume and stop it.
 */
package com.pelratia.gallery;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelratia.gallery.adapters.BucketViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class BucketViewFragment extends Fragment {

	List<GalleryItem> images = new ArrayList<GalleryItem>();
	GalleryImagesLoader galleryFolderLoader;

	StickyGridHeadersGridView gridView;
	BucketViewAdapter adapter;

	private LruCache<Long, GalleryItem> memoryCache;
	ImageQueueLoader imageQueueLoader;
	
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	
	RelativeLayout progressBar= null;
	
	boolean multiSelect = false;
	int selectedCount =0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.gallery_layout_bucket_grid, container, false);

		ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		int androidMemoryClass = am.getMemoryClass(); // in megabytes
		// half of the app's memory class, in bytes
		int cacheMemForBitmap = 1024 * 1024 * androidMemoryClass / 2;
		Log.d("test", "Available thumbnail memory: " + cacheMemForBitmap);
		// The cache limit is in bytes, so sizeOf weighs each entry by its bitmap's bytes, for
		// example 64 MB gives a 33554432-byte limit. An item with no bitmap counts as 1 so it
		// still takes up some of the budget.
		memoryCache = new LruCache<Long, GalleryItem>(cacheMemForBitmap) {
			@Override
			protected int sizeOf(Long id, GalleryItem item) {
				if (item.bitmap != null)
					return (item.bitmap.getRowBytes() * item.bitmap.getHeight());
				else
					return 1;
			}
		};

		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		
		gridView.setNumColumns(3);
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }
		    
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	
		    	// Skips the empty-grid case, where there is no visible range to report.
		    	if(visibleItemCount > 0) {
		    		imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
		    	}
		        
		    }
		});

		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The click position is used directly as an index into images.
				GalleryItem item = images.get(position);
				Log.d("test", "Selected image: " + item.id);
				
				
				if (getActivity() instanceof GalleryFragmentInterface) {
					if (!multiSelect) {
						((GalleryFragmentInterface) getActivity()).onItemClick(item);
					} else {
						
						// Selecting past the cap puts the count back and returns before the item
						// flips. With a cap of N and N selected, a tap on an unselected item makes
						// N+1, then N again, and only the hint shows.
						if(item.selected){
							selectedCount--;
						}else{
							selectedCount++;
							if(selectedCount>Common.MAX_MULTI_SELECT){
								selectedCount=Common.MAX_MULTI_SELECT;
								// Writes the real cap over the literal "10" in the hint text.
								String hint=getActivity().getString(R.string.max_multi_select_hint).replace("10", ""+Common.MAX_MULTI_SELECT);
								Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
						 		return;	
							}
								
						}
						
						
						item.selected=!item.selected;
						
						// The cast assumes the adapter tags each cell view with its
						// BitmapViewHolder.
						BitmapViewHolder holder =(BitmapViewHolder) v.getTag();
						
						if(item.selected)
							holder.selectView.setVisibility(View.VISIBLE);
						else
							holder.selectView.setVisibility(View.INVISIBLE);
							
						
						
						((GalleryFragmentInterface) getActivity()).onItemSelectionChanged( images);
					}

				} else {
					Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
				}

			}
		});
		
		// The loader is started here, so onResume, onPause and onDestroy all assume onCreateView
		// has already run. A view made again stops the loader of the view before.
		if (imageQueueLoader != null) {
			imageQueueLoader.stop();
		}
		imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache,loadQueue);
		imageQueueLoader.start();
		
		return view;
	}

	
	/**
	 * Runs on the looper of the thread that builds the fragment and uses gridView and progressBar,
	 * so a message must not arrive before onCreateView has run.
	 */
	Handler imageLoaderHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The adapter is rebuilt only when the loader signals, in the current selection mode;
			// until then adapter is null and setMultiSelect only sets the mode.
			adapter = new BucketViewAdapter(getActivity(), images,loadQueue,multiSelect);
			gridView.setAdapter(adapter);
			
			progressBar.setVisibility(View.GONE);
		};
	};

	public void startFor(int loaderType, String parameter) {
		// Each call makes a new loader over the same images list and handler.
		galleryFolderLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, loaderType, parameter);
		galleryFolderLoader.execute();

	}
	
	/**
	 * A mode change clears the count and every item's selected flag, so no selection carries over
	 * between modes.
	 */
	public void setMultiSelect(boolean isMulti){
		multiSelect=isMulti;
		selectedCount=0;
		for(GalleryItem i:images){
			i.selected=false;
		}
		
		if (adapter != null) {
			adapter.setMultiSelect(multiSelect);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		imageQueueLoader.stop();
		memoryCache.evictAll();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		imageQueueLoader.resume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		imageQueueLoader.pause();
		// Emptying the cache on pause frees thumbnail memory while the fragment is hidden, so
		// thumbnails are fetched again after onResume.
		memoryCache.evictAll();
		super.onPause();
	}
}
