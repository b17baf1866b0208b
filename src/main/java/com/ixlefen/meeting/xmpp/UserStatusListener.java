package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for the replies to a chat request this user sent: refused, busy or accepted. The accept's
 * flag tells whether its packet carried content.
 */
public interface UserStatusListener {
	public void onChatRefused(UserInfo user);
	public void onChatBusy(UserInfo user);
	public void onChatAccepted(UserInfo user, boolean hasContent);
}
