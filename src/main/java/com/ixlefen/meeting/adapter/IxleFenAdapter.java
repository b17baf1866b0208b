/*
 * Fills item_live_talk rows from TalkInfo posts with an optional thumbnail, the description, the
 * owner's country flag, one coloured line of time, nickname, age and distance, and two action
 * views. What those action views do depends on whether the current user owns the post. Clicks go
 * to the TalkClickListener as image, owner, delete or user-action events. The context captured in
 * onCreateViewHolder is reused while binding, both for resources and for the MyApplication
 * instance whose myInfo drives the distance text and the ownership checks.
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

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.listener.TalkClickListener;
import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class IxleFenAdapter extends RecyclerView.Adapter<IxleFenAdapter.IxleFenViewHolder>
{
	private Context context;

	private final List<TalkInfo> talks;
	private final TalkClickListener talkClickListener;

	private int selectedPosition = -1;

	/**
	 * A single FadeInImageListener is shared by every thumbnail load from this adapter.
	 */
	private ImageLoadingListener displayListener = new FadeInImageListener();

	public IxleFenAdapter(List<TalkInfo> items, TalkClickListener talkClickListener)
	{
		this.talks = items;
		this.talkClickListener = talkClickListener;
	}

	@NonNull
	@Override
	public IxleFenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		context = parent.getContext();

		View view = LayoutInflater.from(context)
			.inflate(R.layout.item_live_talk, parent, false);

		return new IxleFenViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull IxleFenViewHolder holder, int position)
	{
		holder.talk = talks.get(position);

		// myInfo from here is used three times below: for the distance text and for both ownership
		// checks.
		MyApplication app = (MyApplication) context.getApplicationContext();

		// the first ranks are announcements
		if(holder.talk.rank<=10)
			holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.talk_announce));
		else
			holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.Transparent));

		// Only the first image URL matters, and checking the length first keeps an empty array
		// from failing at index 0. An empty array or an empty first URL hides the icon.
		if(holder.talk.imageUrls.length>0 && !StringUtils.isEmpty(holder.talk.imageUrls[0]))
		{
			holder.iconView.setVisibility(View.VISIBLE);
			// The placeholder is set before the load starts, so a recycled row does not show the
			// previous post's image while the new one arrives.
			holder.iconView.setImageResource(R.drawable.empty);

			ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(holder.talk.imageUrls[0]), holder.iconView, displayListener);

			// holder.talk is read when the click happens, so the listener reports whichever talk
			// is bound to the row at that moment.
			holder.iconView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(talkClickListener!=null) talkClickListener.onImageClick(holder.talk);
				}
			});
		}
		else
		{
			holder.iconView.setVisibility(View.GONE);
		}

		holder.titleView.setText(holder.talk.desc);

		try
		{
			// The flag drawable is looked up by a name equal to owner.country. The catch only
			// logs, so the rest of the row is still bound.
			holder.flagView.setImageResource(context.getResources().getIdentifier(holder.talk.owner.country, "drawable", context.getPackageName()));
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}

		// Builds one line as time, nickname, age, distance, each with its own colour and a
		// leading space after the time.
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		// The time is turned into text relative to createDate by AppUtils.toRelativeTime.
		Spannable spTime = new SpannableString(AppUtils.toRelativeTime(context, holder.talk.createDate));
		spTime.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.Gray_DimGray)), 0, spTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Spannable spNickname = new SpannableString(" "+holder.talk.owner.nickname);
		// Sex 0 uses male_color and any other value uses female_color.
		if(holder.talk.owner.sex==0)
			spNickname.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.male_color)), 0, spNickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		else
			spNickname.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.female_color)), 0, spNickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Spannable spAge = new SpannableString(" "+holder.talk.owner.getAgeText(context));
		spAge.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.Gray_DimGray)), 0, spAge.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Spannable spDistance = new SpannableString(" "+app.myInfo.getDistanceText(holder.talk.owner) );
		spDistance.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.Gray_DimGray)), 0, spDistance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The append order fixes the display order, and the leading space on the last three parts
		// gives a line like "time nickname age distance".
		ssb.append(spTime);
		ssb.append(spNickname);
		ssb.append(spAge);
		ssb.append(spDistance);

		holder.profileView.setText(ssb);

		// On the user's own post, noteView is hidden because the owner-click action would only
		// point back at themselves.
		if(app.myInfo.userId==holder.talk.owner.userId) 
		{
			holder.noteView.setVisibility(View.GONE);
		}
		else
		{
			holder.noteView.setVisibility(View.VISIBLE);
			holder.noteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if(talkClickListener!=null) talkClickListener.onUserClick(holder.talk.owner);
				}
			});	
		}

		// own talks get a delete button instead of the video call button
		if(app.myInfo.userId==holder.talk.owner.userId)
		{
			// On an own post the view stays enabled whatever the busy state is, since here it
			// works as the delete button.
			holder.videoView.setEnabled(true);
			holder.videoView.setBackgroundResource(R.drawable.btn_msg_delete);
			holder.videoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(talkClickListener!=null) talkClickListener.onDeleteClick(holder.talk);
					}
				});
		}
		else
		{
			holder.videoView.setVisibility(View.VISIBLE);
			// Video calls are enabled only when busy is 0; other states show the in-call
			// drawable.
			holder.videoView.setEnabled(holder.talk.owner.busy==0);
			// Busy 0 shows the normal call drawable; any other value shows the in-call one.
			holder.videoView.setBackgroundResource((holder.talk.owner.busy==0)?R.drawable.btn_talk_video:R.drawable.btn_talk_video_ing);
			holder.videoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(talkClickListener!=null) talkClickListener.onUserActionsClick(holder.talk.owner);
					}
				});
		}
	}

	@Override
	public int getItemCount()
	{
		return talks.size();
	}

	public class IxleFenViewHolder extends RecyclerView.ViewHolder
	{
		public final View itemView;

		public final ImageView iconView;
		public final TextView titleView;
		public final ImageView flagView;
		public final TextView profileView;
		public final TextView noteView;
		public final TextView videoView;

		/**
		 * Replaced on every bind; all click listeners read it when tapped rather than when bound.
		 */
		public TalkInfo talk;

		public IxleFenViewHolder(View view)
		{
			super(view);

			itemView = view;

			iconView = view.findViewById(R.id.ivIcon);
			titleView = view.findViewById(R.id.tvTitle);
			flagView = view.findViewById(R.id.ivFlag);
			profileView = view.findViewById(R.id.tvProfile);
			noteView = view.findViewById(R.id.tvNote);
			videoView = view.findViewById(R.id.tvVideo);
		}

		@NonNull
		@Override
		public String toString()
		{
			return super.toString();
		}
	}

}
