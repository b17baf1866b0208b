/*
 * A post with its author, images and counters; serializing it also serializes user, so UserInfo
 * has to be Serializable.
 */
package com.ixlefen.meeting.data;

import java.io.Serializable;

public class MomentInfo implements Serializable {
    public UserInfo user;
    public int id;
    public int category;
    public String title;
    public String desc;
    public String[] imageUrls;
    public int visitCount;
    public int commentCount;
    public int likeCount;
    public int reportCount;
    public int status;
    public String createDate;
    public boolean isLike;
}
