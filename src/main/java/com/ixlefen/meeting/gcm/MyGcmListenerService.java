/*
 * Handles incoming push messages. For each push the fields are read from the data bundle; chat
 * pushes of type 1 are written to the message database and broadcast locally, and then a
 * notification that opens MainActivity is posted. Type 3 pushes replace their text with a random
 * entry from a string array. The sound and vibration settings and the point balance come from
 * app.myInfo, which this service both reads and updates. After handling, the XMPP service is
 * started again if the endpoint exists but is disconnected.
 */
package com.ixlefen.meeting.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.everytalk.v01.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.xmpp.XmppEndPointService;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {
    /**
     * Builds and posts the notification with the app name as its title. Notification id 0 makes
     * each new push replace the previous one.
     */
    private void showNotification(String ticker, String title, String message, int type) {
        MyApplication app = (MyApplication)getApplicationContext();

        // Sound and vibration are added as defaults only when the user's settings allow them, and
        // with both off, defaults stays 0.
        int defaults = 0;
        if (app.myInfo.sound) defaults |= Notification.DEFAULT_SOUND;
        if (app.myInfo.vibration) defaults |= Notification.DEFAULT_VIBRATE;

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking
        // another one, and the type extra carries the push type to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);
        // FLAG_ONE_SHOT with request code 0 means the intent can be sent only once; an unsent one
        // from an earlier push takes this push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setTicker(ticker)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setDefaults(defaults)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, the white launcher variant is used, while older versions get the
        // normal launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher_white : R.mipmap.ic_launcher;
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing or non-numeric type makes parseInt throw, and the rest of the push is then not
        // handled.
        int type = Integer.parseInt(data.getString("type"));
        String ticker = data.getString("ticker");
        String title = data.getString("title");
        String message = data.getString("message");

        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + data.toString());

        MyApplication app = (MyApplication)getApplicationContext();
        String msg = message;
        String tk = ticker;
        // Type 3 uses a random entry of push_auto as both ticker and text; for example, nextInt(5)
        // returning 2 picks the third of five entries.
        if (type == 3) {
            String[] list = getResources().getStringArray(R.array.push_auto);
            tk = msg = list[new Random().nextInt(list.length)];
        }

        // Type 1 carries a chat message as a JSON string under the data key.
        if (type == 1) {
            String text = data.getString("data");

            try {
                JSONObject obj = new JSONObject(text);

                UserInfo user = new UserInfo();
                user.fromJson(obj.getJSONObject("user_info"));
                String chatMessage = obj.getString("message");
                int chatMessageType = obj.getInt("type");
                // optInt gives 0 when new_point is absent, and 0 leaves the balance untouched
                // below.
                int newPoint = obj.optInt("new_point");

                // A blocked sender ends handling here, so nothing is saved or broadcast and no
                // notification is shown.
                if (app.messageDatabase.isBlocked(user)) return;

                MessageInfo.MessageStatus status = MessageInfo.MessageStatus.MessageStatus_Unread;
                // A message whose sender is the current user is stored as already read, and a
                // userId of 0 or less never matches.
                if (user.userId > 0 && user.userId == app.myInfo.userId)
                    status = MessageInfo.MessageStatus.MessageStatus_Read;
                MessageInfo messageInfo = new MessageInfo(user, chatMessageType, false,
                        chatMessage, AppUtils.currentDateTime(), status);
                // Types below 10 are saved together with their sender and get the new row's id,
                // type 10 clears that user's history, and higher types are only broadcast.
                if (chatMessageType < 10) {
                    app.messageDatabase.saveUser(user);
                    messageInfo.messageId = app.messageDatabase.saveMessage(messageInfo);
                } else if (chatMessageType == 10) {
                    app.messageDatabase.deleteMessages(user);
                }
                // The new balance is saved and posted on the EventBus only for a logged-in user.
                if (app.myInfo.isLoggedIn() && newPoint > 0) {
                    app.myInfo.point = newPoint;
                    app.myInfo.save(MyGcmListenerService.this);
                    EventBus.getDefault().post(new AppEvents.PointEvent(newPoint));
                }

                // Broadcast for every type 1 push that gets this far, including the deletions of
                // type 10.
                Intent messageBroadcast = new Intent("com.ixlefen.meeting.gcm.message");
                messageBroadcast.putExtra("message_info", messageInfo);
                LocalBroadcastManager.getInstance(MyGcmListenerService.this).sendBroadcast(messageBroadcast);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        showNotification(tk, title, msg, type);

        // The XMPP service is restarted only when an endpoint exists and is disconnected, and a
        // null endpoint is left alone.
        if (app.xmppEndPoint != null && !app.xmppEndPoint.isConnected()) {
            app.startService(new Intent(app, XmppEndPointService.class));
        }
    }
}
