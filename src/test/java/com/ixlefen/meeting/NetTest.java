/*
 * Drives the app's Net client against the local API server replacement, using MyApplication's net
 * and myInfo as the app does. Answer turns Net's asynchronous callbacks into values a test can
 * check by turning the main looper until one arrives. loginNewDevice gives each login a new device
 * id, so each call ends in a separate account, and tests read balances straight from the server
 * through ApiServer to check what Net's calls changed.
 */
package com.ixlefen.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlefen.meeting.data.CommentInfo;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Net against the API server replacement, as the app calls it (MyApplication's net and myInfo). */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * TestServer.api returns the server running for this sandbox, starting it if needed, so
     * balances read here are the ones Net's requests changed.
     */
    private final ApiServer api = TestServer.api();

    /** One answer of Net: the result or the error code, waited for on the main looper. */
    static class Answer implements Net.ResultCallback {
        /**
         * done is set by either callback, so await stops on an error as well as on a result.
         */
        boolean done;
        int errCode;
        Net.ApiResult result;

        public void onError(int errCode, String errMsg) {
            this.errCode = errCode;
            done = true;
        }

        public void onResult(Net.ApiResult result) {
            this.result = result;
            done = true;
        }

        /**
         * Idles the main looper every 10 ms for up to 10 seconds so callbacks posted there can
         * run; a missing answer fails the test instead of hanging it.
         */
        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer from the API server", done);
            return this;
        }

        /**
         * For calls expected to succeed: errCode stays 0 unless onError ran, so a non-zero code
         * fails here and the result is returned otherwise.
         */
        Net.ApiResult ok() throws InterruptedException {
            await();
            assertEquals("error code", 0, errCode);
            return result;
        }
    }

    /**
     * A fresh install on another device (the device id Net sends comes from the TelephonyManager)
     * logs in as XmppEndPointService does; the unknown device registers with the local profile.
     */
    private void loginNewDevice(String nickname, int sex) throws InterruptedException {
        // The nanoTime suffix makes each call a device the server has not seen, so each call gets
        // its own account.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("nettest-" + nickname + "-" + System.nanoTime());
        // A new MyInfo drops the previous login's data; the nickname, sex and birth set here are
        // the profile sent with the login.
        app.myInfo = new MyInfo();
        app.myInfo.nickname = nickname;
        app.myInfo.sex = sex;
        app.myInfo.birth = 1995;
        Answer a = new Answer();
        app.net.login(app, AppUtils.getPhoneNumber(app), AppUtils.getDeviceId(app),
                MyInfo.getDeviceModel(app), MyInfo.getOsVersion(app), a);
        // The server's copy replaces the local one, then it is marked logged in and saved so later
        // calls see a signed-in user.
        app.myInfo = ((Net.MyInfoResult) a.ok()).myInfo;
        app.myInfo.loggedIn = true;
        app.myInfo.save(app);
    }

    /**
     * Reads one page of the list and returns the first moment with exactly that title, or null if
     * the page has none.
     */
    private MomentInfo findMoment(String title) throws InterruptedException {
        Answer a = new Answer();
        app.net.getMomentList(app, app.myInfo.userId, 0, 3, 0, "", 0, 50, a);
        for (MomentInfo m : ((Net.MomentListResult) a.ok()).moments)
            if (title.equals(m.title)) return m;
        return null;
    }

    @Test
    public void newDeviceRegistersLogsInAndUpdatesItsProfile() throws Exception {
        loginNewDevice("Ann", 1);
        int uid = app.myInfo.userId;
        assertTrue(uid > 0);
        assertEquals("Ann", app.myInfo.nickname);
        assertEquals(1, app.myInfo.sex);
        // The new account's point balance must match what the server holds for that user id.
        assertEquals(api.points(uid), app.myInfo.point);

        // The same device logs in again to the same account.
        Answer again = new Answer();
        app.net.login(app, AppUtils.getPhoneNumber(app), AppUtils.getDeviceId(app),
                MyInfo.getDeviceModel(app), MyInfo.getOsVersion(app), again);
        // The device id is unchanged, so the server must map it to the account made above rather
        // than register another.
        assertEquals(uid, ((Net.MyInfoResult) again.ok()).myInfo.userId);

        Answer update = new Answer();
        app.net.updateMyInfo(app, uid, "", "ann@example.org", "Anna", 1, 1994, "hello",
                true, true, true, false, false, "kr", update);
        update.ok();
        Answer read = new Answer();
        app.net.getMyInfo(app, uid, AppUtils.getDeviceId(app), read);
        // Read back from the server, so the checks below show that updateMyInfo stored the values
        // and not only the local copy.
        MyInfo me = ((Net.MyInfoResult) read.ok()).myInfo;
        assertEquals("Anna", me.nickname);
        assertEquals("ann@example.org", me.email);
        assertEquals(1994, me.birth);
        assertEquals("hello", me.motto);
        assertEquals("kr", me.country);
        assertTrue(me.alarmVideo);
    }

    @Test
    public void aMomentIsListedLikedCommentedAndGifted() throws Exception {
        loginNewDevice("Author", 1);
        int author = app.myInfo.userId;
        Answer created = new Answer();
        app.net.createMoment(app, author, 1, "sunset", "", "by the sea", created);
        created.ok();

        loginNewDevice("Fan", 0);
        int fan = app.myInfo.userId;
        assertNotEquals("another device, another user", author, fan);
        // Balances are taken before the gift so its effect can be checked as differences.
        int fanPoints = api.points(fan), authorCash = api.cash(author);
        MomentInfo m = findMoment("sunset");
        assertNotNull(m);
        assertEquals(author, m.user.userId);
        assertEquals("by the sea", m.desc);

        Answer liked = new Answer();
        app.net.likeMoment(app, fan, m.id, liked);
        liked.ok();
        Answer posted = new Answer();
        app.net.postMomentComment(app, fan, m.id, "lovely", 0, posted);
        // The posted comment comes back at depth 0, the top level.
        assertEquals(0, ((Net.CommentPostResult) posted.ok()).comment.depth);
        Answer gift = new Answer();
        app.net.sendMomentGift(app, fan, m.id, 100, gift);
        gift.ok();

        Answer item = new Answer();
        app.net.getMomentItem(app, fan, m.id, item);
        MomentInfo seen = ((Net.MomentItemResult) item.ok()).moment;
        assertTrue(seen.isLike);
        assertEquals(1, seen.likeCount);
        assertEquals(2, seen.commentCount); // the comment and the gift's own comment

        Answer comments = new Answer();
        app.net.getMomentCommentList(app, fan, m.id, 0, 20, comments);
        boolean found = false;
        for (CommentInfo c : ((Net.CommentListResult) comments.ok()).comments)
            found |= c.comment.equals("lovely") && c.user.userId == fan;
        assertTrue(found);

        assertEquals(fanPoints - 100, api.points(fan));
        // Worked numbers: a 100-point gift takes 100 points from the fan and adds 50 to the
        // author's cash, half of the gift.
        assertEquals(authorCash + 50, api.cash(author));
    }

    @Test
    public void notEnoughPointsReachesTheCallbackAsMinus4() throws Exception {
        loginNewDevice("Poster", 1);
        Answer created = new Answer();
        app.net.createMoment(app, app.myInfo.userId, 1, "too dear", "", "", created);
        created.ok();

        loginNewDevice("Spender", 0);
        int points = api.points(app.myInfo.userId);
        MomentInfo m = findMoment("too dear");
        Answer gift = new Answer();
        // One point more than the balance, so the gift cannot be paid.
        app.net.sendMomentGift(app, app.myInfo.userId, m.id, points + 1, gift);
        // await rather than ok, since an error is the expected outcome here.
        gift.await();
        assertNull(gift.result);
        assertEquals(-4, gift.errCode);
        // The refused gift leaves the balance untouched.
        assertEquals(points, api.points(app.myInfo.userId));
    }
}
