/*
 * Binds a list of moments to RecyclerView rows, one holder per row inflated from item_moment.
 * onCreateViewHolder records the parent's Context, and onBindViewHolder later uses it for
 * resources, toasts and the MyApplication instance, so a bind relies on a holder having been
 * created first. Each bind fills the author's photo or gender icon, flag, an
 * age/distance/elapsed-time line and the counts. It then chooses between a placeholder state for
 * moments at or over the current user's report limit and a normal state whose buttons depend on
 * whether the current user wrote the moment. Most clicks go to a MomentActionListener that may be
 * null, while the friend toggle writes to messageDatabase itself.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.TimeUtils;
import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.listener.MomentActionListener;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.utils.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class MomentRecyclerViewAdapter extends RecyclerView.Adapter<MomentRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference: getItemCount and each bind read this list directly, so changes to it are
     * only seen when rows are counted or bound again.
     */
    private final List<MomentInfo> moments;
    private final MomentActionListener listener;
    /**
     * Assigned in onCreateViewHolder and null until the first holder is created. Each later holder
     * overwrites it with its parent's Context.
     */
    private Context context;
    private int selectedPosition = -1;
    /**
     * One fade-in listener shared by every moment-image load. The author photo load passes no
     * listener.
     */
    private ImageLoadingListener imageLoadingListener = new FadeInImageListener();

    public MomentRecyclerViewAdapter(List<MomentInfo> items, MomentActionListener listener) {
        moments = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_moment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The cast fails unless the application class is MyApplication; myInfo and messageDatabase
        // are read from it throughout the bind.
        final MyApplication application = (MyApplication) context.getApplicationContext();

        // Click listeners read holder.moment when tapped rather than capturing it, so a recycled
        // holder's buttons act on the moment bound last.
        holder.moment = moments.get(position);

        // When a photo exists, user_empty is shown first and the thumbnail is loaded over it. This
        // keeps the previous row's photo from showing while the load runs.
        if (!StringUtils.isEmpty(holder.moment.user.profileImage)) {
            holder.ivUserIcon.setImageResource(R.drawable.user_empty);
            ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(holder.moment.user.profileImage), holder.ivUserIcon);

            // Only rows whose author has a photo get this listener. It passes the author to
            // onUserImageClick.
            holder.ivUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserImageClick(holder.moment.user);
                    }
                }
            });
        } else {
            // Gender 0 maps to the male drawable; any other value maps to female. A photo load
            // still pending for this recycled row is cancelled, so it does not replace the icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.ivUserIcon);
            holder.ivUserIcon.setImageResource(holder.moment.user.sex==0? R.drawable.user_male : R.drawable.user_female);
        }
        holder.tvNickname.setText(holder.moment.user.nickname);
        // Same sex rule as the icon: 0 gives male_color, and any other value gives female_color.
        holder.tvNickname.setTextColor(holder.moment.user.sex == 0
                ? context.getResources().getColor(R.color.male_color)
                : context.getResources().getColor(R.color.female_color));
        // The country string is used as a drawable name in this package. A NotFoundException is
        // printed and the bind continues.
        try {
            holder.ivFlag.setImageResource(context.getResources().getIdentifier(holder.moment.user.country, "drawable", context.getPackageName()));
        } catch(Resources.NotFoundException ex) {
            ex.printStackTrace();
        }

        // createDate is parsed with TimeUtils' default pattern, and the elapsed time is measured
        // from it up to the moment of binding.
        Date createdDate = TimeUtils.string2Date(holder.moment.createDate);
        // Three parts joined by " / ": the author's age text, the distance worked out from the
        // current user's info, and the elapsed time.
        holder.tvDate.setText(String.format("%s / %s / %s", holder.moment.user.getAgeText(context), application.myInfo.getDistanceText(holder.moment.user), TimeFormatter.formatDurationBetween(createdDate, new Date())));
        // Default-locale number format, so 12345 shows as "12,345" under an English locale.
        holder.tvReplies.setText(NumberFormat.getNumberInstance().format(holder.moment.commentCount));
        holder.tvLikes.setText(NumberFormat.getNumberInstance().format(holder.moment.likeCount));

        // Counts the images beyond the first: three urls show "+2", while one url, none or a null
        // array hide the badge.
        if (holder.moment.imageUrls != null && holder.moment.imageUrls.length > 1) {
            holder.tvImageCount.setVisibility(View.VISIBLE);
            holder.tvImageCount.setText(String.format("+%d", holder.moment.imageUrls.length - 1));
        } else {
            holder.tvImageCount.setVisibility(View.GONE);
        }

        // Over the limit: show a placeholder instead of the moment
        if (application.myInfo.reportLimit > 0 && holder.moment.reportCount >= application.myInfo.reportLimit) {
            // A reportLimit of 0 or less turns this check off. With a limit of 5, moments with
            // reportCount 5 or more get the placeholder.
            holder.tvTitle.setText(R.string.moment_01);
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.female_color));

            // Cancelling stops a thumbnail requested by an earlier bind of this holder from
            // landing on top of the empty drawable.
            ImageLoader.getInstance().cancelDisplayTask(holder.ivMomentIcon);
            holder.ivMomentIcon.setImageResource(R.drawable.empty);
            // In the placeholder state the row click only shows the notice, and the buttons are
            // hidden: none of them acts on the hidden moment or its author.
            holder.btNote.setVisibility(View.INVISIBLE);
            holder.btVideoCall.setVisibility(View.INVISIBLE);
            holder.btAddFriend.setVisibility(View.INVISIBLE);
            holder.btReport.setVisibility(View.INVISIBLE);
            // Replaces any onMomentClick listener left on the row from a normal-state bind.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, R.string.moment_02, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // category indexes the moment_category string array. A value outside the array's range
            // throws ArrayIndexOutOfBoundsException during the bind.
            String categoryString = context.getResources().getStringArray(R.array.moment_category)[holder.moment.category];
            // The title shows as "[category] title", for example "[Travel] Weekend trip" if the
            // array entry were "Travel".
            holder.tvTitle.setText(String.format("[%s] %s", categoryString, holder.moment.title));
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.main_text_color));

            // Only the first url is shown as a thumbnail, with the empty drawable drawn while it
            // loads. A moment with no images hides the view entirely.
            if (holder.moment.imageUrls != null && holder.moment.imageUrls.length > 0) {
                holder.ivMomentIcon.setVisibility(View.VISIBLE);
                holder.ivMomentIcon.setImageResource(R.drawable.empty);
                ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(holder.moment.imageUrls[0]), holder.ivMomentIcon, this.imageLoadingListener);
            } else {
                holder.ivMomentIcon.setVisibility(View.GONE);
            }

            // Normal state: tapping the row passes the bound moment to onMomentClick.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMomentClick(holder.moment);
                    }
                }
            });

            // These are made visible again because a placeholder bind of this recycled holder may
            // have hidden them. btAddFriend is handled below because its visibility depends on who
            // wrote the moment.
            holder.btNote.setVisibility(View.VISIBLE);
            holder.btVideoCall.setVisibility(View.VISIBLE);
            holder.btReport.setVisibility(View.VISIBLE);
            // Both branches set the same icon. On the current user's own moment, btNote asks to
            // delete the moment; on anyone else's, it opens the author's profile.
            if (application.myInfo.userId == holder.moment.user.userId) {
                holder.btNote.setImageResource(R.drawable.ic_msg);
                holder.btNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMomentDelete(holder.moment);
                        }
                    }
                });
            } else {
                holder.btNote.setImageResource(R.drawable.ic_msg);
                holder.btNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onUserProfile(holder.moment.user);
                        }
                    }
                });
            }

            // Same split for btVideoCall: the author gets onMomentEdit, and other users get
            // onUserOptions with the author.
            if (application.myInfo.userId == holder.moment.user.userId) {
                holder.btVideoCall.setImageResource(R.drawable.ic_video);
                holder.btVideoCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMomentEdit(holder.moment);
                        }
                    }
                });
            } else {
                holder.btVideoCall.setImageResource(R.drawable.ic_video);
                holder.btVideoCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onUserOptions(holder.moment.user);
                        }
                    }
                });
            }

            // Users cannot befriend themselves, so the button is hidden on their own moments.
            // Otherwise a friend shows ic_add_on on a gray border, and a non-friend shows ic_add
            // on a green border.
            if (application.myInfo.userId == holder.moment.user.userId) {
                holder.btAddFriend.setVisibility(View.INVISIBLE);
            } else {
                holder.btAddFriend.setVisibility(View.VISIBLE);
                holder.btAddFriend.setImageResource(application.messageDatabase.isFriend(holder.moment.user) ? R.drawable.ic_add_on: R.drawable.ic_add);
                holder.btAddFriend.setBackgroundResource(application.messageDatabase.isFriend(holder.moment.user) ? R.drawable.round_button_selector_gray_border : R.drawable.round_button_selector_green_border);
                holder.btAddFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle reads friend state at click time and then redraws the button
                        // from the updated state, so the icon matches messageDatabase.
                        if (application.messageDatabase.isFriend(holder.moment.user)) {
                            application.messageDatabase.removeFriend(holder.moment.user);
                            Toast.makeText(context, R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();
                        } else {
                            // The user's record is saved before the friend entry is added. The
                            // toast confirms which way the toggle went.
                            application.messageDatabase.saveUser(holder.moment.user);
                            application.messageDatabase.addFriend(holder.moment.user, true);
                            Toast.makeText(context, R.string.dialog_profile_04, Toast.LENGTH_SHORT).show();
                        }

                        holder.btAddFriend.setImageResource(application.messageDatabase.isFriend(holder.moment.user) ? R.drawable.ic_add_on: R.drawable.ic_add);
                        holder.btAddFriend.setBackgroundResource(application.messageDatabase.isFriend(holder.moment.user) ? R.drawable.round_button_selector_gray_border : R.drawable.round_button_selector_green_border);
                    }
                });
            }

            // Normal state: the report button passes the author to onUserExtraAction.
            holder.btReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserExtraAction(holder.moment.user);
                    }
                }
            });
        }
    }

    /**
     * Counts the shared list at call time.
     */
    @Override
    public int getItemCount() {
        return moments.size();
    }

    /**
     * Row holder whose view fields are filled by ButterKnife.bind through the generated binding.
     * moment is reassigned on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public MomentInfo moment;
        public final View rootView;

        @BindView(R.id.ivMoementIcon) public ImageView ivMomentIcon;
        @BindView(R.id.ivUserIcon) public ImageView ivUserIcon;
        @BindView(R.id.tvImageCount) public TextView tvImageCount;
        @BindView(R.id.tvTitle) public TextView tvTitle;
        @BindView(R.id.tvNickname) public TextView tvNickname;
        @BindView(R.id.ivFlag) public ImageView ivFlag;
        @BindView(R.id.tvDate) public TextView tvDate;
        @BindView(R.id.llLike) public LinearLayout llLike;
        @BindView(R.id.llReply) public LinearLayout llReply;
        @BindView(R.id.tvLikes) public TextView tvLikes;
        @BindView(R.id.tvReplies) public TextView tvReplies;

        @BindView(R.id.btNote) public ImageButton btNote;
        @BindView(R.id.btVideoCall) public ImageButton btVideoCall;
        @BindView(R.id.btAddFriend) public ImageButton btAddFriend;
        @BindView(R.id.btReport) public ImageButton btReport;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            rootView = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
