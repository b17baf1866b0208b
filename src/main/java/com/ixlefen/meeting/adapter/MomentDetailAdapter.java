/*
 * Drives a moment detail list whose first row is the moment itself and whose remaining rows are
 * its comments, so position 0 maps to the header and position n to comment n-1. The header is
 * inflated and bound afresh by buildHeaderView each time row 0 is requested, filling profile info,
 * a category title, counters, action buttons and an image area that switches between one large
 * image and a grid of up to six slots, each filled by loadImage. Buttons compare the author of the
 * moment or comment with app.myInfo by userId to choose between owner actions such as delete and
 * edit and visitor actions such as like, report, follow and gift. Taps on those buttons, avatars
 * and images are forwarded to the OnMomentActionListener, which may be null.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.TimeUtils;
import com.everytalk.v01.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.CommentInfo;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.utils.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentDetailAdapter extends BaseAdapter {

	private ImageLoadingListener imageLoadListener = new FadeInImageListener();

	private MomentInfo moment;
	private List<CommentInfo> comments;
	private LayoutInflater inflater;
	/**
	 * Holds the header row; it is replaced on every build, and the newest instance is what getView
	 * returns for position 0.
	 */
	private View momentView;
	private Context context;
	private OnMomentActionListener listener;
	/**
	 * Application object supplying myInfo, compared by userId to decide ownership, and
	 * messageDatabase, used for the friend check.
	 */
	private MyApplication app;

	public MomentDetailAdapter(Context context, MomentInfo moment,
			ArrayList<CommentInfo> comments, OnMomentActionListener listener) {
		super();
		// The cast requires the application class to be MyApplication.
		app = (MyApplication) context.getApplicationContext();
		this.context = context;
		this.moment = moment;
		this.comments = comments;
		this.listener = listener;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Which callbacks can fire depends on ownership: onDeleteMoment and onEditMoment only for the
	 * user's own moment, while onLikeMoment, onUnlikeMoment, onReportMoment, onGiftMoment and
	 * onFollowMoment only for someone else's.
	 */
	public interface OnMomentActionListener {
		void onMomentClicked(MomentInfo moment);

		void onMomentImageClicked(MomentInfo moment, int position);

		void onReportMoment(MomentInfo moment);

		void onGiftMoment(MomentInfo moment);

		void onFollowMoment(MomentInfo moment);

		void onDeleteComment(CommentInfo comment);

		void onUserClicked(UserInfo info);

		void onProfileImageClicked(String imageUrl);

		void onDeleteMoment(MomentInfo moment);

		void onLikeMoment(MomentInfo moment);

		void onUnlikeMoment(MomentInfo moment);

		void onEditMoment(MomentInfo moment);
	}

	/**
	 * Inflates a fresh header without a parent and binds it from moment; getView calls this on
	 * every request for position 0, so all listeners and image loads are set up again each time.
	 */
	private void buildHeaderView() {
		this.momentView = inflater.inflate(R.layout.item_moment_view, null,
				false);

		momentView.findViewById(R.id.llUserProfile).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onMomentClicked(moment);
					}
				});

		// profile info
		ImageView ivUser = (ImageView) momentView.findViewById(R.id.ivUserIcon);
		// The avatar is clickable only when a profile image exists; the placeholder chosen by sex
		// gets no click handler.
		if (!StringUtils.isEmpty(moment.user.profileImage)) {
			ImageLoader.getInstance()
					.displayImage(AppUtils.toThumbnailUrl(moment.user.profileImage), ivUser);
			ivUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onProfileImageClicked(moment.user.profileImage);
				}
			});
		} else {
			ivUser
					.setImageResource(moment.user.sex == 0 ? R.drawable.user_male
							: R.drawable.user_female);
		}
		TextView tvNickname = (TextView) momentView.findViewById(R.id.tvNickname);
		tvNickname.setText(moment.user.nickname);
		tvNickname.setTextColor(context.getResources().getColor(
				moment.user.sex == 0 ? R.color.male_color : R.color.female_color));
		ImageView ivFlag = (ImageView) momentView.findViewById(R.id.ivFlag);
		try {
			// country is used as a drawable resource name looked up at runtime; if
			// NotFoundException is thrown, the trace is printed and binding carries on.
			ivFlag.setImageResource(context.getResources().getIdentifier(
					moment.user.country, "drawable", context.getPackageName()));
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		}
		TextView tvInfo = (TextView) momentView.findViewById(R.id.tvInfo);
		// The creation date string is parsed for a duration relative to now, shown after age
		// and distance in the "age / distance / duration" line.
		Date createdDate = TimeUtils.string2Date(moment.createDate);
		tvInfo.setText(String.format("%s / %s / %s", moment.user.getAgeText(context),
				app.myInfo.getDistanceText(moment.user), TimeFormatter.formatDurationBetween(
						createdDate, new Date())));

		// content
		TextView tvTitle = (TextView) momentView.findViewById(R.id.tvTitle);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// category indexes the moment_category string array directly, so it must lie within that
		// array's bounds; the title then reads "[category name] title" followed by two spaces, all
		// in main_text_color.
		String momentCategory = context.getResources().getStringArray(
				R.array.moment_category)[moment.category];
		Spannable spanCategory = new SpannableString("[" + momentCategory
				+ "] " + moment.title + "  ");
		ForegroundColorSpan fcsGray = new ForegroundColorSpan(context
				.getResources().getColor(R.color.main_text_color));
		spanCategory.setSpan(fcsGray, 0, spanCategory.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append(spanCategory);
		tvTitle.setText(sb);

		TextView tvContent = (TextView) momentView.findViewById(R.id.tvContent);
		tvContent.setText(moment.desc);

		// buttons
		ImageButton btLike = (ImageButton) momentView.findViewById(R.id.btLike);
		// For the user's own moment the like button becomes a delete button; otherwise isLike
		// picks between an unlike action on a green border and a like action on a gray border.
		if (moment.user.userId == app.myInfo.userId) {
			btLike.setImageResource(R.drawable.ic_delete);
			btLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onDeleteMoment(moment);
				}
			});
		} else if (moment.isLike) {
			btLike.setImageResource(R.drawable.ic_like_on);
			btLike
					.setBackgroundResource(R.drawable.round_button_selector_green_border);
			btLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onUnlikeMoment(moment);
				}
			});
		} else {
			btLike.setImageResource(R.drawable.ic_like_off);
			btLike
					.setBackgroundResource(R.drawable.round_button_selector_gray_border);
			btLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onLikeMoment(moment);
				}
			});
		}

		ImageButton btReport = (ImageButton) momentView
				.findViewById(R.id.btReport);
		// Report and gift are hidden on the user's own moment, since those actions are meant only
		// for other users' moments.
		if (moment.user.userId == app.myInfo.userId) {
			btReport.setVisibility(View.GONE);
		} else {
			btReport.setVisibility(View.VISIBLE);
			btReport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onReportMoment(moment);
				}
			});
		}

		ImageButton btFriend = (ImageButton) momentView
				.findViewById(R.id.btFriend);
		if (moment.user.userId == app.myInfo.userId) {
			btFriend.setImageResource(R.drawable.ic_modify);
			btFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onEditMoment(moment);
				}
			});
		} else {
			// isFriend is queried twice, once for the icon and once for the border: friends get
			// ic_add_on on gray, others get ic_add on green.
			btFriend
					.setImageResource(app.messageDatabase.isFriend(moment.user) ? R.drawable.ic_add_on
							: R.drawable.ic_add);
			btFriend
					.setBackgroundResource(app.messageDatabase.isFriend(moment.user) ? R.drawable.round_button_selector_gray_border
							: R.drawable.round_button_selector_green_border);
			btFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onFollowMoment(moment);
				}
			});
		}

		ImageButton btGift = (ImageButton) momentView.findViewById(R.id.btGift);
		if (moment.user.userId == app.myInfo.userId) {
			btGift.setVisibility(View.GONE);
		} else {
			btGift.setVisibility(View.VISIBLE);
			btGift.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onGiftMoment(moment);
				}
			});
		}

		momentView.findViewById(R.id.btTranslate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(context,
								R.string.common_not_implemented_yet,
								Toast.LENGTH_LONG).show();
					}
				});

		((TextView) momentView.findViewById(R.id.tvLikes))
				.setText(NumberFormat.getNumberInstance().format(moment.likeCount));
		((TextView) momentView.findViewById(R.id.tvReplies))
				.setText(NumberFormat.getNumberInstance().format(moment.commentCount));
		((TextView) momentView.findViewById(R.id.tvReportCount))
				.setText(NumberFormat.getNumberInstance().format(moment.reportCount));

		// images
		List<View> dynamicViews = new ArrayList<View>();
		// The six grid slots in order; a slot's index here is the image index passed to
		// onMomentImageClicked.
		dynamicViews.add(momentView.findViewById(R.id.rlMoment01));
		dynamicViews.add(momentView.findViewById(R.id.rlMoment02));
		dynamicViews.add(momentView.findViewById(R.id.rlMoment03));
		dynamicViews.add(momentView.findViewById(R.id.rlMoment04));
		dynamicViews.add(momentView.findViewById(R.id.rlMoment05));
		dynamicViews.add(momentView.findViewById(R.id.rlMoment06));
		RelativeLayout rl00 = (RelativeLayout) momentView
				.findViewById(R.id.rlMoment00);

		// The layout depends on the image count: none hides every image view, one uses the large
		// rl00 and hides the grid, two or three fill the first three slots, and four or more fill
		// up to six slots.
		if (moment.imageUrls.length == 0) {
			rl00.setVisibility(View.GONE);

			for (int i = 0; i < dynamicViews.size(); i++) {
				dynamicViews.get(i).setVisibility(View.GONE);
			}
		} else if (moment.imageUrls.length == 1) {
			rl00.setVisibility(View.VISIBLE);
			loadImage(moment.imageUrls[0], rl00);

			rl00.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onMomentImageClicked(moment, 0);
				}
			});

			momentView.findViewById(R.id.llMomentImages).setVisibility(
					View.GONE);

			for (int i = 0; i < dynamicViews.size(); i++) {
				dynamicViews.get(i).setVisibility(View.GONE);
			}
		} else {
			if (moment.imageUrls.length <= 3) {
				// With 2 or 3 images only slots 0 to 2 are used: e.g. 2 images show slots 0 and 1,
				// set slot 2 INVISIBLE so it still takes its space in the row, and set slots 3 to
				// 5 GONE.
				rl00.setVisibility(View.GONE);
				momentView.findViewById(R.id.llMomentImages).setVisibility(
						View.VISIBLE);
				for (int i = 0; i < 3; i++) {
					if (i < moment.imageUrls.length) {
						dynamicViews.get(i).setVisibility(View.VISIBLE);
						loadImage(moment.imageUrls[i], dynamicViews.get(i));
						// The index is copied into a final local so each anonymous click listener
						// keeps its own slot number.
						final int position = i;
						dynamicViews.get(i).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (listener != null)
											listener.onMomentImageClicked(
													moment, position);
									}
								});
					} else {
						dynamicViews.get(i).setVisibility(View.INVISIBLE);
					}
				}
				for (int i = 3; i < dynamicViews.size(); i++) {
					dynamicViews.get(i).setVisibility(View.GONE);
				}
			} else {
				// Four or more images fill slots in order up to the six available; e.g. 4 images
				// leave slots 4 and 5 INVISIBLE, and with 8 images the last two URLs are never
				// shown.
				rl00.setVisibility(View.GONE);
				momentView.findViewById(R.id.llMomentImages).setVisibility(
						View.VISIBLE);
				for (int i = 0; i < dynamicViews.size(); i++) {
					if (i < moment.imageUrls.length) {
						dynamicViews.get(i).setVisibility(View.VISIBLE);
						loadImage(moment.imageUrls[i], dynamicViews.get(i));
						final int position = i;
						dynamicViews.get(i).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (listener != null)
											listener.onMomentImageClicked(
													moment, position);
									}
								});
					} else {
						dynamicViews.get(i).setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Shows the slot's spinner and loads url into the slot's image; every slot view passed in must
	 * contain imageView and pbLoading children. The spinner is hidden when the load completes,
	 * fails or is cancelled.
	 */
	private void loadImage(String url, View parent) {

		final ImageView imageView = (ImageView) parent
				.findViewById(R.id.imageView);
		final ProgressBar progressBar = (ProgressBar) parent
				.findViewById(R.id.pbLoading);
		progressBar.setVisibility(View.VISIBLE);

		// GIFs are loaded through Ion, everything else through the image loader
		if (!AppUtils.isGif(url)) {
			ImageLoader.getInstance().displayImage(url, imageView,
					new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap bitmap) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					progressBar.setVisibility(View.GONE);
				}
			});
		} else {
			// Ion shows the empty drawable until the GIF arrives, and the callback hides the
			// spinner whether or not e reports an error.
			Ion.with(imageView).placeholder(R.drawable.empty).load(url)
					.setCallback(new FutureCallback<ImageView>() {

						@Override
						public void onCompleted(Exception e, ImageView result) {
							progressBar.setVisibility(View.GONE);
						}
					});
		}

	}

	@Override
	public int getCount() {
		// One extra row for the moment header sits in front of the comments, so with no comments
		// the count is 1.
		return comments.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 yields null because the header row has no CommentInfo; position n yields
		// comment n-1.
		return position > 0 ? comments.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		if (position == 0) {
			buildHeaderView();
			rowView = momentView;
		} else {
			rowView = inflater.inflate(R.layout.item_moment_comment, parent,
					false);

			final CommentInfo comment = comments.get(position - 1);

			ImageView ivUserIcon = (ImageView) rowView
					.findViewById(R.id.ivUserIcon);
			TextView tvNickname = (TextView) rowView
					.findViewById(R.id.tvNickname);
			ImageView ivFlag = (ImageView) rowView.findViewById(R.id.ivFlag);
			ImageView ivGiftPoint = (ImageView) rowView
					.findViewById(R.id.ivGiftPoint);
			TextView tvComment = (TextView) rowView
					.findViewById(R.id.tvComment);
			TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);

			if (!StringUtils.isEmpty(comment.user.profileImage)) {
				ImageLoader
						.getInstance()
						.displayImage(AppUtils.toThumbnailUrl(comment.user.profileImage), ivUserIcon);
				ivUserIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onProfileImageClicked(comment.user.profileImage);
					}
				});
			} else {
				ivUserIcon
						.setImageResource(comment.user.sex == 0 ? R.drawable.user_male
								: R.drawable.user_female);
			}
			tvNickname.setTextColor(context.getResources().getColor(
					comment.user.sex == 0 ? R.color.male_color
							: R.color.female_color));
			// The nickname line reads "nickname (age text)" and is colored by sex the same way as
			// the header.
			tvNickname.setText(String.format("%s (%s)", comment.user.nickname,
					comment.user.getAgeText(context)));
			try {
				ivFlag.setImageResource(context.getResources().getIdentifier(
						comment.user.country, "drawable", context.getPackageName()));
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			}

			tvComment.setText(comment.comment);

			tvDate.setText(AppUtils.toRelativeTime(context, comment.date));

			// The gift icon is hidden first and shown only when the comment parses to one of the
			// known gift amounts.
			ivGiftPoint.setVisibility(View.GONE);
			// gift comments start with the gifted amount
			if (comment.comment.endsWith(context
					.getString(R.string.moment_sent_gift_point))) {
				// sep is where the moment_sent_gift_point string first starts, and the text before
				// it is parsed: e.g. "300" followed by that string gives sep 3, giftPoint 300 and
				// the gift_300 icon. A sep of 0 means there is no amount, and a non-numeric prefix
				// becomes -1, which matches no entry.
				int sep = comment.comment
						.indexOf(context
								.getString(R.string.moment_sent_gift_point));
				if (sep > 0) {
					int giftPoint;
					try {
						giftPoint = Integer.parseInt(comment.comment
								.substring(0, sep));
					} catch (NumberFormatException e) {
						giftPoint = -1;
					}
					// Only these four amounts have icons; giftPoints and giftPointDrawables must
					// stay in the same order, because one index selects from both.
					int[] giftPoints = new int[] { 100, 300, 500, 1000 };
					int giftPointIndex = -1;
					for (int i = 0; i < giftPoints.length; i++) {
						if (giftPoint == giftPoints[i]) {
							giftPointIndex = i;
							break;
						}
					}

					if (giftPointIndex > -1) {
						int[] giftPointDrawables = new int[] {
								R.drawable.gift_100, R.drawable.gift_300,
								R.drawable.gift_500, R.drawable.gift_1000 };
						ivGiftPoint
								.setImageResource(giftPointDrawables[giftPointIndex]);
						ivGiftPoint.setVisibility(View.VISIBLE);
					}
				}
			}

			ImageButton btNote = (ImageButton) rowView
					.findViewById(R.id.btNote);
			// On the user's own comment the note button deletes it. On anyone else's it opens that
			// user.
			if (comment.user.userId == app.myInfo.userId) {
				btNote.setImageResource(R.drawable.msg_back);
				btNote
						.setBackgroundResource(R.drawable.round_button_selector_gray_border);

				btNote.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null)
							listener.onDeleteComment(comment);
					}
				});
			} else {
				btNote.setImageResource(R.drawable.ic_msg);
				btNote
						.setBackgroundResource(R.drawable.round_button_selector_green_border);
				btNote.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null)
							listener.onUserClicked(comment.user);
					}
				});
			}
		}
		return rowView;
	}
}
