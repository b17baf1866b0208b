/*
 * Checks the utility rules other code depends on: relative and duration time texts, the size of
 * the auth token, the distance text between users and email validation.
 */
package com.ixlefen.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.everytalk.v01.R;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.TimeFormatter;
import com.ixlefen.meeting.utils.TokenGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The rules in utils that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void timeTexts() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals(app.getString(R.string.just_now), AppUtils.getTimeAgo(app, new Date(now - 20 * 1000L)));
        // Expected texts are built from the app's string resources, so they follow whatever
        // language the resources give.
        assertEquals("5" + app.getString(R.string.minutes_ago), AppUtils.getTimeAgo(app, new Date(now - 5 * 60 * 1000L)));
        // This case goes through formatDateTime and back through toRelativeTime; the extra second
        // keeps the age above three full hours.
        assertEquals("3" + app.getString(R.string.hours_ago),
                AppUtils.toRelativeTime(app, AppUtils.formatDateTime(new Date(now - 3 * 3600 * 1000L - 1000))));
        assertEquals("2" + app.getString(R.string.days_ago), AppUtils.getTimeAgo(app, new Date(now - 2 * 86400 * 1000L)));
        // A string that cannot be parsed as a date comes back unchanged.
        assertEquals("not a date", AppUtils.toRelativeTime(app, "not a date"));

        // formatDuration takes seconds and shows the largest whole unit: 90000 s is 25 hours,
        // shown as 1 day, and 7205 s is 2 hours 5 seconds, shown as 2 hrs.
        assertEquals("1 days", TimeFormatter.formatDuration(90000));
        assertEquals("2 hrs", TimeFormatter.formatDuration(2 * 3600 + 5));
        assertEquals("45 secs", TimeFormatter.formatDurationBetween(new Date(now), new Date(now + 45000)));
    }

    @Test
    public void authTokenIsFreshIvAndAesBlocksOfDeviceIdAndTime() {
        Application app = RuntimeEnvironment.getApplication();
        String plain = AppUtils.getDeviceId(app) + ":" + System.currentTimeMillis();

        String token = TokenGenerator.generateToken(app);
        byte[] raw = Base64.decode(token, Base64.NO_WRAP);
        // Expected size: a 16-byte IV plus the text padded to whole 16-byte blocks with at least
        // one padding byte, so a 30-character text needs 2 blocks, 16 + 32 = 48 bytes; one byte
        // per character is assumed.
        assertEquals(16 + (plain.length() / 16 + 1) * 16, raw.length);
        // Two tokens made back to back must differ.
        assertNotEquals(token, TokenGenerator.generateToken(app));
    }

    @Test
    public void distanceOfTwoUsersAtTheSameSpotIsZero() {
        UserInfo me = new UserInfo(), other = new UserInfo();
        me.latitude = other.latitude = 52.52f;
        me.longitude = other.longitude = 13.405f;
        // Built with String.format in the default locale, so the expected text uses that locale's
        // decimal separator.
        assertEquals(String.format("%.1fkm", 0f), me.getDistanceText(other));
    }

    @Test
    public void emailCheck() {
        assertTrue(AppUtils.isValidEmail("someone@example.com"));
        assertFalse(AppUtils.isValidEmail("someone@"));
        assertFalse(AppUtils.isValidEmail(""));
        // null must be rejected rather than throw.
        assertFalse(AppUtils.isValidEmail(null));
    }
}
