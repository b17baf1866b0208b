/*
 * Gson fills this from one banner entry of an offerwall reply; a key missing from the JSON leaves
 * its field 0 or null.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerItem implements Serializable {
    @SerializedName("seq")
    int mSeq;
    @SerializedName("thumb_img")
    String mThumbImg;
    @SerializedName("thumb_img_on")
    String mThumbImgOn;
    @SerializedName("ad_url")
    String mAdUrl;
    @SerializedName("ad_type")
    int mAdType;

    public int getSeq() {
        return mSeq;
    }

    public String getThumbImg() {
        return mThumbImg;
    }

    public String getThumbImgOn() {
        return mThumbImgOn;
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public int getAdType() {
        return mAdType;
    }
}
