/*
 * Holds the status fields that every offerwall reply shares; subclasses such as ResGetPackages add
 * their data, and a missing key leaves false, 0 or null.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResult implements Serializable {
    @SerializedName("result")
    boolean mResult;
    @SerializedName("result_code")
    int mResultCode;
    @SerializedName("result_msg")
    String mResultMesg;

    public boolean getResult() {
        return mResult;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getResultMesg() {
        return mResultMesg;
    }
}
