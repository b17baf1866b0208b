package com.ixlefen.meeting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.VideoCallRecvActivity;
import com.ixlefen.meeting.activity.VideoCallSendActiviy;
import com.ixlefen.meeting.activity.VideoChatActivity;
import com.ixlefen.meeting.activity.VideoRandomActivity;
import com.ixlefen.meeting.activity.VideoRandomSearchActivity;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.ChargeFragment;
import com.ixlefen.meeting.fragment.Fixtures;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.XmppPacket;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketSubType;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketType;
import com.ixlefen.stub.Store;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The 1:1 video call jobs driven through the app's screens. The app's user (a man, who pays) is
 * logged in and connected by XmppEndPointService; the other user (a woman, who earns) is a raw chat
 * connection sending the app's XmppPacket format and making her screens' HTTP calls to the API
 * server replacement, as VideoCallRecvActivity and the call screen do. The call screen's floating
 * labels animate for ever, so the choreographer is paused and the main looper's clock is advanced
 * in small steps (idle() alone would never return while a frame is always due).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final String nonce = Long.toString(System.nanoTime() % 1000000000L, 36);
    private UserInfo peer;
    private XMPPTCPConnection peerConnection;
    private final List<XmppPacket> peerReceived = new CopyOnWriteArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        MyApplication.lastCallTime = 0; // an earlier test's cancel would hold the call button back 3 s
        Fixtures.chatServer(app);
        Store store = TestServer.api().store();
        synchronized (store) {
            int base = URI.create(Net.apiUrl).getPort() % 20000 * 100000 + 50000;
            if (store.nextUid < base)
                store.nextUid = base + (int) (System.currentTimeMillis() / 1000 % 1000) * 40;
            // random rooms that other test classes left waiting would be found before this test's
            for (Store.Room r : store.rooms)
                if (r.kind == 1 && r.state == 0) r.state = 4;
        }

        // the other user: a woman on her own device and chat connection
        String peerDevice = "vid-b-" + nonce;
        app.myInfo = new MyInfo();
        app.myInfo.nickname = "Bea" + nonce;
        app.myInfo.sex = 1;
        app.myInfo.birth = 1995;
        peer = Fixtures.loginDevice(app, peerDevice);
        peerConnection = Fixtures.peerConnection(app, peer.userId, peerDevice, peerReceived);

        // the app's user: a man on a fresh install that XmppEndPointService logs in and connects
        app.myInfo = new MyInfo();
        app.myInfo.nickname = "Al" + nonce;
        app.myInfo.birth = 1990;
        Fixtures.connectDevice(app, "vid-a-" + nonce);
        peer = Fixtures.user(peer.userId);
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(m);
        main = m.get();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        if (peerConnection != null)
            peerConnection.disconnect();
        app.xmppEndPoint.disconnect();
        ShadowChoreographer.setPaused(false);
    }

    /** (a) Called from her profile card, she accepts; the call's limit comes from the server; hanging up bills once. */
    @Test
    public void callFromTheProfileCardAcceptedAndHungUpBillsOnce() throws Exception {
        int points = app.myInfo.point;
        ActivityController<VideoCallSendActiviy> send = callFromProfileCard();
        final VideoCallSendActiviy sending = send.get();
        app.myInfo.videoPrice = 0; // a price of 0 prices no gift
        final int roomId = ringing();
        waitFor("the wait timer", new Callable<Boolean>() {
            public Boolean call() {
                return text(sending, R.id.tvTime).equals("01");
            }
        });

        final VideoChatActivity call = accept(roomId);
        closed(send);
        assertEquals("MAX: 0개", text(call, R.id.tvGiftInfo));
        assertTrue(text(call, R.id.tvTime), text(call, R.id.tvTime).startsWith("10:00") || text(call, R.id.tvTime).startsWith("09:5"));
        waitFor("the call to run a while", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return text(call, R.id.tvTime).startsWith("09:5");
            }
        });

        click(call, R.id.btHangup);
        closed(screens.get(screens.size() - 1));
        assertEquals(points - 100, app.myInfo.point);
        assertEquals(points - 100, TestServer.api().points(app.myInfo.userId));
        assertEquals(50, TestServer.api().cash(peer.userId));
        assertTrue(text(main, R.id.tvPoint), text(main, R.id.tvPoint).endsWith(" " + NumberFormat.getNumberInstance().format(points - 100)));
        // the floating labels stop with the closed screen once their passes under way end
        View label = call.findViewById(R.id.tvNickname);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        float x = label.getTranslationX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(x, label.getTranslationX(), 0f);

        // her end of the same call bills nothing more
        Fixtures.call("video/endVideoChat", "uid", String.valueOf(peer.userId), "room_id", String.valueOf(roomId),
                "duration_in_second", "3", "start_time", "0", "end_time", "0");
        assertEquals(points - 100, TestServer.api().points(app.myInfo.userId));
        assertEquals(50, TestServer.api().cash(peer.userId));
    }

    /** (b) She refuses: his screen closes and the room is cancelled; he cancels: she gets the cancel; no answer: the wait runs out. */
    @Test
    public void refusedOrCancelledCallClosesTheScreen() throws Exception {
        ActivityController<VideoCallSendActiviy> send = callFromProfileCard();
        int roomId = ringing();
        step();
        peerSends(PacketSubType.PacketSubType_Video_Reject, "refuse");
        closed(send);
        cancelled(roomId);

        send = open(VideoCallSendActiviy.class, new Intent().putExtra("user_info", peer));
        roomId = ringing();
        click(send.get(), R.id.btn_video_call);
        closed(send);
        waitForPeerGets(PacketSubType.PacketSubType_Video_Request_Cancel, "");
        cancelled(roomId);

        send = open(VideoCallSendActiviy.class, new Intent().putExtra("user_info", peer));
        roomId = ringing();
        waitedOut(send, app.myInfo.videoTimeLimit);
        cancelled(roomId);
    }

    /** (c) Short of points, the caller is told the price and sent to the charge tab. */
    @Test
    public void callerShortOfPointsIsSentToTheChargeTab() throws Exception {
        synchronized (TestServer.api().store()) {
            TestServer.api().store().user(app.myInfo.userId).point = 50;
        }
        ActivityController<VideoCallSendActiviy> send = callFromProfileCard();
        closed(send);
        waitFor("the charge tab", new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ChargeFragment;
            }
        });
    }

    /** (d) In the call a gift moves points and reaches her; report takes a screenshot and files the report. */
    @Test
    public void giftInTheCallAndReport() throws Exception {
        int points = app.myInfo.point;
        callFromProfileCard();
        VideoChatActivity call = accept(ringing());

        // gifts may follow the start of the call by the server's gift delay (the call counts real time)
        final long giftFrom = System.currentTimeMillis() + app.myInfo.giftDelaySeconds * 1000L + 200;
        waitFor("the gift delay", app.myInfo.giftDelaySeconds * 1000L + 5000, new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > giftFrom;
            }
        });
        // with no points left a minute and more into the call, no gift is asked for
        Field started = org.appspot.apprtc.VideoChatActivity.class.getDeclaredField("startTime");
        started.setAccessible(true);
        started.setLong(call, started.getLong(call) - 61000);
        app.myInfo.point = 0;
        click(call, R.id.ivGiftIcon);
        click(ShadowDialog.getLatestDialog(), R.id.btOk);
        assertEquals(call.getString(R.string.gift_05), ShadowToast.getTextOfLatestToast());
        app.myInfo.point = points;

        click(call, R.id.ivGiftIcon);
        click(ShadowDialog.getLatestDialog(), R.id.btOk);
        waitForPeerGets(PacketSubType.PacketSubType_Gift, "3#150");
        assertEquals(points - 300, app.myInfo.point);
        assertEquals(points - 300, TestServer.api().points(app.myInfo.userId));
        assertEquals(150, TestServer.api().cash(peer.userId));
        // the limit is what the points left buy, counted from the gift
        String[] left = text(call, R.id.tvTime).split(":");
        int seconds = Integer.parseInt(left[0]) * 60 + Integer.parseInt(left[1]);
        assertTrue(seconds + " s left", seconds > (points - 300) / 100 * 60 - 5);

        final int reports = Fixtures.records("report", app.myInfo.userId);
        click(call, R.id.btReport);
        click(ShadowDialog.getLatestDialog(), R.id.btOk);
        closed(screens.get(screens.size() - 1));
        // the screen closes once the report is filed
        waitFor("the report on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Fixtures.records("report", app.myInfo.userId) == reports + 1;
            }
        });
    }

    /** (e) Random match: alone, cancel or the wait's end closes his room; she waits for a man, he looks for a woman, the match opens. */
    @Test
    public void randomMatchCancelClosesTheRoomAndTwoSearchersMeet() throws Exception {
        ActivityController<VideoRandomSearchActivity> search = open(VideoRandomSearchActivity.class, new Intent());
        int alone = searchAlone(search.get(), 2); // women
        click(button(search.get().findViewById(R.id.llMatching)));
        closed(search);
        cancelled(alone);

        search = open(VideoRandomSearchActivity.class, new Intent());
        alone = searchAlone(search.get(), 2);
        waitedOut(search, app.myInfo.randomWaitTime);
        cancelled(alone);

        // she waits for a man; he finds her room and asks her; she answers as her search screen does
        JSONObject hers = (JSONObject) Fixtures.call("random/searchRoom", "uid", String.valueOf(peer.userId), "fav_sex", "0");
        search = open(VideoRandomSearchActivity.class, new Intent());
        ((ViewPager) search.get().findViewById(R.id.pager)).setCurrentItem(2);
        click(button(search.get().findViewById(R.id.llConfig)));
        final String roomId = String.valueOf(hers.getInt("id"));
        waitFor("his request at her", new Callable<Boolean>() {
            public Boolean call() {
                for (XmppPacket p : peerReceived)
                    if (p.subType == PacketSubType.PacketSubType_RandomVideo_Request && roomId.equals(p.content))
                        return true;
                return false;
            }
        });
        app.myInfo.videoPrice = 0; // a price of 0 prices no gift
        Fixtures.peerSends(peerConnection, app, peer, PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_RandomVideo_Accept, roomId);
        final VideoRandomActivity match = open(VideoRandomActivity.class, started(VideoRandomActivity.class)).get();
        closed(search);
        HttpURLConnection c = (HttpURLConnection) new URL(hers.getString("room_base") + "join/" + hers.getString("room_name") + "?uid=" + peer.userId).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        waitFor("the match's time limit from the server", new Callable<Boolean>() {
            public Boolean call() {
                return text(match, R.id.tvTime).startsWith("10:00") || text(match, R.id.tvTime).startsWith("09:5");
            }
        });
        assertEquals("MAX: 0개", text(match, R.id.tvGiftInfo));
    }

    /** (e) A direct call during a random match: she (the app's user here) accepts it; the match ends and the call opens. */
    @Test
    public void directCallDuringARandomMatchEndsItAndOpensTheCall() throws Exception {
        // a man in a match takes no direct call (the code answers busy), so the app becomes hers
        UserInfo al = Fixtures.user(app.myInfo.userId);
        app.xmppEndPoint.disconnect();
        peerConnection.disconnect();
        app.myInfo = new MyInfo();
        Fixtures.connectDevice(app, "vid-b-" + nonce);
        peer = al;
        peerConnection = Fixtures.peerConnection(app, al.userId, "vid-a-" + nonce, peerReceived);

        // she waits for a man, he finds her room and asks her; her match opens
        ActivityController<VideoRandomSearchActivity> search = open(VideoRandomSearchActivity.class, new Intent());
        int match = searchAlone(search.get(), 1);
        JSONObject his = (JSONObject) Fixtures.call("random/searchRoom", "uid", String.valueOf(al.userId), "fav_sex", "1");
        assertEquals(match, his.getInt("id"));
        Fixtures.peerSends(peerConnection, app, al, PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_RandomVideo_Request, String.valueOf(match));
        ActivityController<VideoRandomActivity> random = open(VideoRandomActivity.class, started(VideoRandomActivity.class));
        closed(search);
        HttpURLConnection c = (HttpURLConnection) new URL(his.getString("room_base") + "join/" + his.getString("room_name") + "?uid=" + al.userId).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        final VideoRandomActivity matched = random.get();
        waitFor("the match's time limit", new Callable<Boolean>() {
            public Boolean call() {
                return text(matched, R.id.tvTime).contains(":");
            }
        });

        // he calls her directly; she accepts on the ring screen
        JSONObject direct = (JSONObject) Fixtures.call("video/requestVideoChat", "uid", String.valueOf(al.userId),
                "from_uid", String.valueOf(al.userId), "to_uid", String.valueOf(app.myInfo.userId));
        String roomId = String.valueOf(direct.getInt("room_id"));
        peerSends(PacketSubType.PacketSubType_Video_Request, roomId);
        ActivityController<VideoCallRecvActivity> ring = open(VideoCallRecvActivity.class, started(VideoCallRecvActivity.class));
        ring.get().findViewById(R.id.btn_accept).performClick(); // tapped twice before the match has ended
        click(ring.get(), R.id.btn_accept);
        closed(random);
        assertEquals(3, room(match).state);
        VideoChatActivity call = open(VideoChatActivity.class, started(VideoChatActivity.class)).get();
        assertEquals(direct.getInt("room_id"), ((VideoRoomInfo) call.getIntent().getSerializableExtra("room_info")).roomId);
        waitForPeerGets(PacketSubType.PacketSubType_Video_Accept, roomId);
        closed(ring);
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the screen's search on the given page (0 all, 1 men, 2 women) with no one to meet; returns the room it waits in. */
    private int searchAlone(VideoRandomSearchActivity search, int page) throws Exception {
        ((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(page);
        click(button(search.findViewById(R.id.llConfig)));
        final int[] alone = {0};
        final int me = app.myInfo.userId;
        final View matching = search.findViewById(R.id.llMatching);
        waitFor("the room of " + me, new Callable<Boolean>() {
            public Boolean call() {
                if (matching.getVisibility() != View.VISIBLE) return false;
                synchronized (TestServer.api().store()) {
                    for (Store.Room r : TestServer.api().store().rooms)
                        if (r.kind == 1 && r.state == 0 && r.fromUid == me) alone[0] = r.id;
                }
                return alone[0] != 0;
            }
        });
        return alone[0];
    }

    private static android.widget.Button button(View group) {
        ViewGroup g = (ViewGroup) group;
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof android.widget.Button) return (android.widget.Button) g.getChildAt(i);
        throw new AssertionError("no button");
    }

    private static void click(View view) {
        step();
        view.performClick();
        step();
    }

    private ActivityController<VideoCallSendActiviy> callFromProfileCard() throws Exception {
        Dialog card = UserProfileDialog.showDialog(main, peer);
        click(card, R.id.btn_video_call);
        return open(VideoCallSendActiviy.class, started(VideoCallSendActiviy.class));
    }

    /** She gets the call request; returns its room id. */
    private int ringing() throws Exception {
        final int[] roomId = {0};
        waitFor("the call request at her", new Callable<Boolean>() {
            public Boolean call() {
                for (XmppPacket p : peerReceived)
                    if (p.type == PacketType.PacketType_Video && p.subType == PacketSubType.PacketSubType_Video_Request)
                        roomId[0] = Integer.parseInt(p.content);
                return roomId[0] != 0;
            }
        });
        peerReceived.clear();
        return roomId[0];
    }

    /** She accepts as her ring screen does (the accept packet, then the server) and joins the room; his call opens. */
    private VideoChatActivity accept(int roomId) throws Exception {
        peerSends(PacketSubType.PacketSubType_Video_Accept, String.valueOf(roomId));
        JSONObject room = (JSONObject) Fixtures.call("video/acceptVideoChat", "uid", String.valueOf(peer.userId), "room_id", String.valueOf(roomId));
        final VideoChatActivity call = open(VideoChatActivity.class, started(VideoChatActivity.class)).get();
        HttpURLConnection c = (HttpURLConnection) new URL(room.getString("room_base") + "join/" + room.getString("room_name") + "?uid=" + peer.userId).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        waitFor("the time limit from the server", new Callable<Boolean>() {
            public Boolean call() {
                return text(call, R.id.tvTime).contains(":");
            }
        });
        return call;
    }

    /** Waits until the app starts a screen of that class; returns its intent. */
    private Intent started(final Class<? extends Activity> type) throws Exception {
        final Intent[] started = {null};
        waitFor(type.getSimpleName() + " started", new Callable<Boolean>() {
            public Boolean call() {
                Intent i;
                while (started[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null)
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                        started[0] = i;
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The room is cancelled on the server (the screen tells it as it closes). */
    private void cancelled(final int roomId) throws Exception {
        waitFor("room " + roomId + " cancelled", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (TestServer.api().store()) {
                    return room(roomId).state == 4;
                }
            }
        });
    }

    private Store.Room room(int id) {
        synchronized (TestServer.api().store()) {
            for (Store.Room r : TestServer.api().store().rooms)
                if (r.id == id) return r;
        }
        throw new AssertionError("no room " + id);
    }

    private void peerSends(PacketSubType subType, String content) throws Exception {
        Fixtures.peerSends(peerConnection, app, peer, PacketType.PacketType_Video, subType, content);
    }

    private void waitForPeerGets(final PacketSubType subType, final String content) throws Exception {
        waitFor("'" + subType + " " + content + "' at her", new Callable<Boolean>() {
            public Boolean call() {
                for (XmppPacket p : peerReceived)
                    if (p.subType == subType && content.equals(p.content))
                        return p.fromUser.userId == app.myInfo.userId;
                return false;
            }
        });
    }

    private <A extends Activity> ActivityController<A> open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        step();
        return controller;
    }

    /** Lets the screen's wait of the given seconds run out on the clock, then as closed(). */
    private void waitedOut(ActivityController<?> screen, int seconds) throws Exception {
        for (int s = 0; s <= seconds + 6 && !screen.get().isFinishing(); s++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        closed(screen);
    }

    /** Waits until the screen finishes itself, then takes it down as the system does. */
    private void closed(final ActivityController<?> screen) throws Exception {
        waitFor(screen.get().getClass().getSimpleName() + " closed", new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        screen.pause().stop().destroy();
    }

    private static void click(Activity screen, int id) {
        step();
        screen.findViewById(id).performClick();
        step();
    }

    private static void click(Dialog dialog, int id) {
        step();
        dialog.findViewById(id).performClick();
        step();
    }

    /** The main looper's clock a frame on (the paused choreographer draws only as the clock moves). */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        waitFor(what, 10000, done);
    }

    private static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            step();
            if (done.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
