/*
 * Fills item_live_user tiles from UserInfo entries with an avatar or a default by sex, a busy
 * indicator, a nickname coloured by sex, a country flag and an age text. Tapping a tile passes its
 * user to the UserClickListener. The context is captured in onCreateViewHolder and reused during
 * binding for colours and the flag lookup.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.listener.UserClickListener;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder>
{
	private Context context;

	private final List<UserInfo> users;
	private final UserClickListener userClickListener;

	private int selectedPosition = -1;

	private ImageLoadingListener displayListener = new FadeInImageListener();

	public UserListAdapter(List<UserInfo> items, UserClickListener userClickListener)
	{
		this.users = items;

		this.userClickListener = userClickListener;
	}

	@NonNull
	@Override
	public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		context = parent.getContext();

		View view = LayoutInflater.from(context).inflate(R.layout.item_live_user, parent, false);

		return new UserViewHolder(view);
	}


	@Override
	public void onBindViewHolder(@NonNull UserViewHolder holder, int position)
	{
		MyApplication ma = (MyApplication) context.getApplicationContext();

		holder.user = users.get(position);

		if( ! StringUtils.isEmpty(holder.user.profileImage) )
		{
			// The placeholder is set before loading so a recycled tile does not show the previous
			// user's avatar.
			holder.iconView.setImageResource(R.drawable.user_empty);

			ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(holder.user.profileImage), holder.iconView, displayListener);
		}
		else
		{
			// With no profile image, sex 0 gets the male default and any other value gets the
			// female one.
			holder.iconView.setImageResource((holder.user.sex==0) ? R.drawable.user_male : R.drawable.user_female);
		}

		// The busy view shows for any nonzero busy state, but its animation starts only for state
		// 1.
		holder.busyView.setVisibility((holder.user.busy==0)?View.GONE:View.VISIBLE);
		if(holder.user.busy==1)
		{
			// The cast needs busyView's drawable to be an AnimationDrawable; any other drawable
			// throws ClassCastException here.
			AnimationDrawable drawable = (AnimationDrawable)holder.busyView.getDrawable();
			drawable.start();
		}

		// The online indicator is hidden on every bind, whatever the user's state.
		holder.onlineView.setVisibility(View.GONE);

		holder.nameView.setText(holder.user.nickname);
		// Sex 0 uses male_color and any other value uses female_color.
		holder.nameView.setTextColor(holder.user.sex==0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color));

		try
		{
			// The flag drawable is looked up by a name equal to country. The catch only logs, so
			// the age text and click listener are still bound.
			holder.flagView.setImageResource(context.getResources().getIdentifier(holder.user.country, "drawable", context.getPackageName()));
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}

		holder.infoView.setText(holder.user.getAgeText(context));

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// holder.user is read at click time, so the event carries the user currently bound
				// to the tile.
				if(userClickListener!=null) userClickListener.onUserClick(holder.user);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return users.size();
	}


	public class UserViewHolder extends RecyclerView.ViewHolder
	{
		public final View itemView;

		public final ImageView iconView;
		public final ImageView busyView;
		public final View onlineView;
		public final ImageView badgeView;
		public final TextView nameView;
		public final ImageView flagView;
		public final TextView infoView;

		public UserInfo user;

		public UserViewHolder(View view)
		{
			super(view);

			itemView = view;

			iconView = view.findViewById(R.id.iv_icon);
			busyView = view.findViewById(R.id.viBusy);
			onlineView = view.findViewById(R.id.viOnline);
			badgeView = view.findViewById(R.id.ivBadge);
			nameView = view.findViewById(R.id.tv_name);
			infoView = view.findViewById(R.id.tv_info);
			flagView = view.findViewById(R.id.ivFlag);
		}

		@Override
		public String toString()
		{
			// The age text shown in infoView is added in single quotes after the default
			// description.
			return super.toString() + " '" + infoView.getText() + "'";
		}
	}

}
