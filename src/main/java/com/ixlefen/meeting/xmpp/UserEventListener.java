package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for a chat request from a peer, and for the start of the chat that this user accepted.
 */
public interface UserEventListener {
	public void onChatRequest(UserInfo user);
	public void onChatStarted(UserInfo user);
}
