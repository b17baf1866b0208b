/*
 * Checks that a push of type "1" carrying a chat message in its "data" JSON is stored in the
 * message database and shown as a notification. The notification's intent must open MainActivity
 * with MessageListFragment in its container. push delivers a bundle as Play services would, then
 * polls notification id 0 until its text equals the bundle's "message".
 */
package com.ixlefen.meeting.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.everytalk.v01.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.fragment.MessageListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    @Test
    public void aChatPushIsStoredAndShownAsANotificationThatOpensTheMessagesTab() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        // an earlier push of another type, whose notification is not tapped
        Bundle earlier = new Bundle();
        // Type "2" carries no "data", so only its notification is expected.
        earlier.putString("type", "2");
        earlier.putString("ticker", "Notice");
        earlier.putString("message", "A new notice");
        push(app, earlier);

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
        // Replaces the earlier notification under id 0; push tells them apart by content text.
        Notification notification = push(app, data);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // Built from the saved intent itself, so its extras choose the tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opens).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof MessageListFragment);

        UserInfo user = new UserInfo();
        user.userId = 77;
        // A bare UserInfo with uid 77 is enough to look up the stored conversation.
        List<MessageInfo> messages = app.messageDatabase.getMessages(user);
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).message);
    }

    /** Delivers a push as Play services would and returns the notification it shows. */
    private static Notification push(MyApplication app, Bundle data) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        GcmListenerService.deliver(app, app.getString(R.string.gcm_defaultSenderId), data);
        // Up to 1000 rounds of idle plus 10 ms sleep, about 10 s or more.
        for (int i = 0; i < 1000; i++) {
            Notification shown = shadowOf(nm).getNotification(0);
            if (shown != null && data.getString("message").equals(shadowOf(shown).getContentText())) return shown;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no notification for " + data);
    }
}
