/*
 * Wires the two @BindView fields of ArticleCategoriesFragment. The constructor looks up each
 * required id in the source view, checks it against the expected type and stores it in the
 * fragment's field. unbind sets both fields back to null and drops the target reference.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;

public class ArticleCategoriesFragment_ViewBinding implements Unbinder {
  private ArticleCategoriesFragment target;

  @UiThread
  public ArticleCategoriesFragment_ViewBinding(ArticleCategoriesFragment target, View source) {
    this.target = target;

    target.mContentView = Utils.findRequiredViewAsType(source, R.id.linearlayout_categories_container, "field 'mContentView'", LinearLayout.class);
    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ArticleCategoriesFragment target = this.target;
    // A second unbind finds the target already null and throws, so each binding may be unbound
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentView = null;
    target.mSwipeLayout = null;
  }
}
