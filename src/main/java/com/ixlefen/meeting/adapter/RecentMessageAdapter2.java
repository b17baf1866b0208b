/*
 * Fills item_message_list rows with recent conversations. Each row shows the partner's avatar or a
 * default by sex, a flag, a nickname line with age and a heart for friends, a preview of the last
 * message with its relative time, an unread badge and a status line. Tapping a row passes its
 * RecentMessageInfo to OnRecentMessageClickListener. The context is captured in
 * onCreateViewHolder, and during binding it supplies resources and the MyApplication whose
 * messageDatabase answers the friend check.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class RecentMessageAdapter2 extends RecyclerView.Adapter<RecentMessageAdapter2.RecentMessageViewHolder>
{
	private Context context;

	private final List<RecentMessageInfo> messages;
	private final OnRecentMessageClickListener clickListener;

	private ImageLoadingListener displayListener = new FadeInImageListener();

	public RecentMessageAdapter2(List<RecentMessageInfo> items, OnRecentMessageClickListener clickListener)
	{
		this.messages = items;

		this.clickListener = clickListener;
	}

	@NonNull
	@Override
	public RecentMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		context = parent.getContext();

		View view = LayoutInflater.from(context).inflate(R.layout.item_message_list, parent, false);

		return new RecentMessageViewHolder(view);
	}


	@Override
	public void onBindViewHolder(@NonNull RecentMessageViewHolder holder, int position)
	{
		MyApplication app = (MyApplication) context.getApplicationContext();

		holder.message = messages.get(position);

		// Every part of the row except the unread badge and the preview text comes from this
		// partner record attached to the last message.
		UserInfo user = holder.message.messageInfo.userInfo;

		if( ! StringUtils.isEmpty(user.profileImage) )
		{
			// The placeholder is set first so a recycled row does not keep the previous avatar
			// while the thumbnail loads.
			holder.iconView.setImageResource(R.drawable.user_empty);

			ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(user.profileImage), holder.iconView, displayListener);
		}
		else
		{
			// With no profile image, sex 0 gets the male default and any other value gets the
			// female one.
			holder.iconView.setImageResource((user.sex==0) ? R.drawable.user_male : R.drawable.user_female);
		}

		try
		{
			holder.flagView.setImageResource(context.getResources().getIdentifier(user.country, "drawable", context.getPackageName()));
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		Spannable sp = new SpannableString(user.nickname);
		sp.setSpan(new ForegroundColorSpan( (user.sex==0) ?context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(sp);

		// The age sits in parentheses after a space; an age text of 25 gives " (25)".
		sp = new SpannableString(String.format(" (%s)", user.getAgeText(context)));
		sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.sub_text_color)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(sp);

		// A friend gets a space and a heart (U+2665) in female_color. For anyone else the span is
		// empty, and colouring the range 0 to 0 adds nothing.
		sp = new SpannableString(app.messageDatabase.isFriend(user)?" \u2665":"");
		sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.female_color)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(sp);

		holder.nicknameView.setText(ssb);

		// A message id of zero clears the last message text so recycled rows do not keep old content.
		if(holder.message.messageInfo.messageId>0)
		{
			// Message types 1 and 2 are shown as fixed strings instead of their content; every
			// other type shows the message text itself.
			String messageText = (holder.message.messageInfo.messageType==1)?context.getString(R.string.message_list_01)
					:(holder.message.messageInfo.messageType==2)?context.getString(R.string.message_list_02):holder.message.messageInfo.message;
			// Three spaces separate the preview from the relative time, and only the time is set
			// to 12sp, converted to pixels.
			holder.lastMsgView.setText(new SpanUtils().append(messageText+"   ")
					.append(AppUtils.toRelativeTime(context, holder.message.messageInfo.time)).setFontSize(SizeUtils.sp2px(12)).create());
		}
		else
		{
			holder.lastMsgView.setText("");
		}

		// Zero hides the badge, and counts above 99 are capped: 150 shows "99+" while 7 shows "7".
		if(holder.message.unreadCount==0)
		{
			holder.unreadView.setVisibility(View.GONE);
		}
		else
		{
			if(holder.message.unreadCount>99)
			{
				holder.unreadView.setVisibility(View.VISIBLE);
				holder.unreadView.setText("99+");
			}
			else
			{
				holder.unreadView.setVisibility(View.VISIBLE);
				holder.unreadView.setText(String.valueOf(holder.message.unreadCount));
			}
		}

		// Status order: busy 1 first, then online rules, then premium, then the default.
		if(user.busy==1)
		{
			holder.statusView.setText(context.getString(R.string.message_list_03));
		}
		else 
		{
			// Online users of sex 1 always get the online text.
			if(user.sex==1 && user.online)
			{
				holder.statusView.setText(context.getString(R.string.message_list_04));
			}
			else
			if(user.sex==0 && user.online && user.birth>2000)
			{
				holder.statusView.setText(context.getString(R.string.message_list_04));
			}
			else
			if(user.isVip)
			{
				holder.statusView.setText(context.getString(R.string.message_list_05));
			}
			else
			{
				holder.statusView.setText(context.getString(R.string.message_list_06));
			}
		}

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// holder.message is read at click time, so the event carries whatever message is
				// bound to the row when tapped.
				if(clickListener!=null) clickListener.onMessageClick(holder.message);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return messages.size();
	}


	public class RecentMessageViewHolder extends RecyclerView.ViewHolder
	{
		public final View itemView;

		public final ImageView iconView;
		public final TextView unreadView;
		public final ImageView flagView;
		public final TextView nicknameView;
		public final TextView lastMsgView;
		public final TextView statusView;

		public RecentMessageInfo message;

		public RecentMessageViewHolder(View view)
		{
			super(view);

			itemView = view;

			unreadView = view.findViewById(R.id.tvUnreadCount);
			iconView = view.findViewById(R.id.ivUserIcon);
			flagView = view.findViewById(R.id.ivFlag);
			nicknameView = view.findViewById(R.id.tvNickname);
			lastMsgView = view.findViewById(R.id.tvLastMsg);
			statusView = view.findViewById(R.id.tvStatus);
		}

		@Override
		public String toString()
		{
			return super.toString();
		}
	}

	public interface OnRecentMessageClickListener
	{
		void onMessageClick(RecentMessageInfo message);
	}
}
