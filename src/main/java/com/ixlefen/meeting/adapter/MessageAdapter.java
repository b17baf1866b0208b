/*
 * Binds a list of chat messages to list rows for a conversation screen, choosing one of three
 * layouts per message: a date separator for type 11, a right-aligned bubble for messages the user
 * sent, and a left-aligned bubble with avatar and translate button for received ones. Inside a
 * bubble, type 1 shows an image thumbnail, type 2 shows an emoji image and any other type shows
 * the text. Taps on images and on the translate button go to the OnMessageActionListener given at
 * construction, which may be null. The adapter keeps the caller's list reference rather than a
 * copy, so changes to that list appear once the list view is refreshed.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FadeInImageListener;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

	/**
	 * One shared listener fades in every image this adapter loads through ImageLoader: avatars,
	 * image messages and emoji.
	 */
	private ImageLoadingListener imageLoadListener = new FadeInImageListener();
	private ArrayList<MessageInfo> messages;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Receives image and translate taps; every call site checks it for null, so passing null only
	 * disables those taps.
	 */
	private OnMessageActionListener listener;

	public MessageAdapter(Context context, ArrayList<MessageInfo> messages,
			OnMessageActionListener listener) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.messages = messages;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row position, e.g. the third row has id 2.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 splits into mine (0) and theirs (1), and every other type shares 2. This must
		// stay within 0..2 to match getViewTypeCount, even though getView picks its layout by type
		// 11 and isSent instead.
		return messages.get(position).messageType == 0 ? (messages.get(position).isSent ? 0 : 1)
				: 2;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Callbacks for taps inside a row; onImageClicked gets message.message unconverted, and
	 * onMessageClicked is fired only from the translate button of a received text message.
	 */
	public interface OnMessageActionListener {
		void onMessageClicked(MessageInfo message);

		void onImageClicked(String url);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageInfo message = messages.get(position);
		View rowView;
		// type 11 rows only show a date separator
		if (message.messageType == 11) {
			// The date row shows message.time exactly as stored, whereas bubbles pass the same
			// field through toRelativeTime.
			rowView = inflater.inflate(R.layout.item_message_date, parent,
					false);
			TextView txtMsgDate = rowView.findViewById(R.id.txt_date);
			txtMsgDate.setText(message.time);
		} else {
			// Every non-date type is split only by isSent; the message type then just toggles
			// which views inside the chosen bubble are visible.
			if (message.isSent) {
				rowView = inflater
						.inflate(R.layout.item_message_right, parent, false);
				FrameLayout flMessageContent = rowView
						.findViewById(R.id.fl_message_content);
				TextView chatMeMsg = rowView
						.findViewById(R.id.chatting_me_msg);
				ImageView ivChatMsgImg = rowView
						.findViewById(R.id.iv_chatting_me_msg_image);
				TextView chatMeRegDate = rowView
						.findViewById(R.id.chatting_me_regDate);
				ImageView ivChatMsgEmoji = rowView
						.findViewById(R.id.iv_chatting_me_msg_emoji);

				if (message.messageType == 1) {
					flMessageContent.setVisibility(View.VISIBLE);
					ivChatMsgEmoji.setVisibility(View.GONE);
					ivChatMsgImg.setVisibility(View.VISIBLE);
					// The bubble displays a thumbnail address derived from message.message, while
					// a tap passes the original message.message to the listener.
					ImageLoader.getInstance()
							.displayImage(AppUtils.toThumbnailUrl(message.message),
									ivChatMsgImg, imageLoadListener);
					// The text view is cleared so an image bubble carries no caption.
					chatMeMsg.setText("");
					ivChatMsgImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onImageClicked(message.message);
						}
					});
				} else if (message.messageType == 2) {
					flMessageContent.setVisibility(View.GONE);
					ivChatMsgEmoji.setVisibility(View.VISIBLE);
					// Emoji are loaded from message.message as is, with no thumbnail conversion,
					// and the whole text frame is hidden.
					ImageLoader.getInstance().displayImage(message.message, ivChatMsgEmoji,
							imageLoadListener);
				} else {
					flMessageContent.setVisibility(View.VISIBLE);
					ivChatMsgEmoji.setVisibility(View.GONE);
					ivChatMsgImg.setVisibility(View.GONE);
					chatMeMsg.setText(message.message);
				}

				chatMeRegDate.setText(AppUtils.toRelativeTime(context,
						message.time));
			} else {
				rowView = inflater
						.inflate(R.layout.item_message_left, parent, false);
				FrameLayout flMessageContent = rowView
						.findViewById(R.id.fl_message_content);
				ImageView chatIcon = rowView
						.findViewById(R.id.chatting_target_avatar);
				TextView chatTargetMsg = rowView
						.findViewById(R.id.chatting_target_msg);
				ImageView ivChatMsgImg = rowView
						.findViewById(R.id.iv_chatting_target_msg_image);
				TextView chatTargetRegDate = rowView
						.findViewById(R.id.chatting_target_regDate);
				ImageView ivChatMsgEmoji = rowView
						.findViewById(R.id.iv_chatting_target_msg_emoji);
				ImageButton btTranslate = rowView
						.findViewById(R.id.btTranslate);

				// Without a profile image the avatar falls back by sex: 0 gives the male icon and
				// any other value the female one.
				if (!StringUtils.isEmpty(message.userInfo.profileImage)) {
					ImageLoader
							.getInstance()
							.displayImage(AppUtils.toThumbnailUrl(message.userInfo.profileImage),
									chatIcon, imageLoadListener);
				} else {
					chatIcon.setImageResource(message.userInfo.sex == 0 ? R.drawable.user_male
							: R.drawable.user_female);
				}

				if (message.messageType == 1) {
					flMessageContent.setVisibility(View.VISIBLE);
					ivChatMsgEmoji.setVisibility(View.GONE);
					btTranslate.setVisibility(View.GONE);
					ivChatMsgImg.setVisibility(View.VISIBLE);
					ImageLoader.getInstance()
							.displayImage(AppUtils.toThumbnailUrl(message.message),
									ivChatMsgImg, imageLoadListener);
					chatTargetMsg.setText("");
					ivChatMsgImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onImageClicked(message.message);
						}
					});
				} else if (message.messageType == 2) {
					flMessageContent.setVisibility(View.GONE);
					ivChatMsgEmoji.setVisibility(View.VISIBLE);
					btTranslate.setVisibility(View.GONE);
					ImageLoader.getInstance().displayImage(message.message, ivChatMsgEmoji,
							imageLoadListener);
				} else {
					flMessageContent.setVisibility(View.VISIBLE);
					ivChatMsgEmoji.setVisibility(View.GONE);
					// Only received text messages show the translate button; image and emoji rows
					// hide it.
					btTranslate.setVisibility(View.VISIBLE);
					ivChatMsgImg.setVisibility(View.GONE);
					chatTargetMsg.setText(message.message);

					btTranslate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Taps are forwarded only while isTranslated is false, so an already
							// translated message ignores the button.
							if (listener != null && !message.isTranslated)
								listener.onMessageClicked(message);
						}
					});
				}

				chatTargetRegDate.setText(AppUtils.toRelativeTime(context,
						message.time));
			}
		}

		return rowView;
	}
}
