package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for incoming text, notify and system messages, stored as types 0, 1 and 2.
 */
public interface ChatMessageListener {
	public void onTextMessage(UserInfo from, String msg);
	public void onNotifyMessage(UserInfo from, String msg);
	public void onSystemMessage(UserInfo from, String msg);
}
