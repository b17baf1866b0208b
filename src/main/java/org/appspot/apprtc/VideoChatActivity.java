package org.appspot.apprtc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.FileOutputStream;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * The call screen that the video chat and random match screens extend. It joins the room that the API
 * server gave (room_base + room_name), polls the room's state until both sides are in it, then calls
 * onIceConnected; a room that closes, or a peer that leaves, ends the call through disconnect(). The
 * camera, the video views and the peer connection are the media: the views are stand-ins.
 */
public class VideoChatActivity extends Activity {

    private static final int POLL_MS = 1000;

    private String roomUrl;
    private String roomKey;
    private final AsyncHttpClient client = new AsyncHttpClient();
    private final Handler handler = new Handler();
    private boolean joined;
    private boolean connected;
    private boolean disconnected;
    private int maxSeconds;
    private long timerStart;

    /** When both sides were in the room (ms); 0 while not started. */
    protected long startTime;

    protected LinearLayout llGift;
    protected TextView tvGiftInfo;
    protected ImageView ivGiftIcon;
    private ImageView ivGiftAni;
    private TextView tvTime;
    private SurfaceViewRenderer remoteRenderer;

    /** The room to join: called before onCreate. */
    public void setRoomUrl(String url, String key) {
        roomUrl = url;
        roomKey = key;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);

        llGift = (LinearLayout) findViewById(R.id.llGift);
        tvGiftInfo = (TextView) findViewById(R.id.tvGiftInfo);
        ivGiftIcon = (ImageView) findViewById(R.id.ivGiftIcon);
        ivGiftAni = (ImageView) findViewById(R.id.ivGiftAni);
        tvTime = (TextView) findViewById(R.id.tvTime);
        remoteRenderer = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);

        findViewById(R.id.btHangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });
        findViewById(R.id.btReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUser();
            }
        });

        client.post(roomUrl + "join/" + roomKey + "?uid=" + myUid(), roomHandler);
    }

    private int myUid() {
        return ((MyApplication) getApplicationContext()).myInfo.userId;
    }

    private final Runnable pollRoom = new Runnable() {
        @Override
        public void run() {
            client.get(roomUrl + "state/" + roomKey, roomHandler);
        }
    };

    /** Answers of join and state: {room_id, room_name, members, full, closed}. */
    private final JsonHttpResponseHandler roomHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (disconnected)
                return;
            JSONObject room = response.optJSONObject("result_data");
            if (response.optInt("result_code", 1) != 0 || room == null) {
                disconnect();
                return;
            }
            joined = true;
            if (room.optInt("closed") == 1 || (connected && room.optInt("full") == 0)) {
                // the other side hung up
                disconnect();
                return;
            }
            if (!connected && room.optInt("full") == 1) {
                connected = true;
                onIceConnected();
            }
            handler.postDelayed(pollRoom, POLL_MS);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            if (!disconnected)
                handler.postDelayed(pollRoom, POLL_MS);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (!disconnected)
                handler.postDelayed(pollRoom, POLL_MS);
        }
    };

    /** Both sides are in the room: the call starts. */
    public void onIceConnected() {
        startTime = System.currentTimeMillis();
        remoteRenderer.setText(R.string.video_chat_remote_connected);
    }

    /** Leaves the room and stops the timer; the subclasses then close the call with the server. */
    protected void disconnect() {
        if (disconnected)
            return;
        disconnected = true;
        handler.removeCallbacks(pollRoom);
        stopVideoTimer();
        if (joined)
            client.post(roomUrl + "leave/" + roomKey + "?uid=" + myUid(), new JsonHttpResponseHandler());
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /** The report button; the subclasses take the screenshot and file the report. */
    public void reportUser() {
    }

    /** Draws the call screen into a JPEG at path. */
    public boolean takeScreenShot(String path) {
        View root = getWindow().getDecorView().getRootView();
        if (root.getWidth() == 0 || root.getHeight() == 0)
            return false;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    private final Runnable videoTimer = new Runnable() {
        @Override
        public void run() {
            int elapsed = (int) ((System.currentTimeMillis() - timerStart) / 1000);
            int left = Math.max(0, maxSeconds - elapsed);
            tvTime.setText(String.format("%02d:%02d", left / 60, left % 60));
            if (left == 0) {
                disconnect();
                return;
            }
            if (llGift.getVisibility() == View.VISIBLE)
                setGiftMaxCount(tvGiftInfo);
            handler.postDelayed(this, 1000);
        }
    };

    /** Ends the call sec seconds from now, showing the time left; a new limit restarts the count. */
    protected void startVideoTimer(int sec) {
        maxSeconds = sec;
        timerStart = System.currentTimeMillis();
        handler.removeCallbacks(videoTimer);
        videoTimer.run();
    }

    protected void stopVideoTimer() {
        handler.removeCallbacks(videoTimer);
        tvTime.setText("");
    }

    /** Shows how many gifts can still be sent; the subclasses fill it in. */
    protected void setGiftMaxCount(TextView tvGiftInfo) {
    }

    /** The gift rises from the gift button and fades. */
    protected void showGiftSentAni() {
        ivGiftAni.animate().cancel();
        ivGiftAni.setVisibility(View.VISIBLE);
        ivGiftAni.setAlpha(1f);
        ivGiftAni.setScaleX(1f);
        ivGiftAni.setScaleY(1f);
        ivGiftAni.setTranslationY(getWindow().getDecorView().getHeight() / 3f);
        ivGiftAni.animate().translationY(0f).alpha(0f).setDuration(1500).withEndAction(hideGiftAni).start();
    }

    /** The gift grows in the middle of the screen and fades. */
    protected void showGiftReceivedAni() {
        ivGiftAni.animate().cancel();
        ivGiftAni.setVisibility(View.VISIBLE);
        ivGiftAni.setAlpha(1f);
        ivGiftAni.setTranslationY(0f);
        ivGiftAni.setScaleX(0.2f);
        ivGiftAni.setScaleY(0.2f);
        ivGiftAni.animate().scaleX(1.5f).scaleY(1.5f).alpha(0f).setDuration(1500).withEndAction(hideGiftAni).start();
    }

    private final Runnable hideGiftAni = new Runnable() {
        @Override
        public void run() {
            ivGiftAni.setVisibility(View.GONE);
        }
    };
}
