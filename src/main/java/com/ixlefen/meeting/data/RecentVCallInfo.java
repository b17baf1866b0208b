package com.ixlefen.meeting.data;

/**
 * A peer's last video call and how many of its calls are unread.
 */
public class RecentVCallInfo {
    public VCallInfo vCallInfo;
    public int unreadCount;
}
