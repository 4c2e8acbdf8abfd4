/*
 * Binds PhotoSendActivity's toolbar field and clears it again through ButterKnife's Unbinder
 * contract. The one-argument constructor searches the whole window through its decor view.
 */
package com.syvovo.cbsyourday.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;

/**
 * Fills mToolbar from the activity's decor view unless a source view is given; the view must be
 * in the layout.
 */
public class PhotoSendActivity_ViewBinding implements Unbinder {
  private PhotoSendActivity target;

  @UiThread
  public PhotoSendActivity_ViewBinding(PhotoSendActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhotoSendActivity_ViewBinding(PhotoSendActivity target, View source) {
    this.target = target;

    // Throws if R.id.toolbar is missing or is not a Toolbar; the quoted name appears in that
    // error.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoSendActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the field, so any second unbind throws above.
    this.target = null;

    target.mToolbar = null;
  }
}
