package com.ixlefen.meeting.data;

import java.io.Serializable;

/**
 * A video chat room. createUser is the caller (or the random room's host), joinUser the callee
 * (or the guest).
 */
public class VideoRoomInfo implements Serializable {
    public int roomId;
    public String roomBase;
    public String roomName;
    /** seconds */
    public int chatMaxTime;
    public boolean isAi;
    public UserInfo createUser;
    public UserInfo joinUser;
    public int status;
    public boolean ready;
}
