// Stand-in for com.blankj.utilcode.util.SPUtils (AndroidUtilCode, see Utils): a named SharedPreferences
// file of the app; put() applies in the background as the library's default does.
package com.blankj.utilcode.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class SPUtils {
    private static final Map<String, SPUtils> instances = new HashMap<>();

    private final SharedPreferences sp;

    private SPUtils(String name) {
        sp = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A blank name opens a preferences file of that very name here, whereas the library maps a
     * blank name to its default file "spUtils".
     */
    public static synchronized SPUtils getInstance(String spName) {
        SPUtils spUtils = instances.get(spName);
        if (spUtils == null) {
            spUtils = new SPUtils(spName);
            instances.put(spName, spUtils);
        }
        return spUtils;
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }
}
