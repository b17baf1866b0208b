/*
 * Fills the view fields of a video-call row holder from its layout, and nulls them again on
 * unbind. The constructor looks up each required id, casts it to the field's type and keeps the
 * holder. unbind clears that reference first, so a second call throws instead of running twice.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class VideoNotifyListAdapter$UserViewHolder_ViewBinding implements Unbinder {
  private VideoNotifyListAdapter.UserViewHolder target;

  public VideoNotifyListAdapter$UserViewHolder_ViewBinding(VideoNotifyListAdapter.UserViewHolder target,
      View source) {
    this.target = target;

    // Each id must exist in the row layout with a matching view type.
    target.ivProfileImage = Utils.findRequiredViewAsType(source, R.id.ivProfileImage, "field 'ivProfileImage'", ImageView.class);
    target.ivBusy = Utils.findRequiredViewAsType(source, R.id.ivBusy, "field 'ivBusy'", ImageView.class);
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
    target.tvNickname = Utils.findRequiredViewAsType(source, R.id.tvNickname, "field 'tvNickname'", TextView.class);
    target.ivOnline = Utils.findRequiredViewAsType(source, R.id.ivOnline, "field 'ivOnline'", ImageView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvNewBadge = Utils.findRequiredViewAsType(source, R.id.tvNewBadge, "field 'tvNewBadge'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoNotifyListAdapter.UserViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // These mirror the constructor's assignments; a field added there must also be cleared here.
    target.ivProfileImage = null;
    target.ivBusy = null;
    target.ivFlag = null;
    target.tvNickname = null;
    target.ivOnline = null;
    target.tvDate = null;
    target.tvNewBadge = null;
  }
}
