/*
 * Gson fills this from one completed-ad entry of the offerwall reply; the point is kept as text
 * exactly as sent, and a missing key leaves null or 0.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CompleteItem implements Serializable {
    @SerializedName("thumb_img")
    String mThumbImg;
    @SerializedName("ad_subject")
    String mAdSubject;
    @SerializedName("front_point")
    String mFrontPoint;
    @SerializedName("det_url")
    String mDetUrl;
    @SerializedName("ad_no")
    int mAdNo;

    public String getThumbImg() {
        return mThumbImg;
    }

    public String getAdSubject() {
        return mAdSubject;
    }

    public String getFrontPoint() {
        return mFrontPoint;
    }

    public String getDetUrl() {
        return mDetUrl;
    }

    public int getAdNo() {
        return mAdNo;
    }
}
