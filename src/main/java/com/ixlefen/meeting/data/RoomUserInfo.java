/*
 * A plain holder pairing a user with its own busy value.
 */
package com.ixlefen.meeting.data;

public class RoomUserInfo {
    public UserInfo user;
    public int busy;
}
