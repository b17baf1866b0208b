/*
 * Receives a peer's request to delete stored messages with a user.
 */
package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

public interface IncomingDeleteListener {
	public void onDeleteMessage(UserInfo from, String friendAppPhoneNumber);
}
