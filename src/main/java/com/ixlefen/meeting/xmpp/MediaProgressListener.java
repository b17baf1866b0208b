package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Called when a peer sends a gift, with the gift type and its price.
 */
public interface MediaProgressListener {
	public void onGiftReceived(UserInfo user, int type, int price);
}
