/*
 * Exercises the app's chat endpoint against a live chat server. setUp registers peer A and opens
 * A's connection, which collects every packet A receives into peerReceived, and only then lets the
 * service log B in. Each test acts in one direction and then waits with await until the effect
 * shows at the other side. The main looper is idled while waiting because delivery crosses
 * threads.
 */
package com.ixlefen.meeting.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.fragment.Fixtures;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.activity.VideoCallRecvActivity;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketSubType;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketType;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat between two users through the real chat server (stubs/chat-server.sh) and the API server
 * replacement, which makes their chat accounts. This device is B: XmppEndPointService logs it in and
 * connects app.xmppEndPoint. A is another device: an account made the same way, on its own chat
 * connection, sending the app's XmppPacket wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppEndPointTest {
    /**
     * app.myInfo is replaced during setUp, first for A and then for B, so A's profile must be kept
     * in peer before B's blank MyInfo is installed.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Makes device ids, nicknames, texts and room names unique per test instance, so accounts and
     * messages left by earlier tests against the same servers cannot match.
     */
    private final String nonce = String.valueOf(System.nanoTime());
    private MyInfo peer;
    private XMPPTCPConnection peerConnection;
    /**
     * Copy-on-write, because A's connection adds packets while await conditions iterate the list
     * on the test thread; iteration sees a snapshot and never throws on a concurrent add.
     */
    private final List<XmppPacket> peerReceived = new CopyOnWriteArrayList<>();
    private ServiceController<XmppEndPointService> service;

    /**
     * A check that await runs repeatedly; it may throw, which fails the test at once.
     */
    abstract static class Condition {
        abstract boolean met() throws Exception;
    }

    /**
     * Polls about every 10 ms for up to 10 s and fails with the name of what was awaited. The
     * condition is tested before the deadline, so a condition that is already true passes even
     * after the deadline. Each round idles the main looper so posted work such as listener calls,
     * notifications and activity starts can happen.
     */
    private static void await(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Logs a new device in through Net, as the service does; the API server registers it. */
    private MyInfo loginNewDevice(String device, String nickname) throws Exception {
        // app.myInfo is reset to a blank profile carrying only the nickname before logging in.
        // Callers must keep the returned MyInfo, because app.myInfo is replaced again afterwards.
        app.myInfo = new MyInfo();
        app.myInfo.nickname = nickname;
        return Fixtures.loginDevice(app, device);
    }

    private void peerSends(PacketSubType subType, PacketType type, String content) throws Exception {
        // The argument order differs from Fixtures.peerSends: this helper takes subType first, and
        // Fixtures takes type first.
        Fixtures.peerSends(peerConnection, app, peer, type, subType, content);
    }

    @Before
    public void setUp() throws Exception {
        // The chat server and the API server must both be up before any account logs in or
        // connects.
        Fixtures.chatServer(app);
        TestServer.api();

        // A: its own device and chat connection
        String peerDevice = "xmpptest-a-" + nonce;
        peer = loginNewDevice(peerDevice, "A" + nonce);
        peerConnection = Fixtures.peerConnection(app, peer.userId, peerDevice, peerReceived);

        // B, this device: a fresh install, not logged in; the service logs in and connects
        app.myInfo = new MyInfo();
        app.myInfo.nickname = "B" + nonce;
        // B starts from a fresh MyInfo, so the service's login registers a new user and does not
        // reuse A's id. The controller is kept so tests can send more start commands.
        service = Fixtures.connectDevice(app, "xmpptest-b-" + nonce);
        // Guards against B sharing A's user id, which would make every sender check below
        // meaningless.
        assertFalse(peer.userId == app.myInfo.userId);
    }

    @After
    public void tearDown() {
        // Null if setUp failed before A's connection was made.
        if (peerConnection != null)
            peerConnection.disconnect();
        app.xmppEndPoint.disconnect();
    }

    @Test
    public void aRefusedLoginIsAFailedConnect() throws Exception {
        String uid = String.valueOf(app.myInfo.userId);
        // A wrong password gives false rather than an exception. The device id is the password
        // that works.
        assertFalse(app.xmppEndPoint.connect(uid, "not the device id"));
        assertTrue(app.xmppEndPoint.connect(uid, AppUtils.getDeviceId(app)));
    }

    @Test
    public void aTextFromAReachesBsListenerAndStore() throws Exception {
        final List<String> heard = new ArrayList<>();
        // Only text messages are recorded, each as "userId:text", so the await below can match the
        // sender and the text together.
        app.xmppEndPoint.addMessageListener(new ChatMessageListener() {
            public void onTextMessage(UserInfo from, String msg) {
                heard.add(from.userId + ":" + msg);
            }

            public void onImageMessage(UserInfo from, String msg) {
            }

            public void onEmoticonMessage(UserInfo from, String msg) {
            }
        });
        // started again after the connection was closed (it connects anew), and once more, as each
        // start of the main screen does (it keeps that connection)
        app.xmppEndPoint.disconnect();
        // The first start after the disconnect must reconnect. The second must keep that
        // connection; a duplicate connection could deliver the text twice, which the "stored once"
        // check catches.
        service.startCommand(0, 2);
        service.startCommand(0, 3);
        await("B connected again", new Condition() {
            boolean met() {
                return app.xmppEndPoint.isConnected();
            }
        });
        final String text = "hello " + nonce;
        peerSends(PacketSubType.PacketSubType_Message_Text, PacketType.PacketType_Message, text);
        await("the text at B's listener", new Condition() {
            boolean met() {
                return heard.contains(peer.userId + ":" + text);
            }
        });

        // The conversation with A must hold exactly one row, and it must be incoming and unread.
        List<MessageInfo> stored = app.messageDatabase.getMessages(peer);
        assertEquals("stored once", 1, stored.size());
        MessageInfo last = stored.get(0);
        assertEquals(text, last.message);
        assertEquals(peer.userId, last.userInfo.userId);
        assertFalse(last.isSent);
        assertEquals(MessageInfo.MessageStatus.MessageStatus_Unread, last.status);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The text must also surface as the content of the first posted notification.
        assertEquals(text, shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void aVideoCallFromAReachesBAndBsRefusalReachesA() throws Exception {
        // Set before the request arrives, since a non-VIP B would answer busy instead of ringing.
        app.myInfo.isVip = true; // only a VIP is rung; others answer busy
        final String room = "room-" + nonce;
        peerSends(PacketSubType.PacketSubType_Video_Request, PacketType.PacketType_Video, room);
        // A one-element array so the anonymous Condition can store the matching intent.
        final Intent[] ring = new Intent[1];
        await("the incoming-call screen at B", new Condition() {
            boolean met() {
                Intent i;
                // Drains every queued activity start and keeps the one carrying this room, since
                // other starts may be queued ahead of it.
                while ((i = shadowOf(app).getNextStartedActivity()) != null)
                    if (room.equals(i.getStringExtra("room_id")))
                        ring[0] = i;
                return ring[0] != null;
            }
        });
        assertEquals(VideoCallRecvActivity.class.getName(), ring[0].getComponent().getClassName());
        UserInfo caller = (UserInfo) ring[0].getSerializableExtra("user");
        assertEquals(peer.userId, caller.userId);
        // Exactly one unread video-call entry must have been logged for the incoming call.
        assertEquals("the call is logged", 1, app.messageDatabase.getUnreadVCallCount());

        // B refuses, as the incoming-call screen does
        assertTrue(app.xmppEndPoint.rejectVideo(caller, "refuse"));
        await("B's refusal at A", new Condition() {
            boolean met() {
                // Stops at the first reject from B, which passes only if its content is "refuse".
                for (XmppPacket p : peerReceived)
                    if (p.subType == PacketSubType.PacketSubType_Video_Reject && p.fromUser.userId == app.myInfo.userId)
                        return "refuse".equals(p.content);
                return false;
            }
        });
    }

    @Test
    public void aPaidNoteFromBReachesAOverChat() throws Exception {
        final String text = "note " + nonce;
        final boolean[] sent = new boolean[1];
        // The note goes through the API server, yet it must reach A as an ordinary text packet
        // from B.
        app.net.sendNote(false, app, app.myInfo.userId, peer.userId, 0, text, new Net.ResultCallback() {
            public void onError(int errCode, String errMsg) {
            }

            public void onResult(Net.ApiResult result) {
                sent[0] = true;
            }
        });
        await("the note at A", new Condition() {
            boolean met() {
                for (XmppPacket p : peerReceived)
                    if (p.subType == PacketSubType.PacketSubType_Message_Text && text.equals(p.content))
                        return sent[0] && p.fromUser.userId == app.myInfo.userId;
                return false;
            }
        });
    }

    @Test
    public void deleteConversationFromARemovesTheMessagesAtB() throws Exception {
        final String text = "to be deleted " + nonce;
        peerSends(PacketSubType.PacketSubType_Message_Text, PacketType.PacketType_Message, text);
        // Waits for the text to be stored first. Otherwise the delete could be handled before the
        // text arrives, and the emptiness check would pass without testing anything.
        await("the text in B's store", new Condition() {
            boolean met() {
                return !app.messageDatabase.getMessages(peer).isEmpty();
            }
        });
        // The delete is a control packet with empty content; the sender alone picks the
        // conversation to clear.
        peerSends(PacketSubType.PacketSubType_Control_DeleteMessage, PacketType.PacketType_Control, "");
        await("the conversation deleted at B", new Condition() {
            boolean met() {
                return app.messageDatabase.getMessages(peer).isEmpty();
            }
        });
    }
}
