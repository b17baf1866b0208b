package com.brabelor.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.brabelor.http.HttpManager;

import java.util.UUID;

/**
 * Entry point of the offerwall: init once, set the user, then showAdsyncList opens AdSyncList.
 * The partner and publisher numbers are the application's meta-data brabelor_partner_no and
 * brabelor_pub_idx. The advertising id is made once per install and kept in the default
 * preferences (pref_key_adver_id), where AdSyncList checks it. The server is CSyncApi's, or the
 * everytalk.api setting when it is set.
 */
public class BrabelorSession {
    private static String sAdvertisingId;
    private static String sDeviceId;
    private static String sPartnerNo;
    private static String sPubIdx;
    private static String sMarket;
    private static String sUserId;
    /** True from showAdsyncList until AdSyncList is created, so a second tap opens no second list. */
    private static boolean sIsStartedAdList = false;

    public static void init(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        sAdvertisingId = pref.getString("pref_key_adver_id", "");
        if (sAdvertisingId.isEmpty()) {
            sAdvertisingId = UUID.randomUUID().toString();
            pref.edit().putString("pref_key_adver_id", sAdvertisingId).apply();
        }
        sDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            sPartnerNo = String.valueOf(metaData.get("brabelor_partner_no"));
            sPubIdx = String.valueOf(metaData.get("brabelor_pub_idx"));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("Failed to load meta-data: " + e.getMessage());
        }
        String api = System.getProperty("everytalk.api");
        if (api != null) {
            HttpManager.getInstance().setServerUrl(api);
        }
    }

    public static void setMarket(String market) {
        sMarket = market;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void setIsStartedAdList(boolean isStarted) {
        sIsStartedAdList = isStarted;
    }

    public static void showAdsyncList(Context context, String title) {
        if (sIsStartedAdList) {
            return;
        }
        sIsStartedAdList = true;
        Intent intent = new Intent(context, AdSyncList.class);
        intent.putExtra("com.brabelor.title", title);
        intent.putExtra("com.brabelor.advertising_id", sAdvertisingId);
        intent.putExtra("com.brabelor.partner_no", sPartnerNo);
        intent.putExtra("com.brabelor.uid_num", sUserId);
        intent.putExtra("com.brabelor.pub_idx", sPubIdx);
        intent.putExtra("com.brabelor.device_id", sDeviceId);
        intent.putExtra("com.brabelor.cust_id", sUserId);
        intent.putExtra("com.brabelor.market", sMarket);
        intent.putExtra("com.brabelor.test", false);
        context.startActivity(intent);
    }
}
