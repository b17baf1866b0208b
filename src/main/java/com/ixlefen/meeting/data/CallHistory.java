package com.ixlefen.meeting.data;

/**
 * A row of the point/cash history.
 */
public class CallHistory {
    public int id;
    public String title;
    public String desc;
    public int value;
    public int valueTotal;
    public String date;
}
