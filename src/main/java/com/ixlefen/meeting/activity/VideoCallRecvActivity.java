/*
 * Runs the incoming video call screen, from ringing until the call is accepted, refused or
 * dropped. onCreate marks the line busy on the server and sets inVideoCall. It listens for the
 * caller's cancel broadcast, shows over the lock screen, reads the caller and room id from the
 * intent, then rings, vibrates and arms a timeout as settings allow. Accepting goes first to the
 * XMPP endpoint, then to the server; only a server success sets accepted and opens
 * VideoChatActivity. When VideoRandomActivity is running, acceptance waits for a
 * RandomVideoEndEvent. On destroy, the busy line and inVideoCall are released unless the call was
 * accepted, and the ringing and vibration stop.
 */
package com.ixlefen.meeting.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoCallRecvActivity extends Activity {

    public static boolean isRunning = false;

    private MyApplication app = null;
    UserInfo user = null;
    String roomId = "";
    VideoRoomInfo roomInfo;
    private boolean inRandom = false;
    /**
     * Set only after the server confirms the accept; onDestroy reads it to decide whether to
     * release the busy line and inVideoCall.
     */
    private boolean accepted = false;

    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to 0 when the broadcast carries no from_uid.
            int uid = intent.getIntExtra("from_uid", 0);

            // Only a cancel from the caller shown here closes the screen; cancels from other users
            // are ignored.
            if (action.equals("ixlefen.VideoRequestCanceled") && uid == user.userId)
                finish();
        }
    };


    MediaPlayer ringPlayer = null;

    Vibrator vibrator;

    /**
     * Each message vibrates for 1000 ms and posts the next one 1500 ms later, so the pattern is 1
     * s on, 0.5 s off, until stopRingtone removes the pending message.
     */
    private Handler vibrateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            vibrator.vibrate(1000);

            vibrateHandler.sendEmptyMessageDelayed(0, 1500);
        }
    };

    /**
     * Fires videoTimeLimit seconds after setupViews unless accept, refuse or onDestroy removes it
     * first.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The timeout clears inVideoCall; because accepted is still false, onDestroy also
            // resets the busy line.
            app.xmppEndPoint.inVideoCall = false;
            finish();
        }
    };

    /**
     * Back is ignored, so the screen closes only on accept, refuse, cancel broadcast, timeout or a
     * missing caller.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isInRandom chooses both the layout and the branch that setupViews takes.
        if (getIntent() != null && getIntent().getBooleanExtra("isInRandom", false)) {
            inRandom = true;
        }

        setContentView(inRandom ? R.layout.activity_video_call_recv_in_random : R.layout.activity_video_call_recv);

        app = (MyApplication) getApplicationContext();

        accepted = false;

        // 1 marks the line busy; onDestroy sends 0 unless the call was accepted.
        app.net.setLineBusy(this, app.myInfo.userId, 1, null);

        // Registered before the missing-user check, so the unregister in onDestroy always has a
        // matching registration, even after an early finish.
        registerReceiver(cancelReceiver, new IntentFilter("ixlefen.VideoRequestCanceled"));

        app.xmppEndPoint.inVideoCall = true;

        // These flags let the screen appear over the lock screen and turn the display on for the
        // incoming call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Intent intent = getIntent();
        user = (UserInfo) intent.getSerializableExtra("user");
        roomId = intent.getStringExtra("room_id");

        // Without a caller, the screen finishes before any ringer or views are set up; onDestroy
        // still runs, with ringPlayer null.
        if (user == null) {
            finish();
            return;
        }


        // A placeholder player that playRingtone releases and replaces, so release there always
        // has a non-null player.
        ringPlayer = new MediaPlayer();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        setupViews();

        if (app.myInfo.sound)
            playRingtone();

        if (app.myInfo.vibration)
            vibrateHandler.sendEmptyMessage(0);
    }

    private void setupViews() {
        if (inRandom) {
            Animation ani = AnimationUtils.loadAnimation(this, R.anim.video_recv_popup_ani_in_random);
            findViewById(R.id.fl_popup).startAnimation(ani);

            // The country string is used as a drawable name; a NotFoundException is caught and
            // logged, and the flag is left as the layout has it.
            if(!StringUtils.isEmpty(user.country)) {
                ImageView ivFlag = (ImageView) findViewById(R.id.ivFlag);
                try {
                    ivFlag.setImageResource(getResources().getIdentifier(user.country, "drawable", getPackageName()));
                } catch(Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            TextView txtNickname = (TextView) findViewById(R.id.txt_nickname);
            txtNickname.setText(user.nickname);
            txtNickname.setTextColor(getResources().getColor(user.sex == 0 ? R.color.male_color : R.color.female_color));
        } else {
            Animation ani = AnimationUtils.loadAnimation(this, R.anim.video_recv_popup_ani);
            findViewById(R.id.ll_popup).startAnimation(ani);

            TextView tvLimit = (TextView) findViewById(R.id.tvTimeLimit);
            // Puts the user's own videoTimeLimit, in seconds, into the video_02 text.
            tvLimit.setText(String.format(getString(R.string.video_02), app.myInfo.videoTimeLimit));

            TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
            tvDesc.setVisibility(app.myInfo.sex == 0 ? View.GONE : View.VISIBLE);

            TextView txtNickname = (TextView) findViewById(R.id.txt_nickname);
            txtNickname.setText(String.format(getString(R.string.video_01), user.nickname));
        }

        ImageView ivProfile = (ImageView) findViewById(R.id.iv_profile_image);

        // With no profile image URL, a default drawable is chosen by the caller's sex, 0 giving
        // the male image.
        if (StringUtils.isEmpty(user.profileImage))
            ivProfile.setImageResource(user.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
        else {
            ImageLoader.getInstance().displayImage(user.profileImage, ivProfile);
        }


        Button btnAccept = (Button) findViewById(R.id.btn_accept);
        if (app.myInfo.sex == 0)
            btnAccept.setText(R.string.video_15);

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While VideoRandomActivity runs, accepting is deferred. This screen subscribes,
                // posts VideoAcceptEvent, and calls acceptCall only when RandomVideoEndEvent
                // arrives.
                if (VideoRandomActivity.isRunning) {
                    if (!EventBus.getDefault().isRegistered(VideoCallRecvActivity.this))
                        EventBus.getDefault().register(VideoCallRecvActivity.this);
                    EventBus.getDefault().post(new AppEvents.VideoAcceptEvent());
                } else
                    acceptCall();
            }
        });

        findViewById(R.id.btn_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseCall();
            }
        });

        // The limit is in seconds, so 30 posts the timeout after 30,000 ms; a limit of 0 or less
        // arms no timeout.
        if (app.myInfo.videoTimeLimit > 0)
            timeoutHandler.sendEmptyMessageDelayed(0, app.myInfo.videoTimeLimit * 1000);
    }

    private void acceptCall() {
        // Removed first so that the timeout cannot finish the screen while the server request is
        // in flight.
        timeoutHandler.removeMessages(0);

        // If the XMPP accept fails, the screen finishes with accepted still false, so onDestroy
        // releases the busy line.
        if (!app.xmppEndPoint.acceptVideo(user, roomId)) {
            Toast.makeText(VideoCallRecvActivity.this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            finish();
        } else
            app.net.acceptVideoChat(this, app.myInfo.userId, Integer.parseInt(roomId), new Net.ResultCallback() {

                @Override
                public void onError(int code, String error) {

                    app.xmppEndPoint.inVideoCall = false;

                    // Error code -4 for a user whose own sex is 0 shows video_06 with the absolute
                    // videoPoint and posts ChargeRequestEvent so that a charge can be requested.
                    if (code == -4 && app.myInfo.sex == 0) {
                        Toast.makeText(VideoCallRecvActivity.this, String.format(getString(R.string.video_06), Math.abs(app.myInfo.videoPoint)), Toast.LENGTH_LONG).show();
                        finish();
                        EventBus.getDefault().post(new AppEvents.ChargeRequestEvent());
                    } else {
                        Toast.makeText(VideoCallRecvActivity.this, error, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                @Override
                public void onResult(Net.ApiResult r) {
                    Net.VideoRoomResult result = (Net.VideoRoomResult) r;

                    roomInfo = result.room;
                    // The caller becomes the room's creator and this user the joiner before the
                    // room is handed to the chat screen.
                    roomInfo.createUser = user;
                    roomInfo.joinUser = app.myInfo;

                    app.messageDatabase.saveUser(user);
                    app.messageDatabase.insertMessage(user, 0, false, getString(R.string.video_03), 0);

                    // Set before finish so that onDestroy leaves the busy line and inVideoCall in
                    // place for the chat that is starting.
                    accepted = true;

                    Intent intent = new Intent(VideoCallRecvActivity.this, VideoChatActivity.class);
                    intent.putExtra("room_info", roomInfo);
                    startActivity(intent);

                    finish();
                }
            });
    }

    private void refuseCall() {
        // The caller is told "refuse" before the timeout is cancelled and the call state cleared.
        app.xmppEndPoint.rejectVideo(user, "refuse");
        timeoutHandler.removeMessages(0);
        app.xmppEndPoint.inVideoCall = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;

        // Registration happens only when accept was tapped while VideoRandomActivity was running.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (!accepted) {
            app.net.setLineBusy(this, app.myInfo.userId, 0, null);
            app.xmppEndPoint.inVideoCall = false;
        }

        unregisterReceiver(cancelReceiver);

        timeoutHandler.removeMessages(0);
        stopRingtone();
        // ringPlayer is null when onCreate finished early or when MediaPlayer.create returned
        // null.
        if (ringPlayer != null)
            ringPlayer.release();

        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so the toasts and activity start in acceptCall run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRandomVideoFinished(AppEvents.RandomVideoEndEvent event) {
        acceptCall();
    }

    public void playRingtone() {
        /*
		 * Prepare media player for use.
		 */
        try {
            // Releases the placeholder or previous player before creating the looping phonebell
            // player; any exception in these steps is swallowed.
            ringPlayer.release();
            ringPlayer = MediaPlayer.create(this, R.raw.phonebell);
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
        } catch (Exception e) {
        }
        // create gives null when the sound cannot be played
        if (ringPlayer != null)
            ringPlayer.start();
    }

    public void stopRingtone() {
        if (ringPlayer != null && ringPlayer.isPlaying()) {
            ringPlayer.stop();
        }

        if (vibrator != null)
            vibrator.cancel();
        // Removing the pending message breaks the self-reposting vibration loop; vibrator.cancel
        // only stops the current buzz.
        vibrateHandler.removeMessages(0);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
