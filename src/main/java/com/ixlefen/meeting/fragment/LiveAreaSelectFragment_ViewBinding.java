/*
 * Wires LiveAreaSelectFragment's two ImageView fields and three click handlers to the inflated
 * layout: btWorld to onWorld, btDomestic to onDomestic and the vwFragment background to
 * onViewClick. The clickable views are kept so unbind can remove their listeners. unbind may run
 * once and throws if called again.
 */
package com.ixlefen.meeting.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class LiveAreaSelectFragment_ViewBinding implements Unbinder {
  private LiveAreaSelectFragment target;

  private View worldButtonView;

  private View domesticButtonView;

  private View fragmentAreaView;

  public LiveAreaSelectFragment_ViewBinding(final LiveAreaSelectFragment target, View source) {
    this.target = target;

    View view;
    // The required lookups throw at bind time if the layout lacks an id, naming the field or
    // method in the message.
    target.m_ivWorld = Utils.findRequiredViewAsType(source, R.id.ivWorld, "field 'm_ivWorld'", ImageView.class);
    target.m_ivDomestic = Utils.findRequiredViewAsType(source, R.id.ivDomestic, "field 'm_ivDomestic'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btWorld, "method 'onWorld'");
    worldButtonView = view;
    // Debounced, so quick repeated taps are collapsed into one call; each onWorld call also pops
    // the back stack.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWorld();
      }
    });
    view = Utils.findRequiredView(source, R.id.btDomestic, "method 'onDomestic'");
    domesticButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDomestic();
      }
    });
    view = Utils.findRequiredView(source, R.id.vwFragment, "method 'onViewClick'");
    fragmentAreaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick();
      }
    });
  }

  @Override
  public void unbind() {
    LiveAreaSelectFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_ivWorld = null;
    target.m_ivDomestic = null;

    worldButtonView.setOnClickListener(null);
    worldButtonView = null;
    domesticButtonView.setOnClickListener(null);
    domesticButtonView = null;
    fragmentAreaView.setOnClickListener(null);
    fragmentAreaView = null;
  }
}
