/*
 * Finds the flag image and name text of a country row holder by view id and assigns them to its
 * fields. ButterKnife's required lookup throws if a view is missing or has the wrong type, and
 * unbind leaves the references in place.
 */
package com.ixlefen.meeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class CountryArrayAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private CountryArrayAdapter.ItemViewHolder target;

  public CountryArrayAdapter$ItemViewHolder_ViewBinding(CountryArrayAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
