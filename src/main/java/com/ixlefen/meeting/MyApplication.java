package com.ixlefen.meeting;

import android.app.Application;

import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.db.MessageDatabase;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.XmppEndPoint;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {
    public Net net;
    /** The logged-in user; an empty, not logged-in one until login. Never null. */
    public MyInfo myInfo;
    public MessageDatabase messageDatabase;
    /** The chat connection; XmppEndPointService connects it. */
    public XmppEndPoint xmppEndPoint;
    /** When the last outgoing video call was cancelled (ms); a new call waits 3 s after it. */
    public static long lastCallTime;
    /** The notification action being handled; MainActivity clears it when it opens. */
    public int notificationAction;
    /** The user whose chat screen is open, 0 when none. */
    public int currentChatUserId;
    /** The last push token, sent with register. */
    public String gcmToken;

    @Override
    public void onCreate() {
        super.onCreate();

        // The setting that points the app at another server: the API base URL, and the chat
        // server's host (also the XMPP domain) and port. Unset, the code's own addresses stay.
        String api = System.getProperty("everytalk.api");
        if (api != null) {
            Net.siteUrl = api;
            Net.adminUrl = api;
            Net.apiUrl = api + "api/";
            Net.guideUrl = api + "asset/doc/guide.html";
            Net.facebookImageUrl = api + "asset/share/facebook.jpg";
            Net.kakaoImageUrl = api + "asset/share/kakao_app.jpg";
            Net.twitterImageUrl = api + "asset/share/twitter.jpg";
        }
        net = new Net();
        net.chatHost = System.getProperty("everytalk.chat.host", net.chatHost);
        net.chatPort = Integer.parseInt(System.getProperty("everytalk.chat.port", String.valueOf(net.chatPort)));

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        messageDatabase = new MessageDatabase(this);
        // built here, on the main thread, because its events are posted through a Handler of this thread
        xmppEndPoint = new XmppEndPoint(this, net.chatHost, net.chatPort, "android");
        myInfo = MyInfo.load(this);
    }
}
