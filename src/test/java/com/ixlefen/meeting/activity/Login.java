package com.ixlefen.meeting.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlefen.meeting.MyApplication;

/** Waits on the main looper (at most 10 s) for the chat service's login answer. */
class Login {
    static void waitUntilLoggedIn(MyApplication app) throws InterruptedException {
        for (int i = 0; i < 1000 && !app.myInfo.isLoggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!app.myInfo.isLoggedIn()) throw new AssertionError("no login answer");
    }
}
