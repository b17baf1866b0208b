/*
 * Lists recent video calls, one row per RecentVCallInfo inflated from item_video_notify. The
 * Context comes from the constructor, and the single View.OnClickListener passed there is attached
 * to each row view when it is created. That listener receives the row View, not the call item.
 * onBindViewHolder hands each item to the holder's bindInfo, which draws the caller's photo, flag,
 * name with age, an unread badge, the elapsed time and the online and busy markers.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.everytalk.v01.R;
import com.ixlefen.meeting.data.RecentVCallInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VCallInfo;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.utils.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;

public class VideoNotifyListAdapter extends RecyclerView.Adapter<VideoNotifyListAdapter.UserViewHolder> {
    Context context;
    /**
     * Held by reference; the count and each bind read it directly.
     */
    ArrayList<RecentVCallInfo> recentCalls;
    View.OnClickListener clickListener;

    ImageLoadingListener imageLoadingListener = new FadeInImageListener();

    public VideoNotifyListAdapter(Context context, ArrayList<RecentVCallInfo> recentCalls, View.OnClickListener clickListener)
    {
        this.context = context;
        this.recentCalls = recentCalls;
        this.clickListener = clickListener;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_video_notify, parent, false);
        // Attached once per created row and kept across rebinds. The listener only gets the View,
        // so it must work out the clicked row itself.
        itemView.setOnClickListener(this.clickListener);

        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        holder.bindInfo(recentCalls.get(position));
    }

    @Override
    public int getItemCount() {
        return recentCalls.size();
    }


    class UserViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.ivProfileImage)
        public ImageView ivProfileImage;
        @BindView(R.id.ivBusy)
        public ImageView ivBusy;
        @BindView(R.id.ivFlag)
        public ImageView ivFlag;
        @BindView(R.id.tvNickname)
        public TextView tvNickname;
        @BindView(R.id.ivOnline)
        public ImageView ivOnline;
        @BindView(R.id.tvDate)
        public TextView tvDate;
        @BindView(R.id.tvNewBadge)
        public TextView tvNewBadge;

        public UserViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        public void bindInfo(RecentVCallInfo info) {
            // Every displayed value comes from the user inside the call record, apart from the
            // unread status and the time.
            UserInfo friendInfo = info.vCallInfo.userInfo;

            // A photo gets a placeholder, then a fading thumbnail. Without one, the icon follows
            // the rule that sex 0 is male and any other value is female.
            if (!StringUtils.isEmpty(friendInfo.profileImage)) {
                this.ivProfileImage.setImageResource(R.drawable.user_empty);
                ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(friendInfo.profileImage), this.ivProfileImage, imageLoadingListener);
            } else {
                this.ivProfileImage.setImageResource(friendInfo.sex==0? R.drawable.user_male : R.drawable.user_female);
            }
            try {
                // The country string is used as a drawable name. A NotFoundException is printed
                // and the bind goes on.
                this.ivFlag.setImageResource(context.getResources().getIdentifier(friendInfo.country, "drawable", context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }


            // Name and age with no space between them, for example "Name(25)".
            this.tvNickname.setText(friendInfo.nickname + "(" +friendInfo.getAgeText(context)+ ")");
            this.tvNickname.setTextColor(friendInfo.sex == 0 ? context.getResources().getColor(R.color.male_color)
                    : context.getResources().getColor(R.color.female_color));
            // The badge shows only while the call's status is VCallStatus_Unread.
            this.tvNewBadge.setVisibility(info.vCallInfo.status == VCallInfo.VCallStatus.VCallStatus_Unread ? View.VISIBLE : View.GONE);
            this.tvDate.setText(TimeFormatter.formatDurationBetween(info.vCallInfo.time, new Date()));
            // The time copies the badge's visibility, so elapsed time appears only for unread
            // calls and is GONE otherwise.
            this.tvDate.setVisibility(this.tvNewBadge.getVisibility());

            // INVISIBLE rather than GONE keeps the row's layout the same whether the user is
            // online or not.
            this.ivOnline.setVisibility(friendInfo.online ? View.VISIBLE : View.INVISIBLE);
            // Any non-zero busy state shows the busy icon; only state 1 starts its animation.
            this.ivBusy.setVisibility(friendInfo.busy != 0 ? View.VISIBLE : View.INVISIBLE);
            // The cast requires the layout to give ivBusy an AnimationDrawable; any other drawable
            // throws ClassCastException here.
            if (friendInfo.busy == 1) {
                ((AnimationDrawable)this.ivBusy.getDrawable()).start();
            }
        }
    }
}
