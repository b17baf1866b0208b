/*
 * Extends UserInfo with the own account's data and round-trips it through one JSON string in the
 * my_info preferences: save writes toSavedJson, and load reads it back through fromJson. fromJson
 * assigns every field on each call, using the same keys that toSavedJson writes. Server flags are
 * kept as "Y"/"N" strings, while the local-only flags are plain JSON booleans stored beside them.
 */
package com.ixlefen.meeting.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.everytalk.v01.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user: the own profile, balances and settings from the server, plus the local
 * flags. It is kept in SharedPreferences as the JSON that fromJson reads.
 */
public class MyInfo extends UserInfo {
    private static final String PREFS = "my_info";
    /**
     * The single key that holds the whole profile as JSON text.
     */
    private static final String KEY = "json";

    public String userNo;
    public String email;
    public String languageCode;
    public int point;
    public int cash;
    public int bonusPoint;
    public boolean sound;
    public boolean vibration;
    public boolean alarmVideo;
    public boolean waiting;
    public int profileStatus;
    public int profileEventPointId;
    public int type;
    public int videoPrice;
    public int videoPoint;
    public int videoTimeLimit;
    public int giftDelaySeconds;
    public int randomWaitTime;
    public int remainCount;
    public int reportLimit;
    public int facebookSharePoint;
    public int fbLikePoint;
    public int historyType;

    // local only
    public boolean loggedIn;
    public boolean dontShowEvent;
    public boolean dontShowNotice;
    public boolean showNotice;
    public String referrerCode;
    public String referrerCampaign;

    @Override
    public MyInfo fromJson(JSONObject json) throws JSONException {
        // The inherited user fields are read first, through UserInfo's own fromJson.
        super.fromJson(json);
        // optString gives "" and optInt gives 0 for a missing key, so a partial JSON resets absent
        // fields rather than keeping their old values.
        userNo = json.optString("user_no");
        email = json.optString("email");
        languageCode = json.optString("language_code");
        point = json.optInt("point");
        cash = json.optInt("cash");
        bonusPoint = json.optInt("bonus_point");
        // Only an exact "Y" counts as true; "y", "N" or a missing key all give false.
        sound = "Y".equals(json.optString("sound"));
        vibration = "Y".equals(json.optString("vibration"));
        alarmVideo = "Y".equals(json.optString("alarm_video"));
        waiting = "Y".equals(json.optString("waiting"));
        profileStatus = json.optInt("profile_status");
        profileEventPointId = json.optInt("profile_event_point");
        type = json.optInt("type");
        videoPrice = json.optInt("video_price");
        videoPoint = json.optInt("video_point");
        videoTimeLimit = json.optInt("video_time_limit");
        giftDelaySeconds = json.optInt("gift_delay_seconds");
        randomWaitTime = json.optInt("random_wait_time");
        remainCount = json.optInt("remain_count");
        reportLimit = json.optInt("report_limit");
        facebookSharePoint = json.optInt("facebook_share_point");
        fbLikePoint = json.optInt("fb_like_point");
        historyType = json.optInt("history_type");

        // These are assigned as well, so a JSON without logged_in sets loggedIn to false.
        loggedIn = json.optBoolean("logged_in");
        dontShowEvent = json.optBoolean("dont_show_event");
        dontShowNotice = json.optBoolean("dont_show_notice");
        showNotice = json.optBoolean("show_notice");
        referrerCode = json.optString("referrer_code");
        referrerCampaign = json.optString("referrer_campaign");
        return this;
    }

    /** What save keeps: the user keys (the only ones toJson sends to peers) and the own ones. */
    private JSONObject toSavedJson() throws JSONException {
        // Starts from toJson, the shared user keys, and adds the own keys under the names fromJson
        // reads, so a saved profile loads back with the same values.
        JSONObject json = toJson();
        json.put("user_no", userNo);
        json.put("email", email);
        json.put("language_code", languageCode);
        json.put("point", point);
        json.put("cash", cash);
        json.put("bonus_point", bonusPoint);
        // Booleans are written as "Y"/"N" to match what fromJson expects.
        json.put("sound", sound ? "Y" : "N");
        json.put("vibration", vibration ? "Y" : "N");
        json.put("alarm_video", alarmVideo ? "Y" : "N");
        json.put("waiting", waiting ? "Y" : "N");
        json.put("profile_status", profileStatus);
        json.put("profile_event_point", profileEventPointId);
        json.put("type", type);
        json.put("video_price", videoPrice);
        json.put("video_point", videoPoint);
        json.put("video_time_limit", videoTimeLimit);
        json.put("gift_delay_seconds", giftDelaySeconds);
        json.put("random_wait_time", randomWaitTime);
        json.put("remain_count", remainCount);
        json.put("report_limit", reportLimit);
        json.put("facebook_share_point", facebookSharePoint);
        json.put("fb_like_point", fbLikePoint);
        json.put("history_type", historyType);

        json.put("logged_in", loggedIn);
        json.put("dont_show_event", dontShowEvent);
        json.put("dont_show_notice", dontShowNotice);
        json.put("show_notice", showNotice);
        // org.json drops a key put with null, so a null referrerCode is left out and loads back as
        // "".
        json.put("referrer_code", referrerCode);
        json.put("referrer_campaign", referrerCampaign);
        return json;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void save(Context context) {
        try {
            // apply writes in the background; on a JSONException nothing is stored and the
            // previous copy stays.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY, toSavedJson().toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The saved profile, or an empty one (not logged in) when none is saved. */
    public static MyInfo load(Context context) {
        MyInfo myInfo = new MyInfo();
        // With nothing saved yet, the fresh object is returned, and its loggedIn is false.
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        if (saved != null) {
            try {
                // If parsing fails, the fields read before the failure remain and the rest keep
                // their defaults.
                myInfo.fromJson(new JSONObject(saved));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return myInfo;
    }

    /** The drawer header's line under the nickname: sex and age, e.g. "Male 25yrs". */
    public String getSummary(Context context) {
        // A sex of 0 picks the male label and any other value the female one; common_age supplies
        // the age suffix.
        return context.getString(sex == 0 ? R.string.common_sex_male : R.string.common_sex_female)
                + " " + getAge() + context.getString(R.string.common_age);
    }

    public static String getDeviceModel(Context context) {
        // Build.MODEL, the model name the device reports.
        return Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        // Build.VERSION.RELEASE, the user-visible Android version string.
        return Build.VERSION.RELEASE;
    }
}
