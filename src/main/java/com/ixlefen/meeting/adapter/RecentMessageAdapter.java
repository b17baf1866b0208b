/*
 * Shows recent conversations as RecyclerView rows inflated from item_bookmark_friend, one per
 * RecentMessageInfo. onCreateViewHolder keeps the parent's Context, which each bind uses for
 * resources and to reach MyApplication. A bind fills the partner's photo or gender icon, flag, a
 * coloured nickname line and a preview of the last message. It then routes row, note and video
 * taps to a RecentMessageListener with the row's item. The friend heart is read from
 * messageDatabase only at bind time, so it changes when the row is bound again.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class RecentMessageAdapter extends RecyclerView.Adapter<RecentMessageAdapter.RecentMessageViewHolder> {
    /**
     * Set in onCreateViewHolder and null until a holder has been created.
     */
    private Context context;
    /**
     * Held by reference and read on each bind and count.
     */
    private final List<RecentMessageInfo> messages;
    private final RecentMessageListener listener;
    private ImageLoadingListener imageLoadingListener = new FadeInImageListener();

    /**
     * listener may be null; every click handler checks it before calling.
     */
    public RecentMessageAdapter(List<RecentMessageInfo> messages, RecentMessageListener listener)
    {
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public RecentMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_bookmark_friend, parent, false);

        return new RecentMessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecentMessageViewHolder holder, int position) {
        // The cast needs MyApplication, whose messageDatabase decides the heart marker.
        MyApplication application = (MyApplication)context.getApplicationContext();

        // The click handlers read holder.message when tapped, so a reused holder reports its
        // latest item.
        holder.message = this.messages.get(position);

        // Photo handling matches the moment list: a placeholder is shown while the thumbnail
        // loads, with the fade-in listener.
        if (!StringUtils.isEmpty(holder.message.messageInfo.userInfo.profileImage)) {
            holder.userIcon.setImageResource(R.drawable.user_empty);
            ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(holder.message.messageInfo.userInfo.profileImage), holder.userIcon, this.imageLoadingListener);
        } else {
            // A photo load still pending for this recycled row is cancelled, so it does not replace the icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.userIcon);
            holder.userIcon.setImageResource(holder.message.messageInfo.userInfo.sex==0? R.drawable.user_male: R.drawable.user_female);
        }
        try {
            holder.flagIcon.setImageResource(context.getResources().getIdentifier(holder.message.messageInfo.userInfo.country, "drawable", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // The nickname line is built from three coloured parts, for example "Name (25) ♥". The
        // name is in its gender colour, the age in sub_text_color, and the heart in female_color.
        SpannableStringBuilder spanString = new SpannableStringBuilder();
        Spannable userNameSpan = new SpannableString(holder.message.messageInfo.userInfo.nickname);
        userNameSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(holder.message.messageInfo.userInfo.sex==0 ? R.color.male_color : R.color.female_color)), 0, userNameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.append(userNameSpan);

        Spannable userAgeSpan = new SpannableString(String.format(" (%s)", holder.message.messageInfo.userInfo.getAgeText(context)));
        userAgeSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.sub_text_color)), 0, userAgeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.append(userAgeSpan);

        // The heart appears only for friends. For others this part is empty text, so nothing is
        // added.
        Spannable favoriteSpan = new SpannableString(application.messageDatabase.isFriend(holder.message.messageInfo.userInfo) ? " ♥" : "");
        favoriteSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.female_color)), 0, favoriteSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.append(favoriteSpan);

        holder.nickname.setText(spanString);

        // A messageId above 0 means there is a last message to preview. Types 1 and 2 show fixed
        // strings instead of the stored text, and any other type shows the text itself. A
        // messageId of 0 or less clears the preview so a reused row shows nothing.
        if (holder.message.messageInfo.messageId > 0) {
            if (holder.message.messageInfo.messageType == 1) {
                holder.lastMessage.setText(R.string.message_list_01);
            } else if (holder.message.messageInfo.messageType == 2) {
                holder.lastMessage.setText(R.string.message_list_02);
            } else {
                holder.lastMessage.setText(holder.message.messageInfo.message);
            }
        } else {
            holder.lastMessage.setText("");
        }

        // Row, note and video taps each pass the bound RecentMessageInfo to their own listener
        // method.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.message);
                }
            }
        });

        holder.noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNoteClick(holder.message);
            }
            }
        });

        holder.videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoCallClick(holder.message);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    /**
     * Callbacks for a row's three tap targets, each given the item bound to that row.
     */
    public interface RecentMessageListener {
        void onItemClick(RecentMessageInfo info);
        void onNoteClick(RecentMessageInfo info);
        void onVideoCallClick(RecentMessageInfo info);
    }


    /**
     * Views are found by id once per holder. The note and video controls are TextViews used as
     * buttons.
     */
    public class RecentMessageViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView unreadCount;
        public final ImageView userIcon;
        public final ImageView flagIcon;
        public final TextView nickname;
        public final TextView lastMessage;
        public final TextView noteButton;
        public final TextView videoCallButton;

        public RecentMessageInfo message;

        public RecentMessageViewHolder(View root) {
            super(root);
            this.rootView = root;
            this.unreadCount = root.findViewById(R.id.tvUnreadCount);
            this.userIcon = root.findViewById(R.id.ivUserIcon);
            this.flagIcon = root.findViewById(R.id.ivFlag);
            this.nickname = root.findViewById(R.id.tvNickname);
            this.lastMessage = root.findViewById(R.id.tvLastMsg);
            this.noteButton = root.findViewById(R.id.tvNote);
            this.videoCallButton = root.findViewById(R.id.tvVideo);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
