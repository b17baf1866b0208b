package com.ixlefen.meeting.video;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.xmpp.XmppEndPointService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * One phone of a video test: this JVM's app, with its own device id, logged in and connected to
 * chat as the app does it (XmppEndPointService), and bounded waits on its main looper.
 */
class Device {
    /** A new device: it registers at its first login with this nickname and sex. */
    static MyApplication login(String nickname, int sex) throws Exception {
        // animations take their time as on a phone (the call screen's floating labels loop for ever)
        ShadowUiAutomation.setAnimationScaleCompat(1f);
        ReflectionHelpers.setStaticField(ValueAnimator.class, "sDurationScale", 1f);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("video-" + UUID.randomUUID());
        app.myInfo.nickname = nickname;
        app.myInfo.sex = sex;
        app.myInfo.birth = 1995;
        app.myInfo.alarmVideo = true;
        Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1);
        final MyApplication a = app;
        waitUntil("login and chat", new Callable<Boolean>() {
            public Boolean call() {
                return a.myInfo.isLoggedIn() && a.xmppEndPoint.isConnected();
            }
        });
        return app;
    }

    /** A user as the app reads it from the server (user/getProfile). */
    static UserInfo user(int uid) throws Exception {
        return new UserInfo().fromJson(api("user/getProfile", "uid=" + uid));
    }

    /** Another phone's account, made on the API server only (it is not connected to chat). */
    static int register(String nickname, int sex) throws Exception {
        return api("user/register", "device_id=video-" + UUID.randomUUID() + "&nickname=" + nickname + "&sex=" + sex
                + "&birth=1995&alarm_video=Y").getInt("uid");
    }

    private static JSONObject api(String path, String form) throws Exception {
        String base = System.getProperty("everytalk.api", "http://127.0.0.1:18080/");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "api/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next()).getJSONObject("result_data");
        }
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Idles until the condition holds (30 s: the other phone may be busy booting or billing). */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            if (condition.call()) return;
            idle();
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the app starts an activity of this class, then opens it from that intent. */
    static <T extends Activity> ActivityController<T> opened(final Class<T> cls) throws Exception {
        final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitUntil(cls.getSimpleName() + " started", new Callable<Boolean>() {
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                        started[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return Robolectric.buildActivity(cls, started[0]).setup();
    }

    /** Waits until the activity finishes itself, then takes it down as the system does. */
    static void closed(final ActivityController<? extends Activity> controller) throws Exception {
        waitUntil(controller.get().getClass().getSimpleName() + " closed", new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().isFinishing();
            }
        });
        controller.pause().stop().destroy();
    }
}
