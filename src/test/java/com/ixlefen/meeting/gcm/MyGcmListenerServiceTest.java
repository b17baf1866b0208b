package com.ixlefen.meeting.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    @Test
    public void aChatPushIsStoredAndShownAsANotificationThatOpensTheApp() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle data = new Bundle();
        data.putString("type", "1");
        data.putString("ticker", "New message");
        data.putString("title", "Mina");
        data.putString("message", "Mina: hello");
        data.putString("data", new JSONObject()
                .put("user_info", new JSONObject().put("uid", 77).put("nickname", "Mina"))
                .put("message", "hello")
                .put("type", 0)
                .toString());
        GcmListenerService.deliver(app, app.getString(com.everytalk.v01.R.string.gcm_defaultSenderId), data);
        for (int i = 0; i < 1000 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Notification notification = shadowOf(nm).getNotification(0);
        assertNotNull(notification);
        assertEquals("Mina: hello", shadowOf(notification).getContentText());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        UserInfo user = new UserInfo();
        user.userId = 77;
        List<MessageInfo> messages = app.messageDatabase.getMessages(user);
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).message);
    }
}
