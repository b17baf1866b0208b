// Stand-in for com.blankj.utilcode.util.TimeUtils (AndroidUtilCode, see Utils).
package com.blankj.utilcode.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {

    public static long getNowMills() {
        return System.currentTimeMillis();
    }

    public static boolean isToday(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long wee = cal.getTimeInMillis();
        return millis >= wee && millis < wee + 86400000L;
    }

    public static Date string2Date(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
