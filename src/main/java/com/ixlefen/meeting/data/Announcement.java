/*
 * Plain data holder for one announcement, filled field by field.
 */
package com.ixlefen.meeting.data;

public class Announcement {
    public int id;
    public String title;
    public String desc;
    public String imageUrl;
    public String date;
}
