/*
 * Runs a one-to-one video call on top of the apprtc base activity, with gifts and time priced per
 * minute from videoPrice. It reads the room from the launching intent, shows the peer's nickname,
 * nation and distance, and floats this user's own nickname and id across the screen. Once ICE
 * connects it asks the server to start the call, and the reply sets the time limit that drives the
 * base video timer. Users with sex 0 can send gifts, limited by their points, while other users
 * see their cash, which grows as gifts arrive through the XMPP gift listener. The first disconnect
 * reports the elapsed seconds, stores the returned points and cash in the shared app user,
 * broadcasts the new points and closes the screen. A report on the peer uploads a screenshot first
 * and then files the report.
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
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FileUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.xmpp.MediaProgressListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class VideoChatActivity extends org.appspot.apprtc.VideoChatActivity {

    MyApplication app;
    private VideoRoomInfo roomInfo;
    private UserInfo peerInfo;
    /**
     * Guards endCall, so the server hears about the end of the call only once, however often
     * disconnect runs.
     */
    private boolean hasDisconnected;
    private TextView nicknameView, uidView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry a VideoRoomInfo under "room_info". Its room base and
        // name are handed to the base activity before super.onCreate runs.
        roomInfo = (VideoRoomInfo)getIntent().getSerializableExtra("room_info");
        setRoomUrl(roomInfo.roomBase, roomInfo.roomName);

        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();
        // Marks the shared XMPP endpoint as busy with a call for as long as this screen lives;
        // onDestroy clears the flag again.
        app.xmppEndPoint.inVideoCall = true;
        hasDisconnected = false;

        // set user
        TextView tvDesc = (TextView) findViewById(R.id.tvDesc);

        // get user
        peerInfo = (roomInfo.createUser.userId == app.myInfo.userId) ? roomInfo.joinUser : roomInfo.createUser;

        // The peer is whichever side of the room is not this user. The description joins three
        // segments, each with a leading space: the nickname in male_color when the peer's sex is 0
        // and female_color otherwise, then the nation and the distance in white.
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
        // Each label's tag holds its current vertical offset in pixels, which scrollRight and
        // scrollLeft read and advance. It must be an Integer before the first animation starts,
        // because both methods cast it to int.
        nicknameView.setTag(0);
        uidView.setTag(0);

        scrollRight(nicknameView, 0);
        // The id label starts after a random delay of 0 to 9999 ms, so the two labels do not move
        // in step.
        scrollRight(uidView, new Random().nextInt(10000));

        // The law notice shows only when the server_lang string equals "korean", ignoring case;
        // otherwise it takes no space.
        findViewById(R.id.tvLawAttention).setVisibility("korean".equalsIgnoreCase(getString(R.string.server_lang)) ? View.VISIBLE : View.GONE);

        // Gift messages from the peer reach giftListener from here until onDestroy removes it.
        app.xmppEndPoint.setGiftListener(giftListener);
    }

    @Override
    protected void onDestroy() {
        // Undoes the busy flag and the gift listener set in onCreate before the base activity
        // tears down.
        app.xmppEndPoint.inVideoCall = false;
        app.xmppEndPoint.setGiftListener(null);

        super.onDestroy();
    }

    @Override
    public void onIceConnected() {
        // setupGiftView touches views, so it is posted to the UI thread after the base handler has
        // run.
        super.onIceConnected();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupGiftView();
            }
        });
    }

    /**
     * Starts the call on the server and prepares the gift bar. The time limit comes only from the
     * server reply, so the video timer starts after a successful reply, and an error closes the
     * screen instead. Users with sex 0 get the remaining gift count and a gift button that asks
     * for confirmation before calling sendGift; any other user sees only their cash.
     */
    private void setupGiftView() {
        // get room info from server
        app.net.startVideoChat(this, app.myInfo.userId, roomInfo.roomId, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(VideoChatActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                VideoChatActivity.this.finish();
            }

            @Override
            public void onResult(Net.ApiResult apiResult) {
                Net.VideoRoomResult videoResult = (Net.VideoRoomResult)apiResult;
                // Kept on roomInfo because endCall caps the reported seconds with it and sendGift
                // replaces it after each gift.
                roomInfo.chatMaxTime = videoResult.room.chatMaxTime;
                startVideoTimer(roomInfo.chatMaxTime);
            }
        });

        // set gift view
        llGift.setVisibility(View.VISIBLE);
        if(app.myInfo.sex == 0) {
            setGiftMaxCount(tvGiftInfo);
            // handle clicking gift button
            ivGiftIcon.setVisibility(View.VISIBLE);
            ivGiftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GiftConfirmDialog.createFromResIds(VideoChatActivity.this, R.string.gift_01, R.string.gift_02, R.string.gift_03, R.string.gift_04, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendGift();
                        }
                    });
                }
            });
        }
        else {
            updateGiftInfo(tvGiftInfo);
        }
    }

    /**
     * Reports how long the call ran. With no start time set (startTime 0 or less) it sends -1
     * seconds and a current time of 0. A positive chatMaxTime caps the value, so 130 seconds
     * against a limit of 120 is sent as 120. Either reply closes the screen, but only a successful
     * one updates points and cash.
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

        // A copy the callback can capture, since elapsedSeconds is reassigned above and so is not
        // effectively final.
        int finalElapsedSeconds = elapsedSeconds;
        app.net.endVideoChat(this, app.myInfo.userId, roomInfo.roomId, elapsedSeconds, startTime, curTime, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                VideoChatActivity.this.finish();
            }

            @Override
            public void onResult(Net.ApiResult apiResult) {
                // The server totals are compared with the local ones before they overwrite them.
                // Reaching the limit with changed points shows video_13, and any change in cash
                // shows the difference: 500 before and 650 after shows 150.
                Net.PointCashResult pointResult = (Net.PointCashResult)apiResult;

                // if spent time equals max video chat time - notify user
                if(finalElapsedSeconds == roomInfo.chatMaxTime && (app.myInfo.point != pointResult.point))
                    Toast.makeText(VideoChatActivity.this, R.string.video_13, Toast.LENGTH_LONG).show();

                // if received cash is not same, notify user
                if(app.myInfo.cash != pointResult.cash)
                    Toast.makeText(VideoChatActivity.this, String.format(getString(R.string.video_12), pointResult.cash - app.myInfo.cash), Toast.LENGTH_LONG).show();

                // update points and cash
                app.myInfo.point = pointResult.point;
                app.myInfo.cash = pointResult.cash;

                // broadcast updated point info
                EventBus.getDefault().post(new AppEvents.PointEvent(pointResult.point));

                // The screen closes only after the new totals are stored and the PointEvent has
                // gone out on the EventBus.
                VideoChatActivity.this.finish();
            }
        });
    }

    /**
     * Counts how many gifts the current points can pay for while keeping enough for the call. It
     * reserves one price per elapsed minute plus one more minute, then allows one gift per three
     * minutes' worth of what is left. Example: 200 points at price 10 after 61 seconds gives 2
     * minutes, a reserve of 30, (200 - 30) / 10 = 17 and 17 / 3 = 5 gifts.
     */
    private int getMaxGiftCount() {
        int curPoint = app.myInfo.point;

        // time * point for given time
        int pointPerMinute = Math.abs(app.myInfo.videoPrice);
        // Without a price no gift can be priced, so none can be sent.
        if (pointPerMinute == 0)
            return 0;
        long elapsedMSeconds = System.currentTimeMillis() - startTime;
        // Elapsed whole seconds are rounded up to minutes, so 61 seconds counts as 2 minutes. A
        // result of 0 or less means none can be sent.
        int elapsedMinutes = (int) Math.ceil((elapsedMSeconds / 1000) / 60.0f);
        // Integer division truncates toward zero, so points below the reserve give 0 or a negative
        // count. For example, 20 points against a reserve of 30 gives -1 / 3 = 0, and 0 points
        // gives -3 / 3 = -1.
        int pointsAfterChat = (elapsedMinutes + 1) * pointPerMinute;

        // send as many gifts as it can
        int cntCanBeSent = (int)Math.floor((curPoint - pointsAfterChat) / pointPerMinute);
        cntCanBeSent = (int)Math.floor(cntCanBeSent / 3);
        return cntCanBeSent;
    }

    /**
     * Sends one gift after three checks, and the first check that fails shows the only toast.
     * Users with sex 1 are refused, a gift within giftDelaySeconds of the call start is refused,
     * and so is one that getMaxGiftCount says the points cannot cover. The same value 3 goes to
     * the server and into the first field of the peer message.
     */
    public void sendGift() {
        if(app.myInfo.sex == 1) {
            Toast.makeText(VideoChatActivity.this, R.string.gift_07, Toast.LENGTH_SHORT).show();
        }
        else if (System.currentTimeMillis() - startTime < app.myInfo.giftDelaySeconds * 1000) {
            Toast.makeText(VideoChatActivity.this, String.format(getString(R.string.gift_06), app.myInfo.giftDelaySeconds), Toast.LENGTH_SHORT).show();
        }
        else if (getMaxGiftCount() <= 0) {
            Toast.makeText(VideoChatActivity.this, R.string.gift_05, Toast.LENGTH_SHORT).show();
        }
        else {
            // set gift record in server
            app.net.sendGift(this, app.myInfo.userId, app.myInfo.userId, peerInfo.userId, roomInfo.roomId, 3, new Net.ResultCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Toast.makeText(VideoChatActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(Net.ApiResult apiResult) {
                    // The reply's point and cash totals replace the local ones before the gift
                    // count and the new time limit below read them.
                    Net.GiftResult giftResult = (Net.GiftResult)apiResult;
                    app.myInfo.point = giftResult.point;
                    app.myInfo.cash = giftResult.cash;

                    // send gift message to peer
                    if(app.xmppEndPoint.sendGift(peerInfo, String.valueOf(3) + "#" + String.valueOf(giftResult.giftCash))) {
                        // do nothing.
                    }

                    Toast.makeText(VideoChatActivity.this, R.string.gift_09, Toast.LENGTH_LONG).show();

                    // save to recent list
                    app.messageDatabase.saveUser(peerInfo);
                    // Stores the gift in the peer's conversation after saving the peer. The flag
                    // is true here and false when a gift is received in giftListener.
                    app.messageDatabase.insertMessage(peerInfo, 0, true, getString(R.string.gift_09), 0);

                    // update gift remain count
                    setGiftMaxCount(tvGiftInfo);

                    // extend max time
                    int nMaxTime = (int)Math.floor((float) app.myInfo.point / Math.abs(app.myInfo.videoPrice));
                    // Converts the minutes the remaining points buy into seconds: 95 points at
                    // price 10 give floor(9.5) = 9 minutes, so 540 seconds. The price is nonzero
                    // here, because this request is only sent after getMaxGiftCount returned above
                    // 0, which needs a nonzero price.
                    nMaxTime *= 60;
                    roomInfo.chatMaxTime = nMaxTime;
                    stopVideoTimer();
                    startVideoTimer(roomInfo.chatMaxTime);

                    // show gift animation
                    showGiftSentAni();
                }
            });
        }
    }

    /**
     * Runs when the peer's gift arrives over XMPP. It adds the gift's price to local cash,
     * refreshes the cash label, and stores the gift as an incoming message under peerInfo, not
     * under the user argument.
     */
    MediaProgressListener giftListener = new MediaProgressListener(){

        @Override
        public void onGiftReceived(UserInfo user, int type, int price) {
            // update cash
            app.myInfo.cash += price;
            updateGiftInfo(tvGiftInfo);

            // show gift image
            showGiftReceivedAni();
            Toast.makeText(VideoChatActivity.this, R.string.gift_08, Toast.LENGTH_LONG).show();

            // save to recent list
            app.messageDatabase.saveUser(peerInfo);
            app.messageDatabase.insertMessage(peerInfo, 0, false, getString(R.string.gift_09), 0);
        }
    };

    /**
     * Moves the view from the right edge back to the left over 3 seconds, then steps 300 pixels
     * down, wrapping to 0 once past the screen height, and hands off to scrollRight. The two
     * methods call each other, so the loop runs until the screen is destroyed.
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
     * Moves the view from the left edge to the screen width over 3 seconds after startDelay ms. It
     * then advances the tag by 300 pixels and calls scrollLeft while the screen is alive. On a
     * 1920 pixel tall screen the offsets run 0, 300, and so on up to 1800; the next step, 2100, is
     * past the height and wraps to 0.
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
        // Only sex 0 users get the count, shown as "MAX: n개"; for other users the label is left as
        // it is.
        if(app.myInfo.sex == 0)
            tvGiftInfo.setText(String.format("MAX: %d개", getMaxGiftCount()));
    }

    /**
     * Shows cash only for sex 1 users, with the locale's digit grouping and a "C" suffix; 12345
     * becomes "12,345C" in an English locale.
     */
    protected void updateGiftInfo(TextView tvGiftInfo) {
        if(app.myInfo.sex == 1) {
            NumberFormat nf = NumberFormat.getNumberInstance();
            tvGiftInfo.setText(nf.format(app.myInfo.cash) + "C");
        }
    }

    @Override
    protected void disconnect() {
        super.disconnect();
        // Only the first call reaches endCall, so the server report and the closing of the screen
        // happen once even if disconnect runs again.
        if(!hasDisconnected) {
            hasDisconnected = true;
            endCall();
        }
    }

    @Override
    public void reportUser() {
        super.reportUser();

        final String imagePath = AppUtils.createImagePath(this);
        // Without a screenshot no dialog is shown. Confirming uploads the screenshot and files the
        // report, and declining deletes the screenshot file.
        if(!takeScreenShot(imagePath))
            return;

        // show confirm dialog
        MessageDialog.create(this, getString(R.string.user_report_title), String.format(getString(R.string.user_report_msg), peerInfo.nickname), getString(R.string.user_report_yes), getString(R.string.user_report_no),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitReport(imagePath);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileUtils.deleteRecursive(imagePath);
                }
            }
        );
    }

    public void submitReport(String imagePath) {
        final List<String> urls = new ArrayList<String>();

        List<String> files = new ArrayList<String>();
        // An empty or null path leaves the list empty, so nothing is uploaded.
        if(!StringUtils.isEmpty(imagePath))
            files.add(imagePath);

        // A failed upload does not stop the report, which is then filed with an empty URL list. On
        // success the uploaded URLs go with it.
        app.net.uploadFiles(this, 4, files.toArray(new String[files.size()]), new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                sendReportDetails(urls);
            }

            @Override
            public void onResult(Net.ApiResult apiResult) {
                Net.FileUploadResult uploadResult = (Net.FileUploadResult)apiResult;
                urls.addAll(uploadResult.fileUrls);

                sendReportDetails(urls);
            }
        });
    }

    /**
     * Joins the image URLs with "#". A null or empty list sends an empty string. Once the report is
     * filed the user is told so and the screen closes; an error is shown and the call goes on.
     */
    public void sendReportDetails(List<String> urls) {
        String imageUrls = "";
        if(urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                // The check is on an empty result rather than on the index, so an empty first URL
                // adds no leading "#": ["", "b"] gives "b".
                if (imageUrls.isEmpty())
                    imageUrls = urls.get(i);
                else
                    imageUrls += "#" + urls.get(i);
            }
        }

        app.net.reportUser(this, false, app.myInfo.userId, peerInfo.userId, "video chat report", imageUrls, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(VideoChatActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(Net.ApiResult apiResult) {
                Toast.makeText(VideoChatActivity.this, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
