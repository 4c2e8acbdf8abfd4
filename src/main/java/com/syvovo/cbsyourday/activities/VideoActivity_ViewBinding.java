/*
 * Attaches VideoActivity's ad player view to its mAdPlayer field and detaches it later. The
 * one-argument constructor searches from the window's decor view. unbind clears the field and the
 * target, and throws if it is called again.
 */
package com.syvovo.cbsyourday.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.widgets.AdPlayer;

public class VideoActivity_ViewBinding implements Unbinder {
  private VideoActivity target;

  @UiThread
  public VideoActivity_ViewBinding(VideoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoActivity_ViewBinding(VideoActivity target, View source) {
    this.target = target;

    // Throws if the layout has no R.id.adplayer view or that view is not an AdPlayer.
    target.mAdPlayer = Utils.findRequiredViewAsType(source, R.id.adplayer, "field 'mAdPlayer'", AdPlayer.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdPlayer = null;
  }
}
