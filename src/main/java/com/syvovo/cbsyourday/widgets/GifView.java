package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF, given as a Movie, in a loop, centred in the view's padded area. With no
 * movie the view stays empty.
 */
public class GifView extends View {
	private Movie mMovie;
	private long mMovieStart;

	public GifView(Context context) {
		super(context);
		init();
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Movie cannot draw on a hardware-accelerated canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovie(Movie movie) {
		mMovie = movie;
		// 0 marks the start as unset, so the next draw starts the loop from the first frame.
		mMovieStart = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null) {
			return;
		}

		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		// A GIF that gives no duration is shown as a still picture.
		int duration = mMovie.duration();
		// Elapsed time wraps around the duration: 2500 ms into a 1000 ms GIF shows the frame at
		// 500 ms.
		mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);

		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// A movie larger than the padded area gets a negative offset and spills out equally on
		// both sides.
		mMovie.draw(canvas, getPaddingLeft() + (contentWidth - mMovie.width()) / 2f,
				getPaddingTop() + (contentHeight - mMovie.height()) / 2f);

		// the next frame
		invalidate();
	}
}
