/*
 * Binds MomentFragment's three filter spinners, progress bar, swipe-refresh layout and list, and
 * connects the spinners to their selection handlers. The constructor looks up each required view
 * in source and casts it to the field's type, which throws if the id is missing or the view has
 * another type. Each spinner's selection is passed to onCategory, onArea or onFriend along with
 * the selected position. unbind is empty.
 */
package com.ixlefen.meeting.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.everytalk.v01.R;
import com.ixlefen.meeting.view.SelectAgainSpinner;

public class MomentFragment_ViewBinding implements Unbinder {
  private MomentFragment target;

  private View viewCategory;

  private View viewArea;

  private View viewFriend;

  public MomentFragment_ViewBinding(final MomentFragment target, View source) {
    this.target = target;

    View view;
    // The description string only names the field and method in the exception thrown when the view
    // is missing.
    view = Utils.findRequiredView(source, R.id.sp_category, "field 'mCategory' and method 'onCategory'");
    target.mCategory = Utils.castView(view, R.id.sp_category, "field 'mCategory'", SelectAgainSpinner.class);
    viewCategory = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // The parent is cast to Spinner for the handler's first parameter. The item view and row
        // id are not passed on.
        target.onCategory(Utils.castParam(parent , "onItemSelected", 0, "onCategory", 0, Spinner.class), position);
      }

      // Clearing a selection changes no filter, because only item selections reach the fragment.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        
      }
    });
    view = Utils.findRequiredView(source, R.id.sp_area, "field 'mArea' and method 'onArea'");
    target.mArea = Utils.castView(view, R.id.sp_area, "field 'mArea'", SelectAgainSpinner.class);
    viewArea = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onArea(Utils.castParam(parent , "onItemSelected", 0, "onArea", 0, Spinner.class), position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        
      }
    });
    view = Utils.findRequiredView(source, R.id.sp_friend, "field 'mFriend' and method 'onFriend'");
    target.mFriend = Utils.castView(view, R.id.sp_friend, "field 'mFriend'", SelectAgainSpinner.class);
    viewFriend = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onFriend(Utils.castParam(parent , "onItemSelected", 0, "onFriend", 0, Spinner.class), position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        
      }
    });
    // These views are only assigned to fields and get no listeners here.
    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    
  }
}
