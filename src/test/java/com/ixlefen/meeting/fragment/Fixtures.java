package com.ixlefen.meeting.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.xmpp.XmppEndPointService;
import com.ixlefen.meeting.xmpp.XmppPacket;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketSubType;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketType;
import com.ixlefen.stub.Store;

import butterknife.internal.DebouncingOnClickListener;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Test data for the fragment and dialog tests: accounts and posts made on the API server
 * replacement over HTTP, the app logged in as one of them, and a bounded wait on the main looper.
 */
public class Fixtures {
    /** POSTs api/PATH with the given key, value pairs; returns result_data, failing on an error code. */
    public static Object call(String path, String... keyValues) throws Exception {
        TestServer.api();
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        String base = System.getProperty("everytalk.api", "http://127.0.0.1:18080/");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "api/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject answer = new JSONObject(s.hasNext() ? s.next() : "{}");
            if (answer.getInt("result_code") != 0) throw new IllegalStateException(path + ": " + answer.getString("result_msg"));
            return answer.isNull("result_data") ? null : new JSONTokener(answer.get("result_data").toString()).nextValue();
        }
    }

    /** A new account (sex 0 male, 1 female) with its country; returns its uid. */
    public static int register(String nickname, int sex, String country) throws Exception {
        JSONObject me = (JSONObject) call("user/register", "device_id", UUID.randomUUID().toString(),
                "nickname", nickname, "sex", String.valueOf(sex), "birth", "1995", "alarm_video", "Y");
        int uid = me.getInt("uid");
        call("user/updateProfile", "uid", String.valueOf(uid), "nickname", nickname, "sex", String.valueOf(sex),
                "birth", "1995", "motto", "hello from " + nickname, "country_code", country,
                "sound", "Y", "vibration", "Y", "alarm_video", "Y", "waiting", "Y", "alarm_note", "Y");
        return uid;
    }

    /** The app's logged-in user becomes uid, its profile read through the app's own Net. */
    public static MyApplication login(int uid) throws Exception {
        resetStatics();
        final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        final Net.MyInfoResult[] answer = {null};
        app.net.getMyInfo(app, uid, "", new Net.ResultCallback() {
            public void onError(int errCode, String errMsg) {
                throw new AssertionError(errMsg);
            }

            public void onResult(Net.ApiResult result) {
                answer[0] = (Net.MyInfoResult) result;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        app.myInfo = answer[0].myInfo;
        return app;
    }

    /** How many records of a kind (note, report, gift, ...) the server keeps for uid. */
    public static int records(String kind, int uid) {
        int n = 0;
        synchronized (TestServer.api().store()) {
            for (Store.Rec r : TestServer.api().store().records)
                if (r.kind.equals(kind) && r.uid == uid) n++;
        }
        return n;
    }

    /** A user as the app reads it from the server. */
    public static UserInfo user(int uid) throws Exception {
        return new UserInfo().fromJson((JSONObject) call("user/getProfile", "uid", String.valueOf(uid)));
    }

    /**
     * Clears what earlier tests of this JVM leave in library statics: ButterKnife's debounce flag
     * (off when a clicked view left its window before the re-enabling post ran) and the local
     * broadcast manager with the receivers of screens those tests did not close.
     */
    private static void resetStatics() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** FileProvider keeps each authority's folders for the JVM; this test's app has its own. */
    public static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** AndroidUtilCode keeps the first app of the JVM and its named preference files; this test's app has its own. */
    public static void forgetUtilCodeApp() throws Exception {
        Field app = Utils.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
        Field files = SPUtils.class.getDeclaredField("instances");
        files.setAccessible(true);
        ((Map<?, ?>) files.get(null)).clear();
    }

    /** Runs the main looper until done answers true, for at most 10 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * The other user's phone as a plain chat connection to the app's chat server, logged in as the
     * app logs in (uid, device id); the app's packets it receives are added to received.
     */
    public static XMPPTCPConnection peerConnection(MyApplication app, int uid, String deviceId,
            final List<XmppPacket> received) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(app.net.chatHost).setHost(app.net.chatHost).setPort(app.net.chatPort)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        connection.addAsyncStanzaListener(new StanzaListener() {
            public void processPacket(Stanza stanza) {
                XmppPacket p = XmppPacket.parse(((Message) stanza).getBody());
                if (p != null)
                    received.add(p);
            }
        }, new StanzaTypeFilter(Message.class));
        connection.connect();
        connection.login(String.valueOf(uid), deviceId);
        return connection;
    }

    /** Logs a new device in through Net, as the chat service does; the API server registers it. */
    public static MyInfo loginDevice(MyApplication app, String device) throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
        final Net.ApiResult[] result = new Net.ApiResult[1];
        app.net.login(app, AppUtils.getPhoneNumber(app), device, "", "", new Net.ResultCallback() {
            public void onError(int errCode, String errMsg) {
            }

            public void onResult(Net.ApiResult r) {
                result[0] = r;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return ((Net.MyInfoResult) result[0]).myInfo;
    }

    /** Starts the chat server (stubs/chat-server.sh) unless it is up. */
    public static void chatServer(MyApplication app) throws Exception {
        try {
            new Socket("127.0.0.1", app.net.chatPort).close();
        } catch (Exception notRunning) {
            Process p = new ProcessBuilder("bash", new File("stubs/chat-server.sh").getAbsolutePath(), "start").inheritIO().start();
            if (p.waitFor() != 0) throw new AssertionError("stubs/chat-server.sh start failed");
        }
    }

    /**
     * This device as a fresh install with the given id: XmppEndPointService logs the user of
     * app.myInfo in (registering it when new) and connects to the chat server.
     */
    public static ServiceController<XmppEndPointService> connectDevice(final MyApplication app, String device) throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
        ServiceController<XmppEndPointService> service = Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1);
        // the clock moves on in small steps: with a screen open, the choreographer may be paused
        long end = System.currentTimeMillis() + 10000;
        while (!(app.myInfo.isLoggedIn() && app.xmppEndPoint.isConnected())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + device + " logged in and connected");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return service;
    }

    /** The other user's phone sends the app's user a packet of the app's chat format. */
    public static void peerSends(XMPPTCPConnection connection, MyApplication app, UserInfo from,
            PacketType type, PacketSubType subType, String content) throws Exception {
        XmppPacket p = new XmppPacket(type, subType, from, app.myInfo, content);
        Message msg = new Message(app.myInfo.userId + "@" + app.net.chatHost, Message.Type.chat);
        msg.setBody(p.toJsonString());
        connection.sendStanza(msg);
    }
}
