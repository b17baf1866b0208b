/*
 * Supplies rows for an AdapterView list of chat messages, inflating item_chat only when no
 * recycled row is passed in. Each row colours the text by its sender and may show one button that
 * either opens another user's photo or marks the end of the chat. Both button actions go to the
 * OnChatActionListener given at construction. The message list is kept by reference, so the
 * caller's changes appear once the view is told to refresh.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.ChatMessage;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter
{
	/**
	 * The caller's own list, not a copy; getCount, getItem and getView all read it directly.
	 */
	private ArrayList<ChatMessage> messages;

	private LayoutInflater inflater;

	private MyApplication app;

	private OnChatActionListener listener = null;
	
	public interface OnChatActionListener
	{
		void onPhotoClick(String imageUrl);

		void onChatEnd();

	}

	public ChatMessageAdapter(Context context, ArrayList<ChatMessage> items, OnChatActionListener listener)
	{
		// The cast needs the application class to be MyApplication; its myInfo.userId is what
		// tells the current user's messages apart from others'.
		app = (MyApplication) context.getApplicationContext();

		inflater = LayoutInflater.from(context);

		messages = items;

		this.listener = listener;		
	}

	@Override
	public int getCount()
	{
		return messages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return messages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is just the position, so ids shift when messages are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row skips inflation and is refilled below, which is why every visible part is
		// reset on each call.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_chat, parent, false);
		}

		final ChatMessage message = messages.get(position);

		TextView messageView = convertView.findViewById(R.id.txt_message);
		
		// Three fixed colours: one for a message with no user, one for sex 1, and one for any
		// other sex value.
		messageView.setTextColor((message.user==null) ? 0xFF333333 : ((message.user.sex==1) ? 0xFFEE627D : 0xFF0075B1));
		
		messageView.setText(message.text);

		final Button chatPhotoButton = convertView.findViewById(R.id.btn_show_photo);
		
		// Hidden and labelled for a photo first because recycled rows may still show the button,
		// or its end-of-chat label, from an earlier message.
		chatPhotoButton.setVisibility(View.GONE);
		chatPhotoButton.setText(R.string.item_photo);

		// photo button only for messages from other users that carry a photo
		if(message.user!=null && message.user.userId!=app.myInfo.userId
			&& message.photoUrl!=null && !message.photoUrl.isEmpty())
		{
			chatPhotoButton.setVisibility(View.VISIBLE);

			if(listener!=null) chatPhotoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					listener.onPhotoClick(message.photoUrl);
				}
			});
		}

		// Checked after the photo branch, so a "ChatEnd" message from another user first gets the
		// photo listener, then this branch relabels the button and replaces that listener with the
		// end-of-chat one.
		if(message.photoUrl!=null && message.photoUrl.equals("ChatEnd"))
		{
			chatPhotoButton.setVisibility(View.VISIBLE);
			chatPhotoButton.setText(R.string.room_chat_01);

			if(listener!=null) chatPhotoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					listener.onChatEnd();
				}
			});
		}

		return convertView;
	}

}
