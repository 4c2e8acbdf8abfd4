/*
 * Binds ArticleFragment's banner and WebView fields to views found by id under the given root,
 * failing when either is missing or of the wrong type. unbind nulls both fields and forgets the
 * fragment, so a second unbind throws.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.views.AdBanner;
import com.syvovo.cbsyourday.widgets.ObservableWebView;

public class ArticleFragment_ViewBinding implements Unbinder {
  private ArticleFragment target;

  @UiThread
  public ArticleFragment_ViewBinding(ArticleFragment target, View source) {
    this.target = target;

    target.mAdBanner = Utils.findRequiredViewAsType(source, R.id.ad_container, "field 'mAdBanner'", AdBanner.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview_article, "field 'mWebView'", ObservableWebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ArticleFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdBanner = null;
    target.mWebView = null;
  }
}
