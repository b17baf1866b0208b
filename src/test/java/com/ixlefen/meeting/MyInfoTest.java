/*
 * Checks that the signed-in user's profile survives MyInfo.save and MyInfo.load: a fresh
 * application starts logged out, then every field is set, saved and read back into another object.
 */
package com.ixlefen.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlefen.meeting.data.MyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {
    @Test
    public void theLoggedInUserSurvivesSaveAndReload() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Starting logged out matters, since otherwise the reloaded isLoggedIn could not show that
        // the loggedIn flag itself was stored.
        assertFalse(app.myInfo.isLoggedIn());

        app.myInfo.userId = 42;
        app.myInfo.nickname = "me";
        app.myInfo.sex = 1;
        app.myInfo.birth = 1990;
        app.myInfo.country = "kr";
        app.myInfo.point = 150;
        app.myInfo.cash = 7;
        app.myInfo.sound = true;
        app.myInfo.vibration = false;
        app.myInfo.videoPrice = 10;
        app.myInfo.dontShowEvent = true;
        app.myInfo.referrerCode = "kakaolink";
        app.myInfo.loggedIn = true;
        app.myInfo.save(app);

        // reloaded comes from MyInfo.load, not from app.myInfo, so each value checked below has
        // gone through save and load.
        MyInfo reloaded = MyInfo.load(app);
        assertTrue(reloaded.isLoggedIn());
        assertEquals(app.myInfo, reloaded);
        assertEquals("me", reloaded.nickname);
        assertEquals(1, reloaded.sex);
        assertEquals(1990, reloaded.birth);
        assertEquals("kr", reloaded.country);
        assertEquals(150, reloaded.point);
        assertEquals(7, reloaded.cash);
        assertTrue(reloaded.sound);
        assertFalse(reloaded.vibration);
        assertEquals(10, reloaded.videoPrice);
        assertTrue(reloaded.dontShowEvent);
        assertEquals("kakaolink", reloaded.referrerCode);
    }
}
