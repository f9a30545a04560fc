package com.android.geakmusic.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out in one row and scrolls sideways (drag and fling), like the
 * search page's row of source tabs. Only the items in sight are attached; items scrolled out
 * are handed back to the adapter as convert views. A tap on an item calls the
 * OnItemClickListener, and setSelection scrolls the item to the left edge.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Scroll offset of the row: the content x shown at the left padding edge. */
	private int mCurrentX = 0;
	/** Offset asked for by a drag or fling, applied at the next layout. */
	private int mNextX = 0;
	/** Adapter position of the first attached child, or the anchor when none is attached. */
	private int mLeftPosition = 0;
	/** Content x of the left side of the item at mLeftPosition. */
	private int mLeftX = 0;
	/** Content x of the right side of the last item, or -1 while it is not known. */
	private int mContentEnd = -1;
	private int mSelectedPosition = INVALID_POSITION;
	private int mPendingSelection = INVALID_POSITION;
	private boolean mDataChanged = false;
	private Scroller mScroller;
	private GestureDetector mGesture;
	private Queue<View> mRemovedViewQueue = new LinkedList<View>();

	private DataSetObserver mDataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mNextX = 0;
			invalidate();
			requestLayout();
		}
	};

	private Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mRemovedViewQueue.clear();
		mScroller.forceFinished(true);
		mCurrentX = 0;
		mNextX = 0;
		mSelectedPosition = INVALID_POSITION;
		mPendingSelection = INVALID_POSITION;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		int index = mSelectedPosition - mLeftPosition;
		if (mSelectedPosition == INVALID_POSITION || index < 0 || index >= getChildCount()) {
			return null;
		}
		return getChildAt(index);
	}

	/**
	 * Selects the item and scrolls the row so that it starts at the left edge, as far as the
	 * row can scroll.
	 */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		mSelectedPosition = position;
		mPendingSelection = position;
		requestLayout();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode != MeasureSpec.EXACTLY || widthMode == MeasureSpec.UNSPECIFIED) {
			// Wraps the first item: the row is as tall as its items.
			int itemWidth = 0;
			int itemHeight = 0;
			if (mAdapter != null && mAdapter.getCount() > 0) {
				View child = obtainView(0);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemWidth = child.getMeasuredWidth();
				itemHeight = child.getMeasuredHeight();
				recycleView(child);
			}
			if (heightMode != MeasureSpec.EXACTLY) {
				int height = itemHeight + getPaddingTop() + getPaddingBottom();
				heightSize = heightMode == MeasureSpec.AT_MOST ? Math.min(height, heightSize)
						: height;
			}
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				widthSize = itemWidth + getPaddingLeft() + getPaddingRight();
			}
		}
		setMeasuredDimension(Math.max(widthSize, getSuggestedMinimumWidth()),
				Math.max(heightSize, getSuggestedMinimumHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}

		if (mDataChanged || changed) {
			// Rebuilds the row from the first item, keeping the scroll offset.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				recycleView(getChildAt(i));
			}
			removeAllViewsInLayout();
			mLeftPosition = 0;
			mLeftX = 0;
			mContentEnd = -1;
			mDataChanged = false;
		}

		if (mPendingSelection != INVALID_POSITION) {
			if (mPendingSelection < mAdapter.getCount()) {
				mScroller.forceFinished(true);
				mNextX = itemLeft(mPendingSelection);
			}
			mPendingSelection = INVALID_POSITION;
		}

		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}

		int x = clampX(mNextX);
		removeNonVisibleItems(x);
		fillListRight(x);
		// The end of the row may have come into sight: scroll no further than it.
		int clamped = clampX(x);
		if (clamped != x) {
			x = clamped;
			removeNonVisibleItems(x);
			mScroller.forceFinished(true);
		}
		fillListLeft(x);
		positionItems(x);
		mCurrentX = x;
		mNextX = x;

		if (!mScroller.isFinished()) {
			post(mRequestLayout);
		}
	}

	private int visibleWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int maxX() {
		if (mContentEnd < 0) {
			return Integer.MAX_VALUE;
		}
		return Math.max(0, mContentEnd - visibleWidth());
	}

	private int clampX(int x) {
		if (x < 0) {
			return 0;
		}
		return Math.min(x, maxX());
	}

	private View obtainView(int position) {
		View convertView = mAdapter.getViewTypeCount() == 1 ? mRemovedViewQueue.poll() : null;
		View child = mAdapter.getView(position, convertView, this);
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}
		return child;
	}

	private void recycleView(View child) {
		if (mAdapter != null && mAdapter.getViewTypeCount() == 1) {
			mRemovedViewQueue.offer(child);
		}
	}

	private void measureChild(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		int widthSpec;
		if (params.width >= 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int heightSpec;
		if (params.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	/** Width of the item at position, measured through a view from the adapter. */
	private int measureItemWidth(int position) {
		View child = obtainView(position);
		measureChild(child);
		int width = child.getMeasuredWidth();
		recycleView(child);
		return width;
	}

	/** Content x of the left side of the item at position. */
	private int itemLeft(int position) {
		int x = mLeftX;
		if (position >= mLeftPosition) {
			int attached = Math.min(position - mLeftPosition, getChildCount());
			for (int i = 0; i < attached; i++) {
				x += getChildAt(i).getMeasuredWidth();
			}
			for (int i = mLeftPosition + attached; i < position; i++) {
				x += measureItemWidth(i);
			}
		} else {
			for (int i = mLeftPosition - 1; i >= position; i--) {
				x -= measureItemWidth(i);
			}
		}
		return x;
	}

	/** Detaches the children that are wholly outside [x, x + visible width). */
	private void removeNonVisibleItems(int x) {
		int end = x + visibleWidth();
		while (getChildCount() > 0) {
			View child = getChildAt(0);
			int childRight = mLeftX + child.getMeasuredWidth();
			if (childRight > x) {
				break;
			}
			mLeftX = childRight;
			mLeftPosition++;
			removeViewInLayout(child);
			recycleView(child);
		}
		int childLeft = mLeftX;
		int keep = 0;
		while (keep < getChildCount() && childLeft < end) {
			childLeft += getChildAt(keep).getMeasuredWidth();
			keep++;
		}
		while (getChildCount() > keep) {
			View child = getChildAt(getChildCount() - 1);
			removeViewInLayout(child);
			recycleView(child);
		}
	}

	private void fillListRight(int x) {
		int end = x + visibleWidth();
		int count = mAdapter.getCount();
		int position = mLeftPosition + getChildCount();
		int rightX = mLeftX;
		for (int i = 0; i < getChildCount(); i++) {
			rightX += getChildAt(i).getMeasuredWidth();
		}
		while (rightX < end && position < count) {
			View child = obtainView(position);
			measureChild(child);
			int width = child.getMeasuredWidth();
			if (getChildCount() == 0 && rightX + width <= x) {
				// Wholly left of the view: move the anchor past it.
				recycleView(child);
				mLeftX += width;
				mLeftPosition++;
			} else {
				addViewInLayout(child, -1, child.getLayoutParams(), true);
			}
			rightX += width;
			position++;
		}
		if (position >= count) {
			mContentEnd = rightX;
		}
	}

	private void fillListLeft(int x) {
		int end = x + visibleWidth();
		while (mLeftX > x && mLeftPosition > 0) {
			View child = obtainView(mLeftPosition - 1);
			measureChild(child);
			int width = child.getMeasuredWidth();
			mLeftPosition--;
			mLeftX -= width;
			if (getChildCount() == 0 && mLeftX >= end) {
				// Wholly right of the view: only the anchor moves.
				recycleView(child);
			} else {
				addViewInLayout(child, 0, child.getLayoutParams(), true);
			}
		}
	}

	private void positionItems(int x) {
		int left = getPaddingLeft() + mLeftX - x;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(left, top, left + width, top + child.getMeasuredHeight());
			left += width;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGesture.onTouchEvent(event);
		return handled || super.onTouchEvent(event);
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// The row keeps a sideways drag from a scrolling parent.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			int max = maxX() == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : maxX();
			mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, max, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
						&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
					int position = mLeftPosition + i;
					performItemClick(child, position, mAdapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	};
}
