package com.android.geakmusic.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A ScrollView that takes a touch only for an up or down drag. A sideways or short move is left
 * to the page inside it, so its buttons and anything that scrolls sideways keep their touches.
 */
public class VerticalScrollView extends ScrollView {

	private float mDownX;
	private float mDownY;
	private int mTouchSlop;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// The ScrollView notes where the touch began; it takes the touch only to stop a fling.
			return super.onInterceptTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (dy <= mTouchSlop || dy <= dx) {
				return false;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
