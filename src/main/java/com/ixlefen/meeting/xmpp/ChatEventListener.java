package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for random video request, accept and reject messages from a peer.
 */
public interface ChatEventListener {
	public void onRequestMessage(UserInfo user, String msg);
	public void onAcceptMessage(UserInfo user, String msg);
	public void onRejectMessage(UserInfo user, String msg);
}
