package com.ixlefen.meeting.listener;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Tap on a user row (UserListAdapter).
 */
public interface UserClickListener {
    void onUserClick(UserInfo user);
}
