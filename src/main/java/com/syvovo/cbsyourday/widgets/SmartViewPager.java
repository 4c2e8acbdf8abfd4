package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager that can support left-right navigation AND up-down scrolling.
 * 
 * When a scroll movement is detected, if the X axis is dominant, horizontal scroll is performed 
 * otherwise, if the Y axis is dominant, returns all further events to children views
 *
 */
public class SmartViewPager extends ViewPager {

	private GestureDetector mGestureDetector;
	private boolean mIsLockOnHorizontalAxis = false;

	public SmartViewPager(Context context) {
		this(context, null);
	}

	public SmartViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGestureDetector = new GestureDetector(context, new XScrollDetector());
	}

	/**
	 * Listens for scroll gestures and when a scroll movement is detected, if the X axis is 
	 * dominant, horizontal scroll is performed otherwise, if the Y axis is dominant, returns 
	 * all further events to children views
	 */
	private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean isXDominant = false;
			
			// GestureDetector returns this value from onTouchEvent, so a horizontally dominant
			// scroll sets the lock.
			isXDominant = (Math.abs(distanceX) > Math.abs(distanceY)) ? true : false;
			
			return isXDominant;
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager#onTouchEvent(android.view.MotionEvent)
	 * Locks view in horizontal axis and disallows interception of touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Once locked, the detector is no longer consulted, so the lock lasts for the rest of the
		// gesture.
		if (!mIsLockOnHorizontalAxis) {
			mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event);
		}

		// The lock resets only on ACTION_UP; an ACTION_CANCEL leaves it set until the next
		// release.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mIsLockOnHorizontalAxis = false;
		}

		// While locked, parents such as vertical scrollers cannot steal the gesture; otherwise
		// they may intercept vertical drags.
		getParent().requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);
		return super.onTouchEvent(event);
	}
}
