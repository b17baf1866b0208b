package com.ixlefen.meeting.data;

import java.util.Date;

/**
 * One logged video call from a peer.
 */
public class VCallInfo {
    /** Stored in the local store as the ordinal: Read=0, Unread=1. */
    public enum VCallStatus {
        VCallStatus_Read,
        VCallStatus_Unread,
    }

    public UserInfo userInfo;
    public Date time;
    public VCallStatus status;
}
