/*
 * Drives the app's entry path under Robolectric. The first test checks three things: the terms
 * screen gates Start on its boxes, it opens MainActivity once the user agrees, and it skips itself
 * on any later start. For the skip to work, the consent has to outlive the activity, because a
 * freshly created instance finishes at once. The second test starts MainActivity against the test
 * server and runs the chat service it asks for until the device is logged in. It then checks that
 * the drawer shows the user's points and nickname.
 */
package com.ixlefen.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.fragment.Fixtures;
import com.ixlefen.meeting.fragment.LiveUserFragment;
import com.ixlefen.meeting.xmpp.XmppEndPointService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.NumberFormat;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void consentOpensTheMainScreenOnceAndForAll() throws Exception {
        TermsPermissionActivity terms = Robolectric.buildActivity(TermsPermissionActivity.class).setup().get();
        CheckBox all = (CheckBox) terms.findViewById(R.id.cbAgreeAll);
        CheckBox operator = (CheckBox) terms.findViewById(R.id.cbOperatorAccess);
        // Start begins disabled; the steps below show that unchecking the operator box does not
        // disable it again.
        assertFalse(terms.findViewById(R.id.btStart).isEnabled());

        // The master box ticks every box in one click, which is enough to enable Start.
        all.performClick();
        assertTrue(((CheckBox) terms.findViewById(R.id.cbUsageAgreement)).isChecked());
        assertTrue(((CheckBox) terms.findViewById(R.id.cbLocationService)).isChecked());
        assertTrue(terms.findViewById(R.id.btStart).isEnabled());

        // the optional box off: "all" goes off, Start stays on
        operator.performClick();
        assertFalse(all.isChecked());
        assertTrue(terms.findViewById(R.id.btStart).isEnabled());

        terms.findViewById(R.id.btUsageAgreement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The idle lets the fragment transaction commit, so the agreement text can be found under
        // the terms_agreement tag.
        assertTrue(terms.getFragmentManager().findFragmentByTag("terms_agreement") != null);

        terms.findViewById(R.id.btStart).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // runs ButterKnife's re-enable, or later tests' clicks are dropped
        // Start finishes the terms screen and hands over to MainActivity through the intent the
        // shadow recorded.
        assertTrue(terms.isFinishing());
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // a fresh install: the first tab shows the server's users before the first login answers
        Fixtures.register("Viewed", 1, "us");
        // Registering another user gives the live-user grid something to list. The wait passes
        // while myInfo.userId is still 0, so the list is fetched before any login answer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.list);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0;
            }
        });
        assertEquals(0, ((MyApplication) RuntimeEnvironment.getApplication()).myInfo.userId);

        // a later start goes straight on
        TermsPermissionActivity again = Robolectric.buildActivity(TermsPermissionActivity.class).create().get();
        // The consent from the first run is remembered, so create() alone already finishes the
        // screen and starts MainActivity again.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenLogsInAndShowsThePointsInTheDrawer() throws Exception {
        TestServer.api();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // the first tab: live users
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        assertTrue(tab instanceof LiveUserFragment);

        // the screen starts the chat service, which logs the device in
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records a started service, so the test builds the service from the
        // captured intent and runs one start command to make the login happen.
        assertEquals(XmppEndPointService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(XmppEndPointService.class, service).create().startCommand(0, 1);
        Login.waitUntilLoggedIn(app);
        assertTrue(app.myInfo.userId > 0);

        // The drawer is read after a pause and resume that follow the login.
        controller.pause().resume();
        TextView points = (TextView) main.findViewById(R.id.nav_view).findViewById(R.id.tvPoint);
        // The label is "P : " plus the server balance in the default locale's grouping; for
        // example, 1000 reads "P : 1,000" in an English locale.
        assertEquals("P : " + NumberFormat.getNumberInstance().format(TestServer.api().points(app.myInfo.userId)),
                points.getText().toString());
        TextView nick = (TextView) main.findViewById(R.id.nav_view).findViewById(R.id.tvNickName);
        // Only the nickname and the opening parenthesis are checked; the rest of the text is not.
        assertTrue(nick.getText().toString().startsWith(app.myInfo.nickname + "("));
    }
}
