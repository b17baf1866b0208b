package com.ixlefen.meeting.data;

public class TalkInfo {
    public UserInfo owner;
    public int id;
    public String title;
    public String desc;
    public String[] imageUrls;
    public String createDate;
    /** 10 or less is drawn as an announcement */
    public int rank;
}
