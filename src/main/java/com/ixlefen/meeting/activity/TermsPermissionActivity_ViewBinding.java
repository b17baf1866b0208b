/*
 * Binds the terms screen's views to a TermsPermissionActivity and wires each control to one of its
 * handlers. Each view is looked up by id, and the checkboxes and start button are stored in the
 * activity's fields. The all-agree box calls onAgreeAll, and the four other boxes share
 * onCheckChanged. The start button calls onStartClick, and the four agreement buttons share
 * onShowAgreement. Every bound view is also kept in a private field so that unbind can remove its
 * listener. unbind works only once; a second call throws.
 */
package com.ixlefen.meeting.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class TermsPermissionActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are live; unbind sets it to null, which is how a repeated unbind
   * is detected.
   */
  private TermsPermissionActivity target;

  /**
   * The viewX fields hold the raw views only so that unbind can remove their listeners; each is
   * set to null afterwards.
   */
  private View viewCbAgreeAll;

  private View viewCbUsageAgreement;

  private View viewCbPrivacyPolicy;

  private View viewCbLocationService;

  private View viewCbOperatorAccess;

  private View viewBtStart;

  private View viewBtUsageAgreement;

  private View viewBtPrivacyPolicy;

  private View viewBtLocationService;

  private View viewBtOperatorAccess;

  public TermsPermissionActivity_ViewBinding(final TermsPermissionActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when source has no view with this id, and the description string
    // names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.cbAgreeAll, "field 'm_cbAgreeAll' and method 'onAgreeAll'");
    // castView fails with the same kind of description if the view found is not a CheckBox.
    target.m_cbAgreeAll = Utils.castView(view, R.id.cbAgreeAll, "field 'm_cbAgreeAll'", CheckBox.class);
    viewCbAgreeAll = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The new checked state is not passed on; onAgreeAll takes no argument.
        target.onAgreeAll();
      }
    });
    view = Utils.findRequiredView(source, R.id.cbUsageAgreement, "field 'm_cbUsageAgreement' and method 'onCheckChanged'");
    target.m_cbUsageAgreement = Utils.castView(view, R.id.cbUsageAgreement, "field 'm_cbUsageAgreement'", CheckBox.class);
    viewCbUsageAgreement = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The usage, privacy, location and operator boxes all call the same onCheckChanged, so the
        // handler does not learn which box changed.
        target.onCheckChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.cbPrivacyPolicy, "field 'm_cbPrivacyPolicy' and method 'onCheckChanged'");
    target.m_cbPrivacyPolicy = Utils.castView(view, R.id.cbPrivacyPolicy, "field 'm_cbPrivacyPolicy'", CheckBox.class);
    viewCbPrivacyPolicy = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.cbLocationService, "field 'm_cbLocationService' and method 'onCheckChanged'");
    target.m_cbLocationService = Utils.castView(view, R.id.cbLocationService, "field 'm_cbLocationService'", CheckBox.class);
    viewCbLocationService = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.cbOperatorAccess, "field 'm_cbOperatorAccess' and method 'onCheckChanged'");
    target.m_cbOperatorAccess = Utils.castView(view, R.id.cbOperatorAccess, "field 'm_cbOperatorAccess'", CheckBox.class);
    viewCbOperatorAccess = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.btStart, "field 'm_btStart' and method 'onStartClick'");
    target.m_btStart = Utils.castView(view, R.id.btStart, "field 'm_btStart'", Button.class);
    viewBtStart = view;
    // DebouncingOnClickListener ignores clicks that arrive too soon after one it has handled, so a
    // quick double tap calls onStartClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStartClick();
      }
    });
    // The four agreement buttons have no activity field; only their click listener is bound, so
    // unbind only clears that listener.
    view = Utils.findRequiredView(source, R.id.btUsageAgreement, "method 'onShowAgreement'");
    viewBtUsageAgreement = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // castParam casts the clicked view to Button; all four buttons share onShowAgreement, so
        // this Button is how the handler tells them apart.
        target.onShowAgreement(Utils.castParam(v, "doClick", 0, "onShowAgreement", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btPrivacyPolicy, "method 'onShowAgreement'");
    viewBtPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowAgreement(Utils.castParam(v, "doClick", 0, "onShowAgreement", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btLocationService, "method 'onShowAgreement'");
    viewBtLocationService = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowAgreement(Utils.castParam(v, "doClick", 0, "onShowAgreement", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btOperatorAccess, "method 'onShowAgreement'");
    viewBtOperatorAccess = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowAgreement(Utils.castParam(v, "doClick", 0, "onShowAgreement", 0, Button.class));
      }
    });
  }

  @Override
  public void unbind() {
    TermsPermissionActivity target = this.target;
    // A second unbind, or unbind after a failed bind, finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the work below so that any later call hits the check above.
    this.target = null;

    // Clearing the activity's fields drops its references to views that belong to the layout being
    // torn down.
    target.m_cbAgreeAll = null;
    target.m_cbUsageAgreement = null;
    target.m_cbPrivacyPolicy = null;
    target.m_cbLocationService = null;
    target.m_cbOperatorAccess = null;
    target.m_btStart = null;

    ((CompoundButton) viewCbAgreeAll).setOnCheckedChangeListener(null);
    viewCbAgreeAll = null;
    ((CompoundButton) viewCbUsageAgreement).setOnCheckedChangeListener(null);
    viewCbUsageAgreement = null;
    ((CompoundButton) viewCbPrivacyPolicy).setOnCheckedChangeListener(null);
    viewCbPrivacyPolicy = null;
    ((CompoundButton) viewCbLocationService).setOnCheckedChangeListener(null);
    viewCbLocationService = null;
    ((CompoundButton) viewCbOperatorAccess).setOnCheckedChangeListener(null);
    viewCbOperatorAccess = null;
    viewBtStart.setOnClickListener(null);
    viewBtStart = null;
    viewBtUsageAgreement.setOnClickListener(null);
    viewBtUsageAgreement = null;
    viewBtPrivacyPolicy.setOnClickListener(null);
    viewBtPrivacyPolicy = null;
    viewBtLocationService.setOnClickListener(null);
    viewBtLocationService = null;
    viewBtOperatorAccess.setOnClickListener(null);
    viewBtOperatorAccess = null;
  }
}
