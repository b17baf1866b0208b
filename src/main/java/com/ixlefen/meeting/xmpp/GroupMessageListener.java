package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for a peer accepting or rejecting a video call request.
 */
public interface GroupMessageListener
{
	public void onVideoAccepted(UserInfo from, String msg);
	public void onVideoRejected(UserInfo from, String msg);
}
