package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for presence changes. The sleeping flag carries the new state.
 */
public interface UserStatusListener {
	public void onUserOnline(UserInfo user);
	public void onUserOffline(UserInfo user);
	public void onUserStatusChanged(UserInfo user, boolean sleeping);
}
