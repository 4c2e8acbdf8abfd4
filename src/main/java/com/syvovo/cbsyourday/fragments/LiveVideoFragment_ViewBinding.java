/*
 * Copies the layout's player view into the fragment's mPlayerUI field when the view is created,
 * and clears that field on unbind. Unbind can run only once: the first call nulls target, so a
 * second call finds it null and throws.
 */
package com.syvovo.cbsyourday.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.syvovo.cbsyourday.R;

public class LiveVideoFragment_ViewBinding implements Unbinder {
  private LiveVideoFragment target;

  @UiThread
  public LiveVideoFragment_ViewBinding(LiveVideoFragment target, View source) {
    this.target = target;

    // Throws if the layout has no jalvilixPlayer view of type JalvilixPlayerUI.
    target.mPlayerUI = Utils.findRequiredViewAsType(source, R.id.jalvilixPlayer, "field 'mPlayerUI'", JalvilixPlayerUI.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LiveVideoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the field is nulled, so any repeated unbind fails at the check
    // above instead of touching the fragment again.
    this.target = null;

    target.mPlayerUI = null;
  }
}
