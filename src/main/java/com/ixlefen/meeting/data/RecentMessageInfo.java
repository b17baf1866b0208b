package com.ixlefen.meeting.data;

/**
 * A conversation: its last message and how many of its messages are unread.
 */
public class RecentMessageInfo {
    public MessageInfo messageInfo;
    public int unreadCount;
}
