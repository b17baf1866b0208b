/*
 * Wires ProfileEventDialog's three hint fields, its toggle button and its go-to-profile click to
 * views under the source view, and clears them in unbind. Clicks go through debounced listeners to
 * onDontShowToday and onGotoProfile.
 */
package com.ixlefen.meeting.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class ProfileEventDialog_ViewBinding implements Unbinder {
  private ProfileEventDialog target;

  private View viewDontShowToday;

  private View viewGotoProfile;

  public ProfileEventDialog_ViewBinding(final ProfileEventDialog target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if its id is absent under source or the view has a different
    // type.
    target.m_tvHint1 = Utils.findRequiredViewAsType(source, R.id.tvHint1, "field 'm_tvHint1'", TextView.class);
    target.m_tvHint2 = Utils.findRequiredViewAsType(source, R.id.tvHint2, "field 'm_tvHint2'", TextView.class);
    target.m_tvHint3 = Utils.findRequiredViewAsType(source, R.id.tvHint3, "field 'm_tvHint3'", TextView.class);
    // The toggle button is both a field and a click target, so one lookup feeds both the cast
    // field and the listener. The go-to-profile button is only a click target.
    view = Utils.findRequiredView(source, R.id.btDontShowToday, "field 'm_btDontShowToday' and method 'onDontShowToday'");
    target.m_btDontShowToday = Utils.castView(view, R.id.btDontShowToday, "field 'm_btDontShowToday'", Button.class);
    viewDontShowToday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDontShowToday();
      }
    });
    view = Utils.findRequiredView(source, R.id.btGotoProfile, "method 'onGotoProfile'");
    viewGotoProfile = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGotoProfile();
      }
    });
  }

  @Override
  public void unbind() {
    ProfileEventDialog target = this.target;
    // A second unbind throws. Otherwise the fields are nulled and the listeners detached, so the
    // views no longer call into the dialog.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_tvHint1 = null;
    target.m_tvHint2 = null;
    target.m_tvHint3 = null;
    target.m_btDontShowToday = null;

    viewDontShowToday.setOnClickListener(null);
    viewDontShowToday = null;
    viewGotoProfile.setOnClickListener(null);
    viewGotoProfile = null;
  }
}
