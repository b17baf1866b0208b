/*
 * Binds the title TextView and WebView fields of TermsAgreementViewFragment to views under the
 * source view, and routes debounced close clicks to onClose; unbind clears them.
 */
package com.ixlefen.meeting.dialog;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class TermsAgreementViewFragment_ViewBinding implements Unbinder {
  private TermsAgreementViewFragment target;

  private View viewClose;

  public TermsAgreementViewFragment_ViewBinding(final TermsAgreementViewFragment target,
      View source) {
    this.target = target;

    View view;
    // These lookups throw if an id is missing under source or belongs to a view of another type.
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'm_tvTitle'", TextView.class);
    target.m_webview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'm_webview'", WebView.class);
    view = Utils.findRequiredView(source, R.id.btClose, "method 'onClose'");
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClose();
      }
    });
  }

  @Override
  public void unbind() {
    TermsAgreementViewFragment target = this.target;
    // Calling unbind twice throws. The first call nulls both fields and detaches the close
    // listener, so the view no longer reaches the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_tvTitle = null;
    target.m_webview = null;

    viewClose.setOnClickListener(null);
    viewClose = null;
  }
}
