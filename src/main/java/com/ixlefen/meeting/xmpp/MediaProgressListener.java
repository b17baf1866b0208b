package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Reports transfer progress for one user as the current count out of the total.
 */
public interface MediaProgressListener {
	public void onProgress(UserInfo user, int current, int total);
}
