/*
 * Butter Knife binding for LiveUserFragment. The constructor finds the notifications, bookmark and
 * waiting-room buttons in the inflated view and stores the notifications button into
 * mBtNotifications. It wires each button to its handler through a debouncing click listener. The
 * three views are kept so that unbind can clear their listeners and the field. unbind can run only
 * once, because a second call finds target null and throws.
 */
package com.ixlefen.meeting.fragment;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class LiveUserFragment_ViewBinding implements Unbinder {
  private LiveUserFragment target;

  private View bookmarkView;

  private View notificationsView;

  private View waitingRoomView;

  public LiveUserFragment_ViewBinding(final LiveUserFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description when the layout has no view with this id.
    view = Utils.findRequiredView(source, R.id.btNotifications, "field 'mBtNotifications' and method 'onNotifications'");
    target.mBtNotifications = Utils.castView(view, R.id.btNotifications, "field 'mBtNotifications'", ImageButton.class);
    notificationsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNotifications();
      }
    });
    view = Utils.findRequiredView(source, R.id.btBookmark, "method 'onBookmark'");
    bookmarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBookmark();
      }
    });
    view = Utils.findRequiredView(source, R.id.btWaitingRoom, "method 'onWaitingRoom'");
    waitingRoomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWaitingRoom();
      }
    });
  }

  @Override
  public void unbind() {
    LiveUserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtNotifications = null;

    notificationsView.setOnClickListener(null);
    notificationsView = null;
    bookmarkView.setOnClickListener(null);
    bookmarkView = null;
    waitingRoomView.setOnClickListener(null);
    waitingRoomView = null;
  }
}
