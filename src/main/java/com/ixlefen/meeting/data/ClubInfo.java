/*
 * Plain holder of a club's id, member count, name and image.
 */
package com.ixlefen.meeting.data;

public class ClubInfo {
    public int id;
    public int clubUsers;
    public String name;
    public String imageUrl;
}
