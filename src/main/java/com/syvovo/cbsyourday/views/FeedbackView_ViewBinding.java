/*
 * Connects the three FeedbackView buttons to its click methods. The constructor finds each
 * required view by id in the source view and gives it a debouncing listener that calls the
 * matching method on the target. unbind() removes those listeners and drops every reference.
 * unbind() may run only once; a second call throws.
 */
package com.syvovo.cbsyourday.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syvovo.cbsyourday.R;

public class FeedbackView_ViewBinding implements Unbinder {
  private FeedbackView target;

  private View crossView;
  private View positiveView;
  private View negativeView;

  @UiThread
  public FeedbackView_ViewBinding(FeedbackView target) {
    // The one-argument form searches the target's own children for the buttons.
    this(target, target);
  }

  @UiThread
  public FeedbackView_ViewBinding(final FeedbackView target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent and puts the method name in the message, so a
    // layout missing a button fails at bind time rather than at click time.
    view = Utils.findRequiredView(source, R.id.feedback_close, "method 'crossClicked'");
    crossView = view;
    // The debouncing listener drops further clicks until the current one is handled, so a quick
    // double tap does not fire the method twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.crossClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback_positiveText, "method 'positiveClicked'");
    positiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.positiveClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback_negativeText, "method 'negativeClicked'");
    negativeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.negativeClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target doubles as the bound flag: null means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    crossView.setOnClickListener(null);
    crossView = null;
    positiveView.setOnClickListener(null);
    positiveView = null;
    negativeView.setOnClickListener(null);
    negativeView = null;
  }
}
