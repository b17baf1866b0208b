/*
 * Displays a titled web page in a dialog fragment. newInstance stores the title and url.
 * onCreateView inflates and binds the layout, sets the title and loads the url into the WebView,
 * and the close button dismisses. onStart then stretches the window to full width and clears its
 * background.
 */
package com.ixlefen.meeting.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.everytalk.v01.R;

/**
 * Dialog fragment showing a titled web page; title and url are read from its arguments, so they
 * survive recreation.
 */
public class TermsAgreementViewFragment extends DialogFragment {
  String title, url;

  /**
   * Title and url go in the arguments, which the system keeps when it re-creates the dialog.
   */
  public static TermsAgreementViewFragment newInstance(String title, String url) {
    TermsAgreementViewFragment frag = new TermsAgreementViewFragment();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("url", url);
    frag.setArguments(args);

    return frag;
  }

  @BindView(R.id.tvTitle) TextView m_tvTitle;
  @BindView(R.id.webview) WebView m_webview;

  @OnClick({
      R.id.btClose
  })
  void onClose() {
    dismiss();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The title bar must be removed before the dialog's content is set, which for a DialogFragment
    // happens after onCreateView returns.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    View v = inflater.inflate(R.layout.fragment_terms_agreement_view, container, false);
    ButterKnife.bind(this, v);
    title = getArguments().getString("title");
    url = getArguments().getString("url");

    m_tvTitle.setText(title);

    m_webview.loadUrl(url);
    return v;
  }

  @Override
  public void onStart() {
    super.onStart();

    Dialog dialog = getDialog();
    // getDialog() returns null when the fragment is not shown as a dialog, and in that case the
    // window changes are skipped.
    if (dialog != null) {
      WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
      lp.horizontalMargin = 10;
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      dialog.getWindow().setAttributes(lp); // the window is already shown

      // A transparent window background leaves only the inflated layout's own background visible.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }
}
