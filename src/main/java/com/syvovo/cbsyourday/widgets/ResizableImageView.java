/*
 * Measures the image at the full width the spec offers, with a height scaled to keep the
 * drawable's aspect ratio. With no drawable, or a drawable without a positive intrinsic width, the
 * height set through setEmptyHeight is used instead, which is 0 by default.
 */
package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
	private int mEmptyHeight = 0;

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEmptyHeight(int height) {
		// Only read in onMeasure, so a new value shows on the next measure pass.
		mEmptyHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Drawable d = getDrawable();

		if (d != null) {
			// keep the drawable's aspect ratio at the full available width
			final int width = View.MeasureSpec.getSize(widthMeasureSpec);
			final int intrinsicWidth = d.getIntrinsicWidth();
			
			// Drawables with no intrinsic size report a width of -1, and a width of 0 would divide
			// by zero.
			if (intrinsicWidth > 0) {
				// Example: a 200x100 drawable in a 600 px width gives 100*600/200 = 300.
				// Multiplying first keeps integer precision, and the result is truncated.
				final int height = d.getIntrinsicHeight() * width / intrinsicWidth;
				setMeasuredDimension(width, height);
			} else {
				setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
						mEmptyHeight);
			}
		} else {
			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
					mEmptyHeight);
		}
	}
}
