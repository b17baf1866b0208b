package com.ixlefen.meeting.data;

import java.io.Serializable;

/**
 * One chat message with a peer. messageType: 0 text, 1 image, 2 emoticon,
 * 10 conversation deleted, 11 date header.
 */
public class MessageInfo implements Serializable {
    /** Stored in the local store as the ordinal: Read=0, Unread=1. */
    public enum MessageStatus {
        MessageStatus_Read,
        MessageStatus_Unread,
    }

    public UserInfo userInfo;
    public int messageId;
    public boolean isSent;
    public String message;
    public int messageType;
    public String time;
    public MessageStatus status;
    public boolean isTranslated;

    public MessageInfo() {
    }

    public MessageInfo(UserInfo userInfo, int messageType, boolean isSent, String message, String time, MessageStatus status) {
        this.userInfo = userInfo;
        this.messageType = messageType;
        this.isSent = isSent;
        this.message = message;
        this.time = time;
        this.status = status;
    }

    /** A date header row. */
    public MessageInfo(String time) {
        this.messageType = 11;
        this.time = time;
    }
}
