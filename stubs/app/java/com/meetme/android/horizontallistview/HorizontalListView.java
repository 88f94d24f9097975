// Stands in for com.meetme.android.horizontallistview.HorizontalListView (MeetMe's
// HorizontalListView library, not on Maven Central): an AdapterView that lays its adapter's views
// side by side and scrolls them horizontally. Only what the app calls; items share the width of
// the first one.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends AdapterView<ListAdapter> {
	ListAdapter adapter;
	int scrollX = 0;
	int itemWidth = 0;
	int firstPosition = 0;
	boolean dataChanged = true;
	final List<View> recycled = new ArrayList<View>();
	final GestureDetector gestureDetector;

	final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			scrollX = 0;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drags and taps only: there is no fling in this stub, unlike MeetMe's HorizontalListView,
		// which keeps scrolling after a fling.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollBy((int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollX = 0;
		itemWidth = 0;
		removeAllViewsInLayout();
		recycled.clear();
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// No view is ever reported as selected in this stub, and setSelection below scrolls
		// instead; MeetMe's HorizontalListView records the selected position and returns that
		// item's child here.
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollX = position * itemWidth;
		requestLayout();
	}

	void scrollBy(int dx) {
		scrollX += dx;
		requestLayout();
	}

	View obtainView(int position) {
		View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
		return addAndMeasure(adapter.getView(position, convertView, this));
	}

	View addAndMeasure(View child) {
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		addViewInLayout(child, -1, lp, true);
		child.measure(widthSpec, heightSpec);
		return child;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Cells still on screen keep their position and are not bound again; after a data
		// change every cell is bound anew.
		SparseArray<View> shown = new SparseArray<View>();
		for (int i = 0; i < getChildCount(); i++) {
			if (dataChanged) {
				recycled.add(getChildAt(i));
			} else {
				shown.put(firstPosition + i, getChildAt(i));
			}
		}
		dataChanged = false;
		removeAllViewsInLayout();
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int count = adapter.getCount();
		int width = right - left;
		if (itemWidth <= 0) {
			View first = obtainView(0);
			itemWidth = Math.max(1, first.getMeasuredWidth());
			removeViewInLayout(first);
			recycled.add(first);
		}
		// Keeps the strip inside its ends
		scrollX = Math.max(0, Math.min(scrollX, count * itemWidth - width));
		firstPosition = scrollX / itemWidth;
		int x = getPaddingLeft() + firstPosition * itemWidth - scrollX;
		for (int i = 0; i < shown.size(); i++) {
			int position = shown.keyAt(i);
			if (position < firstPosition || position >= count || x + (position - firstPosition) * itemWidth >= width) {
				recycled.add(shown.valueAt(i));
			}
		}
		for (int position = firstPosition; position < count && x < width; position++) {
			View kept = shown.get(position);
			View child = kept != null ? addAndMeasure(kept) : obtainView(position);
			child.layout(x, getPaddingTop(), x + itemWidth, getPaddingTop() + child.getMeasuredHeight());
			x += itemWidth;
		}
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}
}
