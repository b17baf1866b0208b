/*
 * Runs the outgoing video call screen. It registers as the XMPP video reply listener, then asks
 * the server for a room for the chosen user. A room with status 0 ends the screen, with a charge
 * prompt when the user's own sex is 0. A room that is already ready opens VideoChatActivity at
 * once. Otherwise an XMPP request goes out and a one-second counter starts, giving up after
 * videoTimeLimit + 5 seconds. An accept whose message matches the room id opens the chat, and a
 * reject closes the screen; reject, timeout and user cancel also cancel the room on the server.
 */
package com.ixlefen.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.google.android.gms.ads.AdListener;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.GroupMessageListener;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class VideoCallSendActiviy extends BaseActivity implements GroupMessageListener {

    MyApplication app;
    UserInfo user;
    VideoRoomInfo roomInfo;

    private TextView timeText;
    private ProgressBar loadingBar;
    private Button callButton;

    /**
     * Seconds since the request went out, shown as two digits and checked against the limit on
     * each tick.
     */
    private int elapsedSeconds = 0;

    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Gives up once the count exceeds limit + 5: with a limit of 30, the screen shows 00
            // to 35, and the tick at 36 cancels. A limit of 0 disables the give-up.
            if(app.myInfo.videoTimeLimit > 0 && elapsedSeconds > app.myInfo.videoTimeLimit + 5) {
                Toast.makeText(VideoCallSendActiviy.this, R.string.video_05, Toast.LENGTH_LONG).show();
                cancelCallRequest();
                finish();
            }else {
                // %02d pads to two digits; counts of 100 or more show three.
                timeText.setText(String.format("%02d", elapsedSeconds));
                elapsedSeconds++;
                timerHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call_send);

        initData();
        initViews();

        refreshAds();

        requestCall();
    }

    private void initData() {
        app = (MyApplication)getApplicationContext();

        user = (UserInfo) getIntent().getSerializableExtra("user_info");

        // Registered for the screen's lifetime; onDestroy clears it.
        app.xmppEndPoint.setVideoReplyListener(this);
    }

    private void initViews() {

        timeText = (TextView) findViewById(R.id.tvTime);
        timeText.setText(String.format("%02d", elapsedSeconds));

        callButton = (Button) findViewById(R.id.btn_video_call);
        // Stays disabled, with the loading bar shown, until the server answers.
        callButton.setEnabled(false);

        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        loadingBar.setVisibility(View.VISIBLE);

        TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
        // Shows limit + 5, the same number of seconds after which the timer gives up.
        tvDesc.setText(String.format(getString(R.string.video_04), app.myInfo.videoTimeLimit + 5));

    }


    private void requestCall() {
        app.net.requestVideoChat(this, app.myInfo.userId, app.myInfo.userId, user.userId, new Net.ResultCallback() {

            @Override
            public void onError(int code, String error) {
                callButton.setEnabled(true);
                loadingBar.setVisibility(View.GONE);

                Toast.makeText(VideoCallSendActiviy.this, error, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onResult(Net.ApiResult r) {
                Net.VideoRoomResult result = (Net.VideoRoomResult) r;

                // In the status 0 branch, roomInfo is never stored, so a later cancelCallRequest
                // sends nothing to the server.
                if (result.room.status == 0) {
                    if (app.myInfo.sex == 0) {
                        Toast.makeText(VideoCallSendActiviy.this, String.format(getString(R.string.video_06), Math.abs(app.myInfo.videoPoint)), Toast.LENGTH_LONG).show();
                        finish();
                        EventBus.getDefault().post(new AppEvents.ChargeRequestEvent());
                    } else if (app.myInfo.sex == 1) {
                        app.xmppEndPoint.requestVideo(user, String.valueOf(result.room.roomId));
                        Toast.makeText(VideoCallSendActiviy.this, getString(R.string.video_16), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                }

                callButton.setEnabled(true);
                loadingBar.setVisibility(View.GONE);


                roomInfo = result.room;
                roomInfo.createUser = app.myInfo;
                roomInfo.joinUser = user;

                // A ready room opens the chat directly, with no XMPP request and no timer.
                if(roomInfo.ready) {
                    Intent intent = new Intent(VideoCallSendActiviy.this, VideoChatActivity.class);
                    intent.putExtra("room_info", roomInfo);
                    startActivity(intent);

                    finish();
                }else {
                    app.xmppEndPoint.requestVideo(user, String.valueOf(roomInfo.roomId));

                    elapsedSeconds = 0;
                    // The counter restarts at 0, and the first tick runs immediately.
                    timerHandler.sendEmptyMessage(0);

                    app.messageDatabase.saveUser(user);
                    app.messageDatabase.insertMessage(user, 0, true, getString(R.string.video_03), 0);
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeMessages(0);
        app.xmppEndPoint.setVideoReplyListener(null);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is refused while the loading bar is visible, that is, until the server has
        // answered.
        if(loadingBar.getVisibility() == View.VISIBLE)
            Toast.makeText(this, R.string.msg_please_wait, Toast.LENGTH_SHORT).show();
        else
            onCancel(null);
    }

    public void onCancel(View v) {

        // Records the time of this cancel in the shared static field.
        MyApplication.lastCallTime = System.currentTimeMillis();

        app.xmppEndPoint.cancelVideoRequest(user, "");
        cancelCallRequest();

        findViewById(R.id.llBody).setVisibility(View.INVISIBLE);


        Random random = new Random();
        // nextInt(3) yields 0, 1 or 2, so one cancel in three tries an interstitial; if
        // showInterstitial returns false, the screen finishes at once, otherwise it finishes when
        // the ad closes.
        int rand = random.nextInt(3);
        if(rand == 1) {
            if (!showInterstitial(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            }))
                finish();
        }else
            finish();
    }

    private void cancelCallRequest(){
        // Nothing is sent until a room has been stored, so cancels before the server answers do
        // nothing here.
        if(roomInfo != null)
            app.net.cancelVideoChat(this, app.myInfo.userId, roomInfo.roomId, null);
    }

    @Override
    public void onVideoAccepted(UserInfo from, String message) {
        // If another video call is already in progress, this screen closes instead of opening a
        // second chat.
        if(app.xmppEndPoint.inVideoCall) {
            finish();
        }else {
            // An accept carrying the room id, ignoring case, opens the chat.
            if(roomInfo != null && message.compareToIgnoreCase(String.valueOf(roomInfo.roomId)) == 0) {
                // The timer stops first so that it cannot cancel the room after the chat has
                // opened.
                timerHandler.removeMessages(0);

                Intent intent = new Intent(VideoCallSendActiviy.this, VideoChatActivity.class);
                intent.putExtra("room_info", roomInfo);
                startActivity(intent);

                finish();
            }
        }
    }

    /**
     * Any reject shows video_05, cancels the room on the server and closes the screen.
     */
    @Override
    public void onVideoRejected(UserInfo from, String message) {
        Toast.makeText(this, R.string.video_05, Toast.LENGTH_LONG).show();
        cancelCallRequest();
        finish();
    }
}
