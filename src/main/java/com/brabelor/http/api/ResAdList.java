/*
 * Extends BaseResult with the ad, banner and completed lists, a support URL and the saved point
 * total from one ad-list response; absent lists stay null and the point total stays 0.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResAdList extends BaseResult implements Serializable {
    /**
     * Null, not empty, when the response has no ad_list key.
     */
    @SerializedName("ad_list")
    List<AdItem> mAdList;
    @SerializedName("banner_list")
    List<BannerItem> mBannerList;
    @SerializedName("done_list")
    List<CompleteItem> mCompleteList;
    @SerializedName("cs_url")
    String mCsUrl;
    @SerializedName("saving_point")
    int mSavePoint;

    public List<AdItem> getAdList() {
        return mAdList;
    }

    public List<BannerItem> getBannerList() {
        return mBannerList;
    }

    public List<CompleteItem> getCompleteList() {
        return mCompleteList;
    }

    public String getCsUrl() {
        return mCsUrl;
    }

    public int getSavePoint() {
        return mSavePoint;
    }
}
