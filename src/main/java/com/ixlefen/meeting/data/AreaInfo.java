/*
 * Plain pair of an area id and its display name.
 */
package com.ixlefen.meeting.data;

public class AreaInfo {
    public int id;
    public String name;
}
