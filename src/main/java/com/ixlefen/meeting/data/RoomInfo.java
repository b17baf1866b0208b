/*
 * A plain holder for a room's id, area id, number and name.
 */
package com.ixlefen.meeting.data;

public class RoomInfo {
    public int id;
    public int areaId;
    public int number;
    public String name;
}
