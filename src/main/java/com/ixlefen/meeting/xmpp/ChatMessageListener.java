package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for incoming text, image and emoticon messages, stored as types 0, 1 and 2.
 */
public interface ChatMessageListener {
	public void onTextMessage(UserInfo from, String msg);
	public void onImageMessage(UserInfo from, String msg);
	public void onEmoticonMessage(UserInfo from, String msg);
}
