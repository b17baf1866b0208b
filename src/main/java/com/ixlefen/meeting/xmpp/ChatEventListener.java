package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for chat request, refusal and end messages from a peer.
 */
public interface ChatEventListener {
	public void onRequestMessage(UserInfo user, String msg);
	public void onRefuseMessage(UserInfo user, String msg);
	public void onEndMessage(UserInfo user, String msg);
}
