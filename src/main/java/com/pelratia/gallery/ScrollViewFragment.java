/*
 * Shows a set of gallery images as a horizontal thumbnail strip above a swipeable pager of larger
 * images, with both views drawn from the same `images` list. startFor runs GalleryImagesLoader,
 * which fills `images` and then messages imageLoaderHandler; the handler builds one
 * ScrollViewAdapter for the strip and wraps it in ScrollPagerAdapter for the pager, so a position
 * means the same item in both. Thumbnails go through `loadQueue` and `memoryCache`, which are
 * shared with ImageQueueLoader, a worker that the lifecycle methods start, pause, resume and stop.
 * Each pager page decodes its own bitmap and lays it out either plainly or inside a polaroid
 * frame, and setPolaroidMode makes the pager rebuild its pages with new frame values. onCreateView
 * has to run before startFor, because the handler uses the views and adapters it sets up.
 */
package com.pelratia.gallery;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.adapters.ScrollViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScrollViewFragment extends Fragment
{
    /**
     * Thumbnail strip; clicking an item moves the pager to the same position, which works because
     * the pager's count comes from this strip's adapter.
     */
    HorizontalListView listView;
    ScrollViewAdapter adapter;
    ViewPager pager;
    /**
     * Filled by GalleryImagesLoader, then read by both adapters and by getCurrentItem; a pager
     * position is used directly as an index into this list.
     */
    List<GalleryItem> images = new ArrayList<GalleryItem>();
    /**
     * The same queue object goes to ScrollViewAdapter and to ImageQueueLoader; LinkedBlockingQueue
     * is thread-safe, so the two can use it from different threads.
     */
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();

    GalleryImagesLoader galleryFolderLoader;
    ImageQueueLoader imageQueueLoader;

    /**
     * Bounded by bytes of bitmap data, not by entry count (see sizeOf below).
     */
    private LruCache<Long, GalleryItem> memoryCache;

    RelativeLayout progressBar = null;

    /**
     * Both reset by setMultiSelect, which also clears every item's selected flag.
     */
    boolean multiSelect = false;
    int selectedCount = 0;

    /**
     * Zero means no item to jump to; otherwise the handler opens the pager on the item with this
     * id.
     */
    long selectedItemID = 0;

    /**
     * Polaroid fields are written by setPolaroidMode and read by each ScrollPageFragment through
     * its scrollView reference when it builds its view.
     */
    boolean polaroidMode = false;

    int polaroidLeft;
    int polaroidTop;
    int polaroidWidth;
    int polaroidHeight;
    int printWidth;
    int printHeight;

    ScrollPagerAdapter pagerAdapter;

    /**
     * Set by whichever page built its view most recently, which can be a neighbouring page rather
     * than the visible one, because the pager also builds pages next to the current one.
     */
    Bitmap lastBitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.gallery_layout_scroll, container, false);

        ActivityManager am = ((ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();
        // getMemoryClass is in megabytes, so this is half the app's heap in bytes; for example, a
        // class of 64 gives 1024 * 1024 * 64 / 2 = 33,554,432.
        final int availableMemForThumbnails = ((1024 * 1024 * memoryClass) / 2);
        Log.d("test", "Available thumbnail memory: " + availableMemForThumbnails);

        memoryCache = new LruCache<Long, GalleryItem>(availableMemForThumbnails)
        {
            @Override
            protected int sizeOf(Long key, GalleryItem item)
            {
                // An item without a bitmap still counts as one unit, so every entry adds to the
                // total.
                if (item.bitmap == null)
                {
                    return 1;
                }
                // Size in bytes of the pixel data; for example, a 200x150 ARGB_8888 bitmap has 800
                // row bytes, and 800 * 150 = 120,000.
                return item.bitmap.getRowBytes() * item.bitmap.getHeight();
            }
        };

        progressBar = (RelativeLayout)view.findViewById(R.id.progress_gallery);

        this.listView = (HorizontalListView)view.findViewById(R.id.gallery_scroll_images);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                pager.setCurrentItem(position);
            }
        });

        // ViewPager treats any limit below 1 as 1, so the pages on either side of the current one
        // are still created and kept.
        pager = (ViewPager) view.findViewById(R.id.viewpager_gallery_scroll);
        pager.setOffscreenPageLimit(0);

        // Created and started once per view; onPause and onResume pause and resume it, and
        // onDestroy stops it.
        imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
        imageQueueLoader.start();

        return view;
    }

    /**
     * The loader gets the shared `images` list to fill and the handler to notify when it is done;
     * mode and arg are passed through unchanged. The handler touches `pager`, `listView` and
     * `progressBar`, so this must come after onCreateView.
     */
    public void startFor(int mode, String arg, long selectedItemID)
    {
        this.selectedItemID = selectedItemID;

        galleryFolderLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, mode, arg);
        galleryFolderLoader.execute();
    }

    /**
     * Needs `adapter`, which is null until imageLoaderHandler has run once. The adapter is told to
     * redraw so that cleared selections show at once.
     */
    public void setMultiSelect(boolean isMultiSelect)
    {
        multiSelect = isMultiSelect;
        selectedCount = 0;
        for (GalleryItem item : images)
        {
            item.selected = false;
        }
        adapter.setMultiSelect(isMultiSelect);
        adapter.notifyDataSetChanged();
    }

    /**
     * Created without a Looper, so it is bound to the thread that creates the fragment, normally
     * the main thread, where views may be changed. The message's contents are ignored; any message
     * rebuilds both adapters from `images`.
     */
    Handler imageLoaderHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                adapter = new ScrollViewAdapter(getActivity(), images, loadQueue);

                pagerAdapter = new ScrollPagerAdapter(getFragmentManager(), adapter);

                pager.setAdapter(pagerAdapter);
                listView.setAdapter(adapter);

                // If no item has the id, index stays 0 and the pager opens on the first image.
                if (selectedItemID != 0)
                {
                    int index = 0;
                    for (int i = 0; i < images.size(); i++)
                    {
                        GalleryItem currentItem = images.get(i);
                        if (currentItem.id == selectedItemID)
                        {
                            index = i;
                            break;
                        }
                    }
                    pager.setCurrentItem(index);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Outside the try, so the progress indicator is hidden even when setting up the
            // adapters fails.
            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public void onDestroy()
    {
        // The loader is stopped before the cache is emptied, which keeps it from filling the cache
        // during teardown.
        imageQueueLoader.stop();

        memoryCache.evictAll();

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        imageQueueLoader.resume();

        super.onResume();
    }

    @Override
    public void onPause()
    {
        imageQueueLoader.pause();

        // Dropping cached thumbnails while paused frees their memory, and the loader is paused
        // first.
        memoryCache.evictAll();

        super.onPause();
    }

    /**
     * The pager position indexes `images` directly; with an empty list this throws
     * IndexOutOfBoundsException.
     */
    public GalleryItem getCurrentItem()
    {
        int index = pager.getCurrentItem();
        return images.get(index);
    }

    /**
     * Static and public with an empty constructor, so the system can make a saved page again on
     * restore; such a page has no item and shows nothing, and the pager makes its pages anew.
     */
    public static class ScrollPageFragment extends Fragment
    {
        /**
         * Both stay null when the system creates the page through the empty constructor.
         */
        GalleryItem item;
        ScrollViewFragment scrollView;

        public ScrollPageFragment()
        {
        }

        /**
         * Used only by ScrollPagerAdapter; the item is fetched from the strip's adapter at the
         * same position.
         */
        ScrollPageFragment(ScrollViewFragment scrollView, ScrollViewAdapter adapter, int position)
        {
            this.scrollView = scrollView;
            this.item = (GalleryItem) adapter.getItem(position);
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();

            // Frees the page's decoded bitmap when the pager drops its view. The field is set to
            // null because the GalleryItem is shared with the list, so later code sees no bitmap
            // rather than a recycled one.
            if (item != null && item.bitmap != null)
            {
                if (!item.bitmap.isRecycled())
                {
                    item.bitmap.recycle();
                }
                item.bitmap = null;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scroll_page, container, false);

            try
            {
                // The item's numeric id is appended to the MediaStore images URI; for example, id
                // 42 becomes EXTERNAL_CONTENT_URI/42. That URI is resolved to a file path, and the
                // path is decoded.
                Uri imageUri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.id);

                item.filename = Common.getRealPathFromURI(getActivity().getContentResolver(), imageUri);

                item.bitmap = Common.getThumbnail(item.filename);

                scrollView.lastBitmap = item.bitmap;

                if (!scrollView.polaroidMode)
                {
                    final ImageView imageView = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview);
                    final ImageView imageViewAreaPortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_portrait);
                    final ImageView imageViewAreaLandscape = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_landscape);

                    final ImageView imageViewFitInsidePortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_fitinside_portrait);

                    // A bitmap counts as portrait only when strictly taller than wide, so a square
                    // bitmap takes the landscape area.
                    if (item.bitmap.getWidth() < item.bitmap.getHeight())
                    {
                        imageViewAreaPortrait.setVisibility(View.VISIBLE);
                        imageViewAreaLandscape.setVisibility(View.GONE);
                    }
                    else
                    {
                        imageViewAreaPortrait.setVisibility(View.GONE);
                        imageViewAreaLandscape.setVisibility(View.VISIBLE);
                    }

                    final boolean isPortrait = item.bitmap.getWidth() < item.bitmap.getHeight();

                    final RelativeLayout nonPolaroidLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_nonpolaroid);

                    final RelativeLayout fitInsidePortraitLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_fitinside_portrait);

                    // Folded to at most 1, so this is always short side over long side; 4000x3000
                    // gives 1.333, which becomes 0.75.
                    float ratio = (float) item.bitmap.getWidth() / (float) item.bitmap.getHeight();

                    if (ratio > 1) ratio = 1 / ratio;

                    final float bitmapRatio = ratio;

                    // Below 0.85 the image is sized to its proportions (0.75 takes this path);
                    // 1000x900 gives 0.9 and uses the square fit-inside layout instead.
                    if (ratio < 0.85)
                    {
                        item.isSquareImage = false;

                        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
                        // Measured sizes are only known after layout, so the area views are
                        // resized from a global layout listener.
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                try
                                {
                                    int newWidth = nonPolaroidLayout.getMeasuredWidth();
                                    int newHeight = nonPolaroidLayout.getMeasuredHeight();

                                    // Landscape keeps the measured width and derives the height,
                                    // so 1080 wide at 0.75 gives 810; portrait keeps the height,
                                    // so 1600 high gives 1200 wide.
                                    if (!isPortrait)
                                    {
                                        newHeight = (int) (newWidth * bitmapRatio);
                                    }
                                    else
                                    {
                                        newWidth = (int) (newHeight * bitmapRatio);
                                    }

                                    // The listener removes itself so it runs only once; API levels
                                    // below 16 only have the older removeGlobalOnLayoutListener
                                    // name.
                                    if (Build.VERSION.SDK_INT < 16)
                                    {
                                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                    else
                                    {
                                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }

                                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) imageViewAreaPortrait.getLayoutParams();
                                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) imageViewAreaLandscape.getLayoutParams();

                                    lp1.width = newWidth;
                                    lp1.height = newHeight;

                                    lp2.width = newWidth;
                                    lp2.height = newHeight;

                                    imageViewAreaPortrait.setLayoutParams(lp1);
                                    imageViewAreaLandscape.setLayoutParams(lp2);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        });

                        // Recycles any bitmap already in the view; a null drawable or a failed
                        // cast is caught and ignored.
                        try
                        {
                            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                        }
                        catch (Exception ex)
                        {
                        }

                        imageView.setImageBitmap(item.bitmap);

                        // The same rotation is applied to all three views, so the visible area
                        // matches whichever one is shown.
                        Common.setViewRotation(imageView, item.rotation);
                        Common.setViewRotation(imageViewAreaPortrait, item.rotation);
                        Common.setViewRotation(imageViewAreaLandscape, item.rotation);
                    }
                    else
                    {
                        item.isSquareImage = true;

                        nonPolaroidLayout.setVisibility(View.GONE);
                        fitInsidePortraitLayout.setVisibility(View.VISIBLE);

                        imageViewFitInsidePortrait.setImageBitmap(item.bitmap);

                        Common.setViewRotation(imageViewFitInsidePortrait, item.rotation);
                    }
                }
                else
                {
                    // Polaroid pages never count as square, whatever the bitmap's proportions.
                    item.isSquareImage = false;

                    rootView.findViewById(R.id.fragment_scroll_page_layout_nonpolaroid).setVisibility(View.GONE);

                    ImageView imageViewPolaroidPortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_portrait);
                    ImageView imageViewPolaroidLandscape = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_landscape);

                    RelativeLayout layoutPolaroidPortrait = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_portrait);
                    RelativeLayout layoutPolaroidLandscape = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_landscape);

                    // Print height over print width; for example, a 600x900 print gives 1.5.
                    float scale = (float) scrollView.printHeight / scrollView.printWidth;

                    // How many times larger the print is than the polaroid window on each axis;
                    // these divide the default box size to shrink the photo area.
                    float scaleX = (float) scrollView.printWidth / scrollView.polaroidWidth;
                    float scaleY = (float) scrollView.printHeight / scrollView.polaroidHeight;

                    Log.d("test", "Polaroid width and height: " + scaleX + ", " + scaleY + ": " + scrollView.printWidth + ", " + scrollView.printHeight + ", " + scrollView.polaroidWidth + ", " + scrollView.polaroidHeight);

                    if (item.bitmap.getWidth() < item.bitmap.getHeight())
                    {
                        imageViewPolaroidPortrait.setImageBitmap(item.bitmap);

                        layoutPolaroidLandscape.setVisibility(View.GONE);
                        layoutPolaroidPortrait.setVisibility(View.VISIBLE);

                        // Layout params change only when left is not 60 or top is not 115;
                        // otherwise the inflated polaroid layout is kept as it is.
                        if (scrollView.polaroidLeft != 60 || scrollView.polaroidTop != 115)
                        {
                            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) imageViewPolaroidPortrait.getLayoutParams();
                            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) layoutPolaroidPortrait.getLayoutParams();

                            lp2.height = (int) (lp2.width * scale);

                            float defaultWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                            float defaultHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());

                            // The float is cast to int before the integer halving; with a 200dp
                            // width at density 2 (400 px) and scaleX 1.25, 400 - 320 = 80 gives a
                            // margin of 40.
                            int newMarginX = (int) (defaultWidth - (defaultWidth / scaleX)) / 2;
                            int newMarginY = (int) (defaultHeight - (defaultHeight / scaleY)) / 2;

                            lp1.setMargins(newMarginX, newMarginY, newMarginX, newMarginY);
                        }
                    }
                    else
                    {
                        imageViewPolaroidLandscape.setImageBitmap(item.bitmap);

                        layoutPolaroidLandscape.setVisibility(View.VISIBLE);
                        layoutPolaroidPortrait.setVisibility(View.GONE);

                        // The landscape frame is 320x200 dp, and here scaleY sets the horizontal
                        // margin and scaleX the vertical one, the opposite of the portrait branch.
                        if (scrollView.polaroidLeft != 60 || scrollView.polaroidTop != 115)
                        {
                            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) imageViewPolaroidLandscape.getLayoutParams();
                            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) layoutPolaroidLandscape.getLayoutParams();

                            Log.d("test", "::::" + lp2.width + "," + lp2.height + ", " + scale);

                            float defaultWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                            float defaultHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

                            int newMarginX = (int) (defaultWidth - (defaultWidth / scaleY)) / 2;
                            int newMarginY = (int) (defaultHeight - (defaultHeight / scaleX)) / 2;

                            Log.d("test", "::::" + defaultWidth + "," + defaultHeight + ", " + newMarginX + ", " + newMarginY);

                            lp1.setMargins(newMarginX, newMarginY, newMarginX, newMarginY);
                        }
                    }

                    // Both layouts are rotated, including the hidden one, so the rotation is
                    // already right if the other is shown later.
                    Common.setViewRotation(layoutPolaroidPortrait, item.rotation);
                    Common.setViewRotation(layoutPolaroidLandscape, item.rotation);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            catch (Error ex)
            {
                ex.printStackTrace();
            }

            return rootView;
        }
    }

    /**
     * Setting the same adapter again makes the pager destroy and rebuild its pages, so they read
     * the new polaroid values. setAdapter also moves the pager back to position 0, so the old
     * position is saved and restored. Needs pagerAdapter, which exists only after
     * imageLoaderHandler has run.
     */
    public void setPolaroidMode(boolean isPolaroidMode, int left, int top, int width, int height, int printWidth, int printHeight)
    {
        polaroidMode = isPolaroidMode;

        polaroidLeft = left;
        polaroidTop = top;
        polaroidWidth = width;
        polaroidHeight = height;

        this.printWidth = printWidth;
        this.printHeight = printHeight;

        int selectedIndex = pager.getCurrentItem();

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(selectedIndex);
    }

    /**
     * FragmentStatePagerAdapter destroys pages that move out of range, which triggers the bitmap
     * recycling in onDestroyView. Its count comes from the strip's adapter, so positions line up
     * with the thumbnails.
     */
    private class ScrollPagerAdapter extends FragmentStatePagerAdapter
    {
        ScrollViewAdapter adapter;

        public ScrollPagerAdapter(FragmentManager fm, ScrollViewAdapter adapter)
        {
            super(fm);

            this.adapter = adapter;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i)
        {
            // Each call makes a new page that holds the outer fragment, so the page can read
            // polaroid settings and set lastBitmap.
            return new ScrollPageFragment(ScrollViewFragment.this, adapter, i);
        }

        @Override
        public int getCount()
        {
            return adapter.getCount();
        }
    }
}
