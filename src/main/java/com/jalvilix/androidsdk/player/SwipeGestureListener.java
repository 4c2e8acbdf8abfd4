/*
 * Turns touches into four-way swipe callbacks. onTouch passes each event to a GestureDetector,
 * whose fling callback picks the dominant axis and calls the subclass's onSwipe when fixed
 * distance and speed limits are exceeded.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract class SwipeGestureListener implements View.OnTouchListener {
	/**
	 * Pixels of travel and pixels per second that a fling must exceed along its dominant axis.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MIN_VELOCITY = 200;

	private final GestureDetector detector;

	public SwipeGestureListener(final Context context) {
		detector = new GestureDetector(context, new GestureListener());
	}

	public abstract void onSwipe(JalvilixVideoUI.SwipeDirection direction);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture from its first touch, so the detector goes on to
			// report the fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try{
				float diffX = e2.getX() - e1.getX();
				float diffY = e1.getY() - e2.getY();
				// A tie goes to the horizontal branch. For example, a fling from (100, 500) to
				// (110, 300) moves 200 up and 10 across, so it is vertical and, if fast enough,
				// gives SWIPE_UP.
				if (Math.abs(diffY) > Math.abs(diffX)) {
					if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
						onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_UP);
					} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
						onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_DOWN);
					}
				} else {
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
						onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_LEFT);
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
						onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_RIGHT);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return false;
		}
	}
}
