package com.ixlefen.meeting.data;

/**
 * A line of the in-call chat. A photoUrl of "ChatEnd" stands for the end-chat button.
 */
public class ChatMessage {
    public UserInfo user;
    public String text;
    public String photoUrl;
}
