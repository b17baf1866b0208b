package com.ixlefen.meeting.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.xmpp.XmppEndPointService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's account, as the app gets it: the chat service logs in (registering a new device). */
class Login {
    static MyApplication app() throws InterruptedException {
        TestServer.api();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        if (!app.myInfo.isLoggedIn()) {
            Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1);
        }
        waitUntilLoggedIn(app);
        return app;
    }

    static void waitUntilLoggedIn(MyApplication app) throws InterruptedException {
        for (int i = 0; i < 1000 && !app.myInfo.isLoggedIn(); i++) {
            idle();
        }
        if (!app.myInfo.isLoggedIn()) throw new AssertionError("no login answer");
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
