/*
 * Binds MomentFriendsFragment's progress bar, swipe-refresh layout and list. Each view is looked
 * up as a required view in source and cast to the field's type, which throws if the id is missing
 * or the type does not match. No listeners are attached, and unbind is empty.
 */
package com.ixlefen.meeting.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class MomentFriendsFragment_ViewBinding implements Unbinder {
  private MomentFriendsFragment target;

  public MomentFriendsFragment_ViewBinding(MomentFriendsFragment target, View source) {
    this.target = target;

    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    
  }
}
