/*
 * Forwards each scroll change to one optional listener after the WebView has handled it, and
 * caches the vertical scroll range each time it is computed so callers can find how far the
 * content can scroll. A null callback means scroll changes are not forwarded.
 */
package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView
{
	private OnScrollChangedCallback mOnScrollChangedCallback;

	private int mScrollRange = 0;

	@SuppressWarnings("unused")
	public ObservableWebView(final Context context)
	{
		super(context);
	}

	@SuppressWarnings("unused")
	public ObservableWebView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressWarnings("unused")
	public ObservableWebView(final Context context, final AttributeSet attrs,
			final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl,
			final int oldt)
	{
		// The base class runs first, so the listener sees offsets the WebView has already applied.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null)
			mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
	}

	public OnScrollChangedCallback getOnScrollChangedCallback()
	{
		return mOnScrollChangedCallback;
	}

	// Remembers the last computed range so getScrollRange() can use it
	@Override
	protected int computeVerticalScrollRange() {
		// Stays 0 until this method is first called.
		mScrollRange = super.computeVerticalScrollRange();

		return mScrollRange;
	}

	public int getScrollRange(){
		// Example: a range of 3000 px and a view height of 800 px gives 2200, the largest top
		// offset. Before any range is cached, the result is the negated height.
		return mScrollRange - getHeight();
	}

	public void setOnScrollChangedCallback(
			final OnScrollChangedCallback onScrollChangedCallback)
	{
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	/**
	 * Impliment in the activity/fragment/view that you want to listen to the
	 * webview
	 */
	public static interface OnScrollChangedCallback
	{
		public void onScroll(int l, int t, int oldl, int oldt);
	}
}
