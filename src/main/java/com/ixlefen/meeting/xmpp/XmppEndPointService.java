/*
 * Keeps the shared XMPP endpoint connected in a started Android service, and turns incoming chat
 * messages into stored messages and status-bar notifications. onStartCommand logs in through
 * app.net when needed, then connectXmpp connects on a background thread and registers this service
 * as message, control and video-request listener while holding the service's lock. The text, image
 * and emoticon callbacks drop messages from blocked senders, store the sender and the message as
 * type 0, 1 or 2, and notify only when the message is unread. onDestroy takes the same lock, sets
 * destroyed and unregisters, so a connect that finishes later disconnects instead of registering.
 */
package com.ixlefen.meeting.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.db.MessageDatabase;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class XmppEndPointService extends Service implements IncomingDeleteListener, ChatMessageListener, XmppStateListener {

	private MyApplication app = null;
	private XmppEndPoint endPoint = null;
	private Handler handler = null;
	/**
	 * Written in onDestroy and read by the connect thread, both under this service's monitor.
	 */
	private boolean destroyed = false;
	
	public XmppEndPointService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	private int getNotificationIcon() {
		// Lollipop and later get the white status-bar icon; older versions get the regular
		// launcher mipmap.
		boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_launcher_white : R.mipmap.ic_launcher;
    }

	@Override
	public synchronized void onDestroy() {
		// The endpoint is only set after a successful connect; a connect that succeeds after this
		// tears itself down.
		destroyed = true;
		if(app != null && endPoint != null){
			// The endpoint lives on in app after the service is gone, so the listeners and call
			// state are cleared to stop it calling into this destroyed service.
			endPoint.disconnect();
			
			endPoint.removeMessageListener(this);
			endPoint.setCallState(false, null);
			endPoint.removeControlListener(this);
			endPoint.setVideoRequestListener(null);
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Handler() binds to the looper of the calling thread, which is the main thread here, so
		// the connect thread can post its failure toast through it.
		handler = new Handler();
		
		app = (MyApplication) getApplicationContext();
		// When not logged in, the service logs in first and connects only after the result
		// arrives. If the login fails, no connection is made and the connect failure is shown.
		if (app == null || app.myInfo == null || !app.myInfo.isLoggedIn()) {
			// On success, onResult casts the result to MyInfoResult, replaces app.myInfo, marks it
			// logged in, saves it, posts the new point balance and only then connects.
			app.net.login(app, AppUtils.getPhoneNumber(app), AppUtils.getDeviceId(app),
					app.myInfo.referrerCode, app.myInfo.referrerCampaign,
					new Net.ResultCallback() {
						public void onError(int errorCode, String msg) {
							Toast.makeText(XmppEndPointService.this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_LONG).show();
						}
	
						public void onResult(Net.ApiResult result) {
							Net.MyInfoResult ret = (Net.MyInfoResult) result;
	
							app.myInfo = ret.myInfo;
							app.myInfo.loggedIn = true;
							app.myInfo.save(app);
							EventBus.getDefault().post(new AppEvents.PointEvent(app.myInfo.point));
							
							connectXmpp(app.myInfo.userId);
						}
					});	
		} else {
			connectXmpp(app.myInfo.userId);
		}
			
		// With START_STICKY the system recreates a killed service and calls onStartCommand again,
		// which runs the login and connect steps once more.
		return START_STICKY;	
	}	
	
	private void connectXmpp(final int userId)
	{
		// connect runs off the main thread. A failure toast is posted back through handler rather
		// than shown from this thread.
		new Thread(){
			public void run(){
				// The numeric user id is passed as a string, together with the device id.
				if (!app.xmppEndPoint.connect(String.valueOf(userId), AppUtils.getDeviceId(app))) {
					handler.post( new Runnable(){
				      public void run() {
				    	  Toast.makeText(XmppEndPointService.this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_LONG).show();
				      }
					});
					return;
				}

				// The field is assigned only on success. The listeners are registered after the
				// connection exists, unless the service was destroyed meanwhile.
				synchronized (XmppEndPointService.this) {
					if (destroyed) {
						app.xmppEndPoint.disconnect();
						return;
					}
					endPoint = app.xmppEndPoint;

					endPoint.removeMessageListener(XmppEndPointService.this); // once, however often it connects
					endPoint.removeControlListener(XmppEndPointService.this);
					endPoint.addMessageListener(0, XmppEndPointService.this);
					endPoint.setCallState(false, null);
					endPoint.addControlListener(XmppEndPointService.this);
					endPoint.setVideoRequestListener(XmppEndPointService.this);
				}
			}
		}.start();
	}
	
	private void showNotification(String msg)
	{
		// Built from the user's preferences: with sound and vibration both on, defaults is
		// DEFAULT_SOUND | DEFAULT_VIBRATE. With both off it is 0.
		int defaults = 0;
		if(app.myInfo.sound)
			defaults |= Notification.DEFAULT_SOUND;

		if(app.myInfo.vibration)
			defaults |= Notification.DEFAULT_VIBRATE;

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
		// Request code 0 and notification id 0 are shared by every message, so each new
		// notification replaces the previous one, and its intent's extras too.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// setAutoCancel removes the notification when the user taps it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
								.setSmallIcon(getNotificationIcon())
								.setTicker(msg)
								.setContentTitle(getString(R.string.app_name))
								.setContentText(msg)
								.setAutoCancel(true)
								.setDefaults(defaults)
								.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, builder.build());
	}

	@Override
	public void onTextMessage(UserInfo from, String msg) {
		MessageDatabase messageDatabase = app.messageDatabase;
		if(messageDatabase.isBlocked(from))
			return;

		MessageInfo.MessageStatus status;
		// A message from the peer of the active call is stored as read and raises no notification.
		// A message from anyone else, or one that comes while no call is active, is stored as
		// unread and notified.
		if(app.xmppEndPoint.isCallActive() && app.xmppEndPoint.getCallPeer().userId == from.userId)
			status = MessageInfo.MessageStatus.MessageStatus_Read;
		else
			status = MessageInfo.MessageStatus.MessageStatus_Unread;

		// message type 0: text
		messageDatabase.saveUser(from); // the conversation list lists the users stored
		// The status is stored as its enum ordinal, so reordering MessageStatus would change what
		// stored rows mean.
		messageDatabase.insertMessage(from, 0, false, msg, status.ordinal());

		if(status == MessageInfo.MessageStatus.MessageStatus_Unread)
			showNotification(msg);
	}

	@Override
	public void onImageMessage(UserInfo from, String msg) {
		MessageDatabase messageDatabase = app.messageDatabase;
		if(messageDatabase.isBlocked(from))
			return;

		MessageInfo.MessageStatus status;
		// Same read/unread rule as for text messages.
		if(app.xmppEndPoint.isCallActive() && app.xmppEndPoint.getCallPeer().userId == from.userId)
			status = MessageInfo.MessageStatus.MessageStatus_Read;
		else
			status = MessageInfo.MessageStatus.MessageStatus_Unread;

		// message type 1: image
		messageDatabase.saveUser(from); // the conversation list lists the users stored
		messageDatabase.insertMessage(from, 1, false, msg, status.ordinal());

		// Only a fixed string is shown for image messages, never the message body.
		if(status == MessageInfo.MessageStatus.MessageStatus_Unread)
			showNotification(app.getString(R.string.xmpp_01));
	}
	
	@Override
	public void onEmoticonMessage(UserInfo from, String msg) {
		MessageDatabase messageDatabase = app.messageDatabase;
		if(messageDatabase.isBlocked(from))
			return;

		MessageInfo.MessageStatus status;
		// Same read/unread rule as for text messages.
		if(app.xmppEndPoint.isCallActive() && app.xmppEndPoint.getCallPeer().userId == from.userId)
			status = MessageInfo.MessageStatus.MessageStatus_Read;
		else
			status = MessageInfo.MessageStatus.MessageStatus_Unread;

		// message type 2: emoticon
		messageDatabase.saveUser(from); // the conversation list lists the users stored
		messageDatabase.insertMessage(from, 2, false, msg, status.ordinal());

		if(status == MessageInfo.MessageStatus.MessageStatus_Unread)
			showNotification(app.getString(R.string.xmpp_06));
	}

	@Override
	public void onDeleteMessage(UserInfo from, String friendAppPhoneNumber) {
		// Removes every stored message with the sender. Unlike the message callbacks, this does
		// not check the block list.
		app.messageDatabase.deleteMessages(from);
	}
	
}
