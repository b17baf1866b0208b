/*
 * Fills the view fields of a moment row holder from its inflated layout, and clears them again
 * when unbound. The constructor looks up each field's view by resource id in source, casts it to
 * the field's type and keeps the holder, so unbind can later null the same fields. The lookups use
 * the required form, so the row layout must contain every id listed. unbind works once per
 * binding.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class MomentRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being bound. unbind sets it to null, and that null is how a cleared binding is
   * recognised.
   */
  private MomentRecyclerViewAdapter.ViewHolder target;

  public MomentRecyclerViewAdapter$ViewHolder_ViewBinding(MomentRecyclerViewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The resource id is spelled ivMoementIcon while the field is ivMomentIcon. The quoted string
    // only describes the field and does not name the view.
    target.ivMomentIcon = Utils.findRequiredViewAsType(source, R.id.ivMoementIcon, "field 'ivMomentIcon'", ImageView.class);
    target.ivUserIcon = Utils.findRequiredViewAsType(source, R.id.ivUserIcon, "field 'ivUserIcon'", ImageView.class);
    target.tvImageCount = Utils.findRequiredViewAsType(source, R.id.tvImageCount, "field 'tvImageCount'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvNickname = Utils.findRequiredViewAsType(source, R.id.tvNickname, "field 'tvNickname'", TextView.class);
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.llLike = Utils.findRequiredViewAsType(source, R.id.llLike, "field 'llLike'", LinearLayout.class);
    target.llReply = Utils.findRequiredViewAsType(source, R.id.llReply, "field 'llReply'", LinearLayout.class);
    target.tvLikes = Utils.findRequiredViewAsType(source, R.id.tvLikes, "field 'tvLikes'", TextView.class);
    target.tvReplies = Utils.findRequiredViewAsType(source, R.id.tvReplies, "field 'tvReplies'", TextView.class);
    target.btNote = Utils.findRequiredViewAsType(source, R.id.btNote, "field 'btNote'", ImageButton.class);
    target.btVideoCall = Utils.findRequiredViewAsType(source, R.id.btVideoCall, "field 'btVideoCall'", ImageButton.class);
    target.btAddFriend = Utils.findRequiredViewAsType(source, R.id.btAddFriend, "field 'btAddFriend'", ImageButton.class);
    target.btReport = Utils.findRequiredViewAsType(source, R.id.btReport, "field 'btReport'", ImageButton.class);
  }

  @Override
  public void unbind() {
    MomentRecyclerViewAdapter.ViewHolder target = this.target;
    // A second call finds target already null and throws, rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // These are the same fields the constructor filled, so a field added to one method must also
    // be added to the other.
    target.ivMomentIcon = null;
    target.ivUserIcon = null;
    target.tvImageCount = null;
    target.tvTitle = null;
    target.tvNickname = null;
    target.ivFlag = null;
    target.tvDate = null;
    target.llLike = null;
    target.llReply = null;
    target.tvLikes = null;
    target.tvReplies = null;
    target.btNote = null;
    target.btVideoCall = null;
    target.btAddFriend = null;
    target.btReport = null;
  }
}
