/*
 * Wires the read-all and delete-all buttons in the given view to the target's onReadAll and
 * onDeleteAll handlers. Each button is looked up as a required view, kept in a field, and given a
 * debouncing click listener that calls one handler. unbind is empty, so the listeners and the
 * target reference stay attached.
 */
package com.ixlefen.meeting.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class MessageListFragment_ViewBinding implements Unbinder {
  private MessageListFragment target;

  private View viewReadAll;

  private View viewDeleteAll;

  public MessageListFragment_ViewBinding(final MessageListFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btReadAll, "method 'onReadAll'");
    viewReadAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReadAll();
      }
    });
    view = Utils.findRequiredView(source, R.id.btDeleteAll, "method 'onDeleteAll'");
    viewDeleteAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteAll();
      }
    });
  }

  @Override
  public void unbind() {
    
  }
}
