package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Callback for text and notices received in a group conversation.
 */
public interface GroupMessageListener
{
	public void onGroupText(UserInfo from, String msg);
	public void onGroupNotice(UserInfo from, String msg);
}
