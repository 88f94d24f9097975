package com.calravio.pickit.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Thumbnails of the items, each in a view of the given layout.
 */
public class InstagramItemAdapter extends BaseAdapter {
	Context context;
	ArrayList<InstagramItem> items;
	int layout;

	public InstagramItemAdapter(Context context, ArrayList<InstagramItem> items, int layout) {
		this.context = context;
		this.items = items;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		return convertView;
	}
}
