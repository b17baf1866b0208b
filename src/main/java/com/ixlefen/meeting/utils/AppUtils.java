/*
 * Static helpers with no instance state: great-circle distance between coordinate pairs, date
 * formatting and relative "time ago" text, device and account lookups through Android system
 * services, thumbnail URL and image path building, and version lookup through the package manager.
 * The date helpers agree on one shape: formatDateTime writes "yyyy-MM-dd HH:mm:ss", the same
 * pattern toRelativeTime parses before handing the Date to getTimeAgo. distanceKilometers is the
 * public way into the private metre calculation, and getDeviceId also feeds the token generator.
 */
package com.ixlefen.meeting.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.everytalk.v01.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Returns metres between two points, or -1 when either point is exactly (0, 0), so a point on
     * that spot can't be measured and gives the sentinel.
     */
    private static double sphericalDistanceMeters(float aLat, float aLong, float bLat, float bLong) {
        if (aLat == 0 && aLong == 0 ||
                bLat == 0 && bLong == 0) {
            return -1;
        }

        // All four coordinates are divided by the same constant before sin and cos see them; the
        // inputs are already floats, so any precision beyond float is gone.
        aLat = aLat / 57.294003F;
        aLong = aLong / 57.294003F;
        bLat = bLat / 57.294003F;
        bLong = bLong / 57.294003F;

        // Spherical law of cosines on a sphere of radius 6366000 m; the two cos-products expand
        // cos(aLong - bLong). Rounding can push the sum just above 1 for nearby points, so it is
        // held at 1.
        return 6366000.0 * Math.acos(Math.min(1.0, (Math.sin(aLat) * Math.sin(bLat)) + ((Math.cos(aLat) * Math.cos(aLong) * Math.cos(bLat) * Math.cos(bLong)) + (Math.cos(aLat) * Math.sin(aLong) * Math.cos(bLat) * Math.sin(bLong)))));

    }

    /**
     * Narrows each double to float, then divides metres by 1000, so the (0, 0) sentinel comes out
     * as -1 / 1000 = -0.001; a negative result means no distance was computed.
     */
    public static float distanceKilometers(double aLat, double aLong, double bLat, double bLong) {
        double d = sphericalDistanceMeters((float) aLat, (float) aLong, (float) bLat, (float) bLong);
        return (float) d / 1000;
    }

    /**
     * Uses the device's default time zone, as do all the SimpleDateFormat helpers here.
     */
    public static String currentDateTime() {
        return formatDateTime(new Date());
    }

    /**
     * Falls back to Build.SERIAL when the telephony service reports no device id, so devices
     * without one still yield an identifier string.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Build.SERIAL;
        }

        return deviceId;
    }

    /**
     * Parses with the pattern formatDateTime produces; on ParseException the empty catch leaves
     * dateString untouched, so malformed text comes back exactly as given instead of failing.
     */
    public static String toRelativeTime(Context context, String dateString) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date targetDate = null;
        try {
            targetDate = format.parse(dateString);
            dateString = getTimeAgo(context, targetDate);
        } catch (ParseException e) {
        }
        return dateString;
    }

    /**
     * Buckets the elapsed time by integer division and returns at the first unit below its limit,
     * putting the count in front of a localized suffix. Months are 30 days and years 12 such
     * months: 5400 s elapsed gives 90 minutes, then 1 hour and "1" plus hours_ago; 400 days gives
     * 13 months and so 1 year.
     */
    public static String getTimeAgo(Context context, Date date) {
        long time = date.getTime();

        Date curDate = new Date(System.currentTimeMillis());
        // A date in the future makes this negative, which is below 60 seconds and reports
        // just_now.
        long elapsedMillis = curDate.getTime() - time;
        long seconds = elapsedMillis / 1000;
        if (seconds < 60) {
            return context.getString(R.string.just_now);
        }

        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + context.getString(R.string.minutes_ago);
        }

        long hours = minutes / 60;
        if (hours < 24) {
            return hours + context.getString(R.string.hours_ago);
        }

        long days = hours / 24;
        if (days < 30) {
            return days + context.getString(R.string.days_ago);
        }

        long months = days / 30;
        if (months < 12) {
            return months + context.getString(R.string.months_ago);
        }

        long year = months / 12;
        return year + context.getString(R.string.years_ago);
    }

    public static String toThumbnailUrl(String url) {
        String newUrl = url;
        if (!newUrl.startsWith("file://")) {
            String[] splitArray = newUrl.split("/");
            newUrl = "";
            for (int i = 0; splitArray.length > i; i++) {
                if (splitArray.length - 1 > i)
                    newUrl += splitArray[i] + "/";
                else {
                    newUrl += splitArray[i].replace(".", "_thumb.");
                }
            }
        }

        return newUrl;
    }

    /**
     * A null date gives an empty string instead of reaching SimpleDateFormat.
     */
    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        } else {
            return String.format("%s %s", formatDate(date, "-"), formatTime(date, ":"));
        }
    }

    public static String formatDate(Date date, String separator) {
        // The separator is spliced into the pattern itself, so a separator holding letters would
        // be read as pattern letters; "-" gives yyyy-MM-dd.
        String fmt = String.format("yyyy%sMM%sdd", separator, separator);
        return (new SimpleDateFormat(fmt)).format(date);
    }

    /**
     * Null or empty input is rejected before the platform email pattern runs.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Asks for the line number only when a device id is available; without one, or when the line
     * number is null, the result is an empty string. Each "+82" in the number is then replaced by
     * "0".
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        String phoneNumber = "";

        String deviceId = telephonyManager.getDeviceId();
        if (deviceId != null) {
            String strPhone = telephonyManager.getLine1Number();
            if (strPhone != null) {
                phoneNumber = strPhone;
            }
        }

        if (phoneNumber.length() == 0)
            phoneNumber = "";

        return phoneNumber.replace("+82", "0");
    }

    public static String formatTime(Date date, String separator) {
        String fmt = String.format("HH%smm%sss", separator, separator);
        return (new SimpleDateFormat(fmt)).format(date);
    }


    public static String[] romanizedJamo = {
            "G",
            "K",
            "N",
            "D",
            "T",
            "R",
            "M",
            "B",
            "P",
            "S",
            "Sh",
            "",
            "J",
            "C",
            "Ch",
            "Kh",
            "Th",
            "Ph",
            "H",
            "a",
            "ae",
            "ya",
            "yae",
            "eo",
            "e",
            "yeo",
            "ye",
            "o",
            "wa",
            "wae",
            "wae",
            "yo",
            "oo",
            "wo",
            "wai",
            "we",
            "yu",
            "oo",
            "euy",
            "i",
            "",
            "k",
            "k",
            "k",
            "n",
            "n",
            "n",
            "t",
            "l",
            "k",
            "m",
            "v",
            "t",
            "lt",
            "lp",
            "lh",
            "m",
            "v",
            "v",
            "t",
            "t",
            "ng",
            "t",
            "t",
            "k",
            "t",
            "p",
            "t"
    };

    /**
     * Checks only the last three characters, ignoring case and requiring no dot: "a.GIF" and
     * "photo_gif" both match, while "gif" alone fails the length > 3 test.
     */
    public static boolean isGif(String imgFile) {
        boolean isGif = false;

        if (imgFile.length() > 3) {
            String suffix = imgFile.substring(imgFile.length() - 3);
            if (suffix.equalsIgnoreCase("gif"))
                isGif = true;
        }

        return isGif;
    }

    /**
     * Gets the android application's version code from its manifest
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown as a RuntimeException, so callers need no try
            // block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the android application's version name from its manifest
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Retrieves user's google account (email) from device
     */
    public static String getGoogleAccountEmail(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();

        String ret = "";

        // Takes the first account, in AccountManager order, whose type is com.google and whose
        // name matches the email pattern; with none, the empty string set above is returned.
        for (Account account : accounts) {
            if (("com.google".equalsIgnoreCase(account.type))
                    && emailPattern.matcher(account.name).matches()) {
                ret = account.name;
                break;
            }
        }

        return ret;
    }

    /**
     * Retrieves user's google accounts (emails) from device
     */
    public static List<String> getGoogleAccountEmails(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();

        List<String> emails = new ArrayList<String>();
        // Collects every matching account in order; with no accounts the list is empty rather than
        // null.
        if (accounts != null && accounts.length != 0) {
            for (int i = 0; i < accounts.length; i++) {
                if (("com.google".equalsIgnoreCase(accounts[i].type))
                        && emailPattern.matcher(accounts[i].name).matches()) {
                    emails.add(accounts[i].name);
                }
            }
        }
        return emails;
    }

    public static String createImagePath(Context context) {
        // The name has one-second resolution, so two calls within the same second return the same
        // path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = context.getExternalFilesDir(null);
        File image = new File(storageDir.getPath(), "/IMG_" + timeStamp + ".jpg");

        return image.getPath();
    }

}
