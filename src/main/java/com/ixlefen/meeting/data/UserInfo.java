package com.ixlefen.meeting.data;

import android.content.Context;

import com.ixlefen.meeting.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A user as the server, the chat packets and the local store know it. The JSON keys are the ones
 * fromJson reads and toJson writes, so a user sent over chat reads back the same.
 */
public class UserInfo implements Serializable {
    public int userId;
    public String nickname;
    /** 0 male, 1 female */
    public int sex;
    /** birth year */
    public int birth;
    public String profileImage = "";
    public String motto;
    public float latitude;
    public float longitude;
    public String flag;
    /** country code, also the name of the flag drawable */
    public String country;
    public String countryName;
    public boolean online;
    /** 0 free, 1 in a call */
    public int busy;
    public boolean isVip;
    public float distance;

    /**
     * Fills this user from a flat JSON object and returns it. Keys other than "uid" may be absent,
     * because moment, talk and comment rows carry only some of them.
     */
    public UserInfo fromJson(JSONObject json) throws JSONException {
        userId = json.getInt("uid");
        nickname = json.optString("nickname");
        sex = json.optInt("sex");
        birth = json.optInt("birth");
        profileImage = json.optString("profile_image");
        motto = json.optString("motto");
        latitude = (float) json.optDouble("latitude", 0);
        longitude = (float) json.optDouble("longitude", 0);
        flag = json.optString("flag");
        country = json.optString("country_code");
        countryName = json.optString("country_name");
        online = "Y".equals(json.optString("online"));
        busy = json.optInt("busy");
        isVip = json.optInt("is_vip") == 1;
        distance = (float) json.optDouble("distance", 0);
        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uid", userId);
        json.put("nickname", nickname);
        json.put("sex", sex);
        json.put("birth", birth);
        json.put("profile_image", profileImage);
        json.put("motto", motto);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("flag", flag);
        json.put("country_code", country);
        json.put("country_name", countryName);
        json.put("online", online ? "Y" : "N");
        json.put("busy", busy);
        json.put("is_vip", isVip ? 1 : 0);
        json.put("distance", distance);
        return json;
    }

    public int getAge() {
        return birth > 0 ? Calendar.getInstance().get(Calendar.YEAR) - birth + 1 : 0;
    }

    public String getAgeText(Context context) {
        return String.valueOf(getAge());
    }

    public String getNationName(Context context) {
        return countryName;
    }

    /** Distance from this user to the other one, e.g. "3.2km"; empty when a position is unknown. */
    public String getDistanceText(UserInfo other) {
        float km = AppUtils.distanceKilometers(latitude, longitude, other.latitude, other.longitude);
        return km < 0 ? "" : String.format("%.1fkm", km);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserInfo && ((UserInfo) o).userId == userId;
    }

    @Override
    public int hashCode() {
        return userId;
    }
}
