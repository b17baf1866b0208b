/*
 * Declares the offerwall server's four form-encoded POST calls for Retrofit. Each call returns a
 * Call, so the caller picks synchronous or queued execution, and each reply parses into BaseResult
 * or a subclass of it.
 */
package com.brabelor.http.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The offerwall server's calls (made by HttpManager.getApiService()).
 */
public interface AdSyncApiService {
    @FormUrlEncoded
    @POST("offerwall/set_cpi")
    Call<BaseResult> setCpi(@Field("ad_no") String adNo, @Field("uid") String uid, @Field("partner_id") String partnerId,
                            @Field("device_id") String deviceId, @Field("ad_id") String adId);

    /**
     * The package_num in this reply is what setPackages later sends back as packageNum.
     */
    @FormUrlEncoded
    @POST("offerwall/get_packages")
    Call<ResGetPackages> getPackages(@Field("uid") String uid, @Field("ad_id") String adId, @Field("target") String target);

    @FormUrlEncoded
    @POST("offerwall/set_packages")
    Call<BaseResult> setPackages(@Field("package_num") String packageNum, @Field("uid") String uid, @Field("ad_id") String adId,
                                 @Field("packages") String packages);

    @FormUrlEncoded
    @POST("offerwall/ad_list")
    Call<ResAdList> getAdList(@Field("partner_id") String partnerId, @Field("uid") String uid, @Field("pub_idx") String pubIdx);
}
