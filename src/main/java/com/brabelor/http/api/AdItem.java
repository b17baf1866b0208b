/*
 * Holds one ad entry from the server's JSON response, filled by Gson through the snake_case names
 * in each SerializedName and read through getters only. A key missing from the JSON leaves its
 * String field null and its int field 0, so an absent ad_no or click_code reads as 0. Implementing
 * Serializable lets an item be put into an Intent extra or Bundle as a whole.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdItem implements Serializable {
    @SerializedName("ad_action")
    String mAdAction;
    @SerializedName("action_type")
    String mAdActionType;
    /**
     * Parsed as a number, so a non-numeric ad_no in the JSON makes Gson's parsing fail.
     */
    @SerializedName("ad_no")
    int mAdNo;
    @SerializedName("ad_subject")
    String mAdSubject;
    @SerializedName("ad_type")
    String mAdType;
    @SerializedName("ad_url")
    String mAdUrl;
    @SerializedName("ad_url_sub")
    String mAdUrlSub;
    /**
     * The lower age limit is an int, but the upper one below is a String, so the two are compared
     * differently by callers.
     */
    @SerializedName("age_limit")
    int mAgeLimit;
    @SerializedName("age_limit_max")
    String mAgeLimitMax;
    @SerializedName("alert_msg")
    String mAlertMsg;
    /**
     * Numeric code that is 0 when the server omits it.
     */
    @SerializedName("click_code")
    int mClickCode;
    @SerializedName("color")
    String mColor;
    @SerializedName("detail_url")
    String mDetailUrl;
    @SerializedName("front_point")
    String mFrontPoint;
    @SerializedName("gender")
    String mGender;
    @SerializedName("reward_flag")
    String mRewardFlag;
    @SerializedName("thumb_img")
    String mThumbImg;

    public String getAdAction() {
        return mAdAction;
    }

    public String getAdActionType() {
        return mAdActionType;
    }

    public int getAdNo() {
        return mAdNo;
    }

    public String getAdSubject() {
        return mAdSubject;
    }

    public String getAdType() {
        return mAdType;
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public String getAdUrlSub() {
        return mAdUrlSub;
    }

    public int getAgeLimit() {
        return mAgeLimit;
    }

    public String getAgeLimitMax() {
        return mAgeLimitMax;
    }

    public String getAlertMsg() {
        return mAlertMsg;
    }

    public int getClickCode() {
        return mClickCode;
    }

    public String getColor() {
        return mColor;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getFrontPoint() {
        return mFrontPoint;
    }

    public String getGender() {
        return mGender;
    }

    public String getRewardFlag() {
        return mRewardFlag;
    }

    public String getThumbImg() {
        return mThumbImg;
    }
}
