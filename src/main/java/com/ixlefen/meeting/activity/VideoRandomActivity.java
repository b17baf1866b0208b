/*
 * Runs a random-match video call on the same apprtc base, with the same peer header, floating
 * labels and gift bar as the one-to-one call, but here every user may send gifts. The static
 * isRunning stays true from onCreate until the screen is destroyed or the server answers the leave
 * request. The screen subscribes to the EventBus, so a VideoAcceptEvent ends this call. Leaving
 * the app also ends it unless VideoCallRecvActivity is running. The first disconnect tells the
 * server the match length, stores the returned points and cash, posts RandomVideoEndEvent and
 * closes the screen.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ScreenUtils;
import com.everytalk.v01.R;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.dialog.GiftConfirmDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.MediaProgressListener;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoRandomActivity extends org.appspot.apprtc.VideoChatActivity {

    MyApplication app;
    private VideoRoomInfo roomInfo;
    private UserInfo peerInfo;
    /**
     * Lets only the first disconnect reach endCall, whichever of the several callers triggers it.
     */
    private boolean hasDisconnected;
    /**
     * Static, so it can be read without an instance. It is set in onCreate and cleared in
     * onDestroy and after leaveRandomRoom answers.
     */
    public static boolean isRunning = false;
    private TextView nicknameView, uidView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isRunning = true;
        // Requires a VideoRoomInfo extra under "room_info"; its URL is handed to the base activity
        // before super.onCreate runs.
        roomInfo = (VideoRoomInfo)getIntent().getSerializableExtra("room_info");
        setRoomUrl(roomInfo.roomBase, roomInfo.roomName);

        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();
        hasDisconnected = false;

        // set user
        TextView tvDesc = (TextView) findViewById(R.id.tvDesc);

        // get user
        peerInfo = (roomInfo.createUser.userId == app.myInfo.userId) ? roomInfo.joinUser : roomInfo.createUser;

        // The peer is the room side that is not this user. The header shows the nickname, coloured
        // by the peer's sex, followed by the nation and the distance in white.
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        Spannable nickStr = new SpannableString(" " + peerInfo.nickname);
        if (peerInfo.sex == 0)
            nickStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.male_color)), 0, nickStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            nickStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.female_color)), 0, nickStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(nickStr);

        Spannable nationStr = new SpannableString(" " + peerInfo.getNationName(this));
        nationStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.White)), 0, nationStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(nationStr);

        Spannable distanceStr = new SpannableString(" " + app.myInfo.getDistanceText(peerInfo));
        distanceStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.White)), 0, distanceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(distanceStr);

        tvDesc.setText(spanBuilder);

        // set self
        nicknameView = (TextView) findViewById(R.id.tvNickname);
        uidView = (TextView) findViewById(R.id.tvUid);
        nicknameView.setText(app.myInfo.nickname);
        uidView.setText(String.valueOf(app.myInfo.userId));
        // The tags hold each label's vertical offset in pixels for the scroll loop and must be
        // Integers before it starts.
        nicknameView.setTag(0);
        uidView.setTag(0);

        scrollRight(nicknameView, 0);
        scrollRight(uidView, new Random().nextInt(10000));

        findViewById(R.id.tvLawAttention).setVisibility("korean".equalsIgnoreCase(getString(R.string.server_lang)) ? View.VISIBLE : View.GONE);

        // Registering with the EventBus here and unregistering in onDestroy keeps
        // onNewDirectVideoStarted live only while this screen exists.
        app.xmppEndPoint.setGiftListener(giftListener);

        // register event bus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        EventBus.getDefault().unregister(this);

        app.xmppEndPoint.setGiftListener(null);

        super.onDestroy();
    }

    @Override
    public void onIceConnected() {
        // setupGiftView touches views, so it runs on the UI thread.
        super.onIceConnected();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupGiftView();
            }
        });
    }

    /**
     * Unlike the one-to-one call, the gift count and button are shown to every user, not only to
     * sex 0. The server reply supplies chatMaxTime and starts the timer, and an error closes the
     * screen.
     */
    private void setupGiftView() {
        // get room info from server
        app.net.startRandomVideoChat(this, app.myInfo.userId, roomInfo.roomId, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(VideoRandomActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                VideoRandomActivity.this.finish();
            }

            @Override
            public void onResult(Net.ApiResult apiResult) {
                Net.VideoRoomResult videoResult = (Net.VideoRoomResult)apiResult;
                roomInfo.chatMaxTime = videoResult.room.chatMaxTime;
                startVideoTimer(roomInfo.chatMaxTime);
            }
        });

        // set gift view
        llGift.setVisibility(View.VISIBLE);
        setGiftMaxCount(tvGiftInfo);

        // handle clicking gift button
        ivGiftIcon.setVisibility(View.VISIBLE);
        ivGiftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftConfirmDialog.createFromResIds(VideoRandomActivity.this, R.string.gift_01, R.string.gift_02, R.string.gift_03, R.string.gift_04, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendGift();
                    }
                });
            }
        });
    }

    /**
     * Reports the match length with leaveRandomRoom. It sends -1 seconds if there is no start time
     * and caps the value at chatMaxTime.
     */
    private void endCall() {
        // end video chat
        long curTime = 0;
        int elapsedSeconds = -1;
        if(startTime > 0) {
            curTime = System.currentTimeMillis();
            elapsedSeconds = (int) ((curTime - startTime) / 1000);
        }

        if(roomInfo.chatMaxTime > 0 && elapsedSeconds > roomInfo.chatMaxTime) {
            elapsedSeconds = roomInfo.chatMaxTime;
        }

        // Both replies close the screen and clear isRunning. Only success updates points and cash
        // and posts RandomVideoEndEvent.
        app.net.leaveRandomRoom(this, app.myInfo.userId, roomInfo.roomId, elapsedSeconds, startTime, curTime, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                VideoRandomActivity.this.finish();
                isRunning = false;
            }

            @Override
            public void onResult(Net.ApiResult apiResult) {
                Net.PointCashResult pointResult = (Net.PointCashResult)apiResult;

                // update points and cash
                app.myInfo.point = pointResult.point;
                app.myInfo.cash = pointResult.cash;

                // broadcast the end of the random video chat
                EventBus.getDefault().post(new AppEvents.RandomVideoEndEvent());

                VideoRandomActivity.this.finish();
                isRunning = false;
            }
        });
    }

    /**
     * Unlike the paid call, no points are held back for elapsed time, so every point counts. Each
     * gift costs three minutes of price. Example: 100 points at price 10 gives 10 / 3 = 3 gifts. A
     * price of 0 prices no gift, so none can be sent.
     */
    private int getMaxGiftCount() {
        int curPoint = app.myInfo.point;

        int pointPerMinute = Math.abs(app.myInfo.videoPrice);
        if (pointPerMinute == 0)
            return 0;
        int pointsAfterChat = 0;

        // send as many gifts as it can
        int cntCanBeSent = (int)Math.floor((curPoint - pointsAfterChat) / pointPerMinute);
        cntCanBeSent = (int)Math.floor(cntCanBeSent / 3);
        return cntCanBeSent;
    }

    /**
     * Two checks come before the request: a gift inside giftDelaySeconds of the start is refused,
     * and so is one when getMaxGiftCount is exactly 0. There is no check on sex here. On success
     * the new totals replace the local ones, the peer gets a "3#giftCash" message, the gift is
     * stored as outgoing, the count is refreshed and a PointEvent is posted. The time limit stays
     * as it was.
     */
    public void sendGift() {
        if (System.currentTimeMillis() - startTime < app.myInfo.giftDelaySeconds * 1000) {
            Toast.makeText(VideoRandomActivity.this, String.format(getString(R.string.gift_06), app.myInfo.giftDelaySeconds), Toast.LENGTH_SHORT).show();
        }
        else if (getMaxGiftCount() == 0) {
            Toast.makeText(VideoRandomActivity.this, R.string.gift_05, Toast.LENGTH_SHORT).show();
        }
        else {
            // set gift record in server
            app.net.sendRandomGift(this, app.myInfo.userId, app.myInfo.userId, peerInfo.userId, roomInfo.roomId, 3, new Net.ResultCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Toast.makeText(VideoRandomActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(Net.ApiResult apiResult) {
                    Net.GiftResult giftResult = (Net.GiftResult)apiResult;
                    app.myInfo.point = giftResult.point;
                    app.myInfo.cash = giftResult.cash;

                    // send gift message to peer
                    if(app.xmppEndPoint.sendGift(peerInfo, String.valueOf(3) + "#" + String.valueOf(giftResult.giftCash))) {
                        // do nothing.
                    }

                    Toast.makeText(VideoRandomActivity.this, R.string.gift_09, Toast.LENGTH_LONG).show();

                    // save to recent list
                    app.messageDatabase.saveUser(peerInfo);
                    app.messageDatabase.insertMessage(peerInfo, 0, true, getString(R.string.gift_09), 0);

                    // update gift remain count
                    setGiftMaxCount(tvGiftInfo);

                    // show gift animation
                    showGiftSentAni();

                    // broadcast updated point info
                    EventBus.getDefault().post(new AppEvents.PointEvent(giftResult.point));
                }
            });
        }
    }

    /**
     * Adds the gift's price to local cash and stores the gift as an incoming message under
     * peerInfo. No cash label is updated, because the gift label on this screen shows the gift
     * count. Receiving a gift also stops the video timer.
     */
    MediaProgressListener giftListener = new MediaProgressListener(){

        @Override
        public void onGiftReceived(UserInfo user, int type, int price) {
            // update cash
            app.myInfo.cash += price;

            // show gift image
            showGiftReceivedAni();
            Toast.makeText(VideoRandomActivity.this, R.string.gift_08, Toast.LENGTH_LONG).show();

            // save to recent list
            app.messageDatabase.saveUser(peerInfo);
            app.messageDatabase.insertMessage(peerInfo, 0, false, getString(R.string.gift_09), 0);

            // stop video timer
            stopVideoTimer();
        }
    };

    /**
     * Same floating-label loop as in the paid call: 3 seconds per pass, a 300 pixel step down, and
     * a wrap to 0 past the screen height, until the screen is destroyed.
     */
    void scrollLeft(final View view) {
        int mScreenWidth = ScreenUtils.getScreenWidth();
        int mScreenHeight = ScreenUtils.getScreenHeight();

        int cur = (int) view.getTag();
        ViewAnimator.animate(view)
                .translationX(mScreenWidth, 0.0F)
                .translationY(cur)
                .duration(3000L)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        view.setTag(cur + 300);
                        if (cur + 300 > mScreenHeight)
                            view.setTag(0);
                        if (!isDestroyed())
                            scrollRight(view, 0);
                    }
                })
                .start();
    }

    /**
     * Mirror of scrollLeft. It moves the view from 0 to the screen width after startDelay ms,
     * steps the tag offset 300 pixels down and wraps it past the screen height. It then calls
     * scrollLeft while the screen is alive.
     */
    void scrollRight(final View view, int startDelay) {
        int mScreenWidth = ScreenUtils.getScreenWidth();
        int mScreenHeight = ScreenUtils.getScreenHeight();

        int cur = (int) view.getTag();

        ViewAnimator.animate(view)
                .translationX(0.0F, mScreenWidth)
                .translationY(cur)
                .duration(3000L)
                .startDelay(startDelay)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        view.setTag(cur + 300);
                        if (cur + 300 > mScreenHeight)
                            view.setTag(0);
                        if (!isDestroyed())
                            scrollLeft(view);
                    }
                })
                .start();
    }

    @Override
    protected void setGiftMaxCount(TextView tvGiftInfo) {
        // Shown for every user here; 100 points at price 10 reads "MAX: 3개".
        tvGiftInfo.setText(String.format("MAX: %d개", getMaxGiftCount()));
    }

    @Override
    protected void disconnect() {
        super.disconnect();
        // The event handler, onUserLeaveHint and the base activity can all reach disconnect, and
        // the flag makes the leave request go out only once.
        if(!hasDisconnected) {
            hasDisconnected = true;
            endCall();
        }
    }

    /**
     * Delivered on the main thread. A VideoAcceptEvent ends this call through the same guarded
     * disconnect path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewDirectVideoStarted(AppEvents.VideoAcceptEvent event) {
        disconnect();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app, for example by pressing home, ends the match unless
        // VideoCallRecvActivity.isRunning is true; in that case the call keeps running.
        app = (MyApplication) getApplicationContext();
        if(!VideoCallRecvActivity.isRunning)
            disconnect();
        super.onUserLeaveHint();
    }
}
