/*
 * Binds an ArticleListFragment's list view and ad banner from a view the caller passes in, usually
 * the fragment's inflated root. Unbind nulls both fields so the fragment no longer holds the
 * views.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.views.AdBanner;

public class ArticleListFragment_ViewBinding implements Unbinder {
  private ArticleListFragment target;

  @UiThread
  public ArticleListFragment_ViewBinding(ArticleListFragment target, View source) {
    this.target = target;

    // Both ids are required; a missing view or a wrong type throws here.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ListView.class);
    target.mAdBanner = Utils.findRequiredViewAsType(source, R.id.article_list_ad, "field 'mAdBanner'", AdBanner.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ArticleListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target makes a second unbind throw.
    this.target = null;

    target.mListView = null;
    target.mAdBanner = null;
  }
}
