package com.ixlefen.meeting.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.VideoCallRecvActivity;
import com.ixlefen.meeting.activity.VideoChatActivity;
import com.ixlefen.meeting.activity.VideoRandomActivity;
import com.ixlefen.meeting.activity.VideoRandomSearchActivity;
import com.ixlefen.meeting.data.RecentVCallInfo;
import com.ixlefen.meeting.data.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The peer phone of the video tests (started by Peer in a JVM of its own, not by surefire): Bea, a
 * woman, logs in, tells the other phone her uid ("PEER READY uid") and plays video.peer.role.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerDevice {
    private MyApplication app;

    @Test
    public void play() throws Exception {
        app = Device.login("Bea", 1);
        // her ring is silent (no sound device here; the stand-in player loops on a frozen clock), it vibrates
        app.myInfo.sound = false;
        System.out.println("PEER READY " + app.myInfo.userId);
        String role = System.getProperty("video.peer.role");
        if (role.equals("answer"))
            answer(false);
        else if (role.equals("gift"))
            answer(true);
        else if (role.equals("decline"))
            decline();
        else if (role.equals("random"))
            random();
        System.out.println("PEER DONE");
    }

    /** The call rings, she accepts and stays until the caller hangs up (with a gift in between). */
    private void answer(boolean gift) throws Exception {
        ActivityController<VideoCallRecvActivity> ring = Device.opened(VideoCallRecvActivity.class);
        System.out.println("PEER RINGING");
        ring.get().findViewById(R.id.btn_accept).performClick();
        ActivityController<VideoChatActivity> call = Device.opened(VideoChatActivity.class);
        Device.closed(ring);
        System.out.println("PEER IN_CALL");
        final TextView time = (TextView) call.get().findViewById(R.id.tvTime);
        Device.waitUntil("the call's timer", new Callable<Boolean>() {
            public Boolean call() {
                return time.length() > 0;
            }
        });
        if (gift) {
            final int cash = app.myInfo.cash;
            final View giftAni = call.get().findViewById(R.id.ivGiftAni);
            Device.waitUntil("the gift", new Callable<Boolean>() {
                public Boolean call() {
                    return app.myInfo.cash > cash && giftAni.getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(NumberFormat.getNumberInstance().format(app.myInfo.cash) + "C",
                    ((TextView) call.get().findViewById(R.id.tvGiftInfo)).getText().toString());
            System.out.println("PEER GIFT " + (app.myInfo.cash - cash));
        }
        Device.closed(call);
        System.out.println("PEER CASH " + app.myInfo.cash);
    }

    /** She refuses a call, then he cancels one, then one rings until it times out. */
    private void decline() throws Exception {
        ActivityController<VideoCallRecvActivity> ring = Device.opened(VideoCallRecvActivity.class);
        UserInfo caller = (UserInfo) ring.get().getIntent().getSerializableExtra("user");
        System.out.println("PEER RINGING");
        ring.get().findViewById(R.id.btn_refuse).performClick();
        Device.closed(ring);
        System.out.println("PEER REFUSED");

        ring = Device.opened(VideoCallRecvActivity.class);
        System.out.println("PEER RINGING");
        Device.closed(ring);
        System.out.println("PEER CANCELLED");

        ring = Device.opened(VideoCallRecvActivity.class);
        System.out.println("PEER RINGING");
        for (int i = 0; i < 60 && !ring.get().isFinishing(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.closed(ring);
        System.out.println("PEER TIMED_OUT");

        // the three calls are in her video-call notices, unread
        RecentVCallInfo missed = null;
        for (RecentVCallInfo r : app.messageDatabase.getRecentVCalls())
            if (r.vCallInfo.userInfo.userId == caller.userId)
                missed = r;
        assertEquals(3, missed.unreadCount);
    }

    /** She looks for a man; when he finds her, the match opens until he ends it. */
    private void random() throws Exception {
        ActivityController<VideoRandomSearchActivity> search = Robolectric.buildActivity(VideoRandomSearchActivity.class,
                new Intent().putExtra("fav_sex", -1)).setup();
        ((ViewPager) search.get().findViewById(R.id.pager)).setCurrentItem(1);
        search.get().onStartSearch(null);
        final View matching = search.get().findViewById(R.id.llMatching);
        Device.waitUntil("her search", new Callable<Boolean>() {
            public Boolean call() {
                return matching.getVisibility() == View.VISIBLE;
            }
        });
        System.out.println("PEER SEARCHING");
        ActivityController<VideoRandomActivity> match = Device.opened(VideoRandomActivity.class);
        Device.closed(search);
        assertTrue(VideoRandomActivity.isRunning);
        System.out.println("PEER IN_MATCH");
        Device.closed(match);
        assertTrue(!VideoRandomActivity.isRunning);
        System.out.println("PEER CASH " + app.myInfo.cash);
    }
}
