/*
 * Shows a web page inside a WebView that this fragment builds in code and adds to the FrameLayout
 * returned by the base fragment's view, with a waiting view shown until a page finishes loading.
 * newInstance stores the URL and title as arguments. onCreateView reads the URL back, passes it
 * through SystemUtils.buildUrlWithAdobeParams and loads it, and getActionBarTitle reads the title.
 * Back presses step back through the WebView's history before the caller handles them. The WebView
 * is paused and resumed with the fragment and destroyed in onDestroy, so onPause and onResume rely
 * on onCreateView having already created it.
 */
package com.syvovo.cbsyourday.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvovo.cbsyourday.interfaces.BackButtonListener;
import com.syvovo.cbsyourday.network.SyvoVoWebViewClient;
import com.syvovo.cbsyourday.utils.SystemUtils;

public class WebViewFragment extends BaseFragment implements BackButtonListener {

	//////////////////////////////////////////////////////////////////////
	// Constants

	/** [String, required] The URL to load in the WebView. */
	public static final String BUNDLE_URL = "bundle.url";

	/** [String, required] The title to display in the ActionBar. */
	public static final String BUNDLE_TITLE = "bundle.title";

	//////////////////////////////////////////////////////////////////////
	// Variables

    private WebView mWebView;

	//////////////////////////////////////////////////////////////////////
	// Constructors

	public static WebViewFragment newInstance(String url, String title) {
		WebViewFragment fragment = new WebViewFragment();

		Bundle args = new Bundle();
		args.putString(WebViewFragment.BUNDLE_URL, url);
		args.putString(WebViewFragment.BUNDLE_TITLE, title);

		fragment.setArguments(args);
		return fragment;
	}

	//////////////////////////////////////////////////////////////////////
	// Private Methods

	private String getUrl() {
		// Reads the argument set by newInstance, so the fragment needs that Bundle, and adds
		// parameters through SystemUtils before the URL is loaded.
		return SystemUtils.buildUrlWithAdobeParams(getArguments().getString(BUNDLE_URL));
	}

	//////////////////////////////////////////////////////////////////////
	// BackButton Methods

	@Override
	public boolean onBackPressed() {
		// Returning true marks the press as consumed, while false lets the caller handle it, as
		// happens when there is no WebView or it is already on the first page of its history.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else {
			return false;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// BaseFragment Overrides

	@Override
	protected int getLayoutResource() {
		// onCreateView casts the base fragment's view to FrameLayout, so whatever the base class
		// builds for this value must be a FrameLayout.
		return 0;
	}

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        // The fragment can outlive its view, so a WebView from an earlier view creation is
        // destroyed here before its reference is replaced.
        if (mWebView != null) {
            mWebView.destroy();
        }

        mWebView = new WebView(getActivity());
        // Index 0 puts the WebView at the bottom of the FrameLayout, so the frame's other children
        // draw on top of it.
        view.addView(mWebView, 0);

        toggleWaitingView(true);

        SyvoVoWebViewClient syvoVoWebViewClient = new SyvoVoWebViewClient(getContext()){
			@Override
			public void onPageFinished(WebView view, String url) {
				// The callback can arrive after the fragment has been detached, and this check
				// keeps it from touching the waiting view then.
				if (!WebViewFragment.this.isAdded()) return;
				toggleWaitingView(false);
			}
		};
		mWebView.setWebViewClient(syvoVoWebViewClient);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loading so that the first page's finish callback reaches it and
        // hides the waiting view.
        mWebView.loadUrl(getUrl());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

	@Override
	public void onResume() {
		mWebView.onResume();
		super.onResume();
	}

    @Override
    public void onDestroy() {
        // Nulling the field after destroy makes onBackPressed's null check treat the WebView as
        // gone.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }

    @Override
	public String getActionBarTitle() {
		return getArguments().getString(BUNDLE_TITLE);
	}

}
