package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The packages the server asks about, and the number of this question, sent back with the answer.
 */
public class ResGetPackages extends BaseResult implements Serializable {
    @SerializedName("data")
    List<String> mData;
    @SerializedName("package_num")
    String mPackageNum;

    public List<String> getData() {
        return mData;
    }

    public String getPackageNum() {
        return mPackageNum;
    }
}
