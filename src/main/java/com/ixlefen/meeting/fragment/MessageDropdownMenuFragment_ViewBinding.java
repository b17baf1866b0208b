/*
 * Butter Knife binding for MessageDropdownMenuFragment. The constructor looks up five fields and
 * seven click targets in the inflated view. The two labels and the report row are fields only; the
 * add-friend and block buttons are both fields and click targets. The delete, send, video-call,
 * vwFragment and report views are click targets only. Each click goes through a debouncing
 * listener to the matching fragment method, and the seven views are kept so unbind can detach
 * them.
 */
package com.ixlefen.meeting.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class MessageDropdownMenuFragment_ViewBinding implements Unbinder {
  private MessageDropdownMenuFragment target;

  private View addFriendView;

  private View videoCallView;

  private View msgDeleteView;

  private View msgSendView;

  private View userBlockView;

  private View fragmentView;

  private View reportView;

  public MessageDropdownMenuFragment_ViewBinding(final MessageDropdownMenuFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType finds and casts the view in one step, and fails, naming the field, if
    // the id is missing or the view has another type.
    target.m_tvAddFriend = Utils.findRequiredViewAsType(source, R.id.tvAddFriend, "field 'm_tvAddFriend'", TextView.class);
    target.m_tvUserBlock = Utils.findRequiredViewAsType(source, R.id.tvUserBlock, "field 'm_tvUserBlock'", TextView.class);
    // This view is both a field and a click target, so it is fetched once with findRequiredView
    // and then cast for the field.
    view = Utils.findRequiredView(source, R.id.btAddFriend, "field 'm_btAddFriend' and method 'onAddFriend'");
    target.m_btAddFriend = Utils.castView(view, R.id.btAddFriend, "field 'm_btAddFriend'", ImageButton.class);
    addFriendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddFriend();
      }
    });
    view = Utils.findRequiredView(source, R.id.btUserBlock, "field 'm_btUserBlock' and method 'onUserBlock'");
    target.m_btUserBlock = Utils.castView(view, R.id.btUserBlock, "field 'm_btUserBlock'", ImageButton.class);
    userBlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onUserBlock();
      }
    });
    // The report row is bound only as a field; the fragment's updateMenuState sets its visibility.
    target.m_llReport = Utils.findRequiredViewAsType(source, R.id.llReport, "field 'm_llReport'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btMsgDelete, "method 'onMsgDelete'");
    msgDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMsgDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.btMsgSend, "method 'onMsgSend'");
    msgSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMsgSend();
      }
    });
    view = Utils.findRequiredView(source, R.id.btVideoCall, "method 'onVideoCall'");
    videoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVideoCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.vwFragment, "method 'onViewClick'");
    fragmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btReport, "method 'onReportClick'");
    reportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReportClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Nulls every field the constructor set and detaches all seven listeners, so the views no
    // longer reference the fragment. A second call throws because target is already null.
    MessageDropdownMenuFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_tvAddFriend = null;
    target.m_tvUserBlock = null;
    target.m_btAddFriend = null;
    target.m_btUserBlock = null;
    target.m_llReport = null;

    addFriendView.setOnClickListener(null);
    addFriendView = null;
    userBlockView.setOnClickListener(null);
    userBlockView = null;
    msgDeleteView.setOnClickListener(null);
    msgDeleteView = null;
    msgSendView.setOnClickListener(null);
    msgSendView = null;
    videoCallView.setOnClickListener(null);
    videoCallView = null;
    fragmentView.setOnClickListener(null);
    fragmentView = null;
    reportView.setOnClickListener(null);
    reportView = null;
  }
}
