/*
 * Supplies grid cells for a list of video frame times, each cell sized from the screen and showing
 * a thumbnail that is loaded elsewhere. getView reuses or inflates a cell, converts the item's
 * time string to a long multiplied by one million, and passes it to loadBitmap. loadBitmap blanks
 * the ImageView and adds a load request to the queue the caller passed in, and whatever drains
 * that queue fills the image.
 */
package com.calravio.pickit.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;

import java.util.ArrayList;
import java.util.Queue;

public class VideoFrameListAdapter extends BaseAdapter 
{
	
	Context context;
	 private LayoutInflater mInflater;
	 ArrayList<String> framelist;
	 Bitmap frameShot;
	int widthContentView = 0;
    int heightContentView = 0;
    String videoPath;
	static Bitmap frame;
	 static MediaMetadataRetriever retriever;
	 int flag;
	 Queue<BitmapViewHolder> loadQueue;
	 
	/**
	 * cont must be an Activity, because the constructor casts it to read the display metrics.
	 */
	public  VideoFrameListAdapter(Context cont,ArrayList<String> frmList, String vidPath, Queue<BitmapViewHolder> lq,int flag)
	{
		context=cont;
		
		 mInflater = LayoutInflater.from(cont);
		framelist=frmList;
		videoPath=vidPath;
		this.flag=flag;
		loadQueue = lq;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// E.g. a 1080x1920 display gives cells 270 wide and 320 tall in getView.
		widthContentView = displaymetrics.widthPixels;
		heightContentView = displaymetrics.heightPixels;

	}
	@Override
	public int getCount() {
		
		return framelist.size();
	}

	@Override
	public Object getItem(int position) {
		return framelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BitmapViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_image_item_scroll, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.videoIconImageView = (ImageView) convertView.findViewById(R.id.video_icon);

			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			holder.videoIconImageView.setVisibility(View.VISIBLE);
			// Size is set only at inflation; recycled views keep the size given here.
			convertView.getLayoutParams().height = heightContentView/6;
			convertView.getLayoutParams().width = widthContentView/4;
			
			convertView.setTag(holder);
			
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}
		
		// Updated on every bind because a recycled view may now show a different position.
		holder.position = position;
		
		
		 holder.imageView.setTag(holder); //setting this item here as holder in imageview (easy way to check if view is same or not)
		
		
		// Entries must be whole-number strings, else NumberFormatException; e.g. "3" becomes
		// 3,000,000 below.
		Long frameTime = Long.parseLong(framelist.get(position));
		
		frameTime=frameTime*1000000L;
		
		
		Log.e("Temp is","::"+frameTime);
		
		 loadBitmap(position, frameTime, holder.imageView,videoPath,flag);
		
		return convertView;
	}
	
	class ViewHolder {
        ImageView imageView;
        int position;
      RelativeLayout progressbar_filters;
    }
	
	/**
	 * add this bitmap in our loading queue
	 * 
	 * @param position
	 * @param id
	 * @param iv
	 * @param videoPath
	 * @param flag
	 */

	void loadBitmap(int position, long id, ImageView iv,String videoPath, int flag) {

		// Clears the old bitmap first so a recycled cell does not show another frame until its
		// queued load completes.
		iv.setImageBitmap(null);

		// A new request object for each bind, separate from the view's own holder, carrying the
		// scaled time as its id.
		BitmapViewHolder bitmapViewHolder = new BitmapViewHolder();
		bitmapViewHolder.id = id;
		bitmapViewHolder.imageView = iv;
		bitmapViewHolder.position = position;
		bitmapViewHolder.videoPath = videoPath;

		loadQueue.add(bitmapViewHolder);

	}



	
}
