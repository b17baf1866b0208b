package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for chat start and end, chat messages and chat notices tied to one user.
 */
public interface ChatNotifier {
	public void onChatStart(UserInfo user);
	public void onChatEnd(UserInfo user);
	public void onChatMessage(UserInfo user, String msg);
	public void onChatNotice(UserInfo user, String msg);
}
