/*
 * Checks the three screens that come before a video call, each with a user registered and logged
 * in through Fixtures before every test. The outgoing call needs the chat connection, so that test
 * starts XmppEndPointService itself. It waits for the service to connect before opening the call
 * screen for a second user. The incoming-call and random-search tests build their activities
 * directly. They check what the screen shows and how it holds or frees the call line.
 */
package com.ixlefen.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.fragment.Fixtures;
import com.ixlefen.meeting.xmpp.XmppEndPointService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The screens before a call: the outgoing and the incoming call, and the random-match search. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    /**
     * The application returned by Fixtures.login for the test user, set again before each test.
     */
    private MyApplication app;

    @Before
    public void logIn() throws Exception {
        app = Fixtures.login(Fixtures.register("Mina", 1, "kr"));
    }

    @Test
    public void outgoingCallOpensARoomWaitsAndCancels() throws Exception {
        // the device logs in and connects to the chat server, as the main screen has it do
        app.myInfo.loggedIn = false;
        // The service is started with loggedIn cleared, and the wait below passes only once the
        // chat endpoint reports a connection.
        Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.xmppEndPoint.isConnected();
            }
        });
        UserInfo joon = Fixtures.user(Fixtures.register("Joon", 0, "kr"));

        final VideoCallSendActiviy a = Robolectric.buildActivity(VideoCallSendActiviy.class,
                new Intent().putExtra("user_info", joon)).setup().get();
        final Button call = (Button) a.findViewById(R.id.btn_video_call);
        // The call button becomes enabled asynchronously, and by then the loading spinner must be
        // gone.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.isEnabled();
            }
        });
        assertEquals(View.GONE, a.findViewById(R.id.pbLoading).getVisibility());

        // Cancelling with a null view closes the screen asynchronously and stamps
        // MyApplication.lastCallTime with a positive value.
        a.onCancel(null);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertTrue(MyApplication.lastCallTime > 0);
    }

    @Test
    public void incomingCallShowsTheCallerAndHoldsTheLine() throws Exception {
        UserInfo joon = Fixtures.user(Fixtures.register("Joon", 0, "kr"));
        VideoCallRecvActivity a = Robolectric.buildActivity(VideoCallRecvActivity.class,
                new Intent().putExtra("user", joon).putExtra("room_id", "7")).setup().get();
        assertEquals(String.format(a.getString(R.string.video_01), "Joon"),
                ((TextView) a.findViewById(R.id.txt_nickname)).getText().toString());
        // Showing an incoming call marks the line as busy in the endpoint, so inVideoCall must
        // flip back once the screen closes.
        assertTrue(app.xmppEndPoint.inVideoCall);
        assertTrue(a.ringPlayer.isPlaying()); // sound on, the default

        // unanswered, it closes at the limit and frees the line
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.myInfo.videoTimeLimit));
        // Advancing the fake clock by videoTimeLimit seconds fires the unanswered-call timeout;
        // with a limit of 30, the idle moves time forward 30 s.
        assertTrue(a.isFinishing());
        assertFalse(app.xmppEndPoint.inVideoCall);
    }

    @Test
    public void randomSearchOpensARoomAndWaits() throws Exception {
        final VideoRandomSearchActivity a = Robolectric.buildActivity(VideoRandomSearchActivity.class).setup().get();
        // The search screen offers three configuration pages before a search starts.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());

        a.onStartSearch(null);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.llMatching).getVisibility() == View.VISIBLE;
            }
        });
        // Starting the search swaps the configuration panel for the matching panel.
        assertEquals(View.GONE, a.findViewById(R.id.llConfig).getVisibility());
    }
}
