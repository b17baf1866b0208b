/*
 * Plain holder of one comment together with its author.
 */
package com.ixlefen.meeting.data;

public class CommentInfo {
    public UserInfo user;
    public int id;
    public String comment;
    public String date;
    public int order;
    public int depth;
}
