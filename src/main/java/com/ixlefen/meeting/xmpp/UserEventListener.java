package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for users being added to or removed from the user list.
 */
public interface UserEventListener {
	public void onUserAdded(UserInfo user);
	public void onUserRemoved(UserInfo user);
}
