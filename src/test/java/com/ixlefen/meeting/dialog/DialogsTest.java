package com.ixlefen.meeting.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.data.Announcement;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.fragment.Fixtures;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Each dialog opens and its main button does its job, against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    Activity activity;
    MyApplication app;
    int me;

    @Before
    public void setUp() throws Exception {
        me = Fixtures.register("Minho", 0, "kr");
        app = Fixtures.login(me);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Fixtures.resetStatics();
    }

    /**
     * Lays the dialog out first, so its views are attached to the window (ButterKnife's debounce
     * re-enables through a post to the clicked view), clicks, and runs what the click posted.
     */
    static void click(Dialog dialog, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Callable<Boolean> closed(final Dialog dialog) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    @Test
    public void noteDialogSendsANoteAndStoresIt() throws Exception {
        UserInfo peer = Fixtures.user(Fixtures.register("Jisoo", 1, "kr"));
        NoteDialog dialog = new NoteDialog(activity, peer);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.etNote)).setText("Hi there");
        click(dialog, R.id.btSend);

        Fixtures.waitFor(closed(dialog));
        assertEquals(1, Fixtures.records("note", me));
        assertEquals(950, TestServer.api().points(me));
        assertEquals("Hi there", app.messageDatabase.getMessages(peer).get(0).message);
    }

    @Test
    public void momentGiftDialogSendsThePointsChosen() throws Exception {
        final int author = Fixtures.register("Jisoo", 1, "kr");
        Fixtures.call("moment/create", "uid", String.valueOf(author), "category", "1", "title", "Sea", "desc", "At the sea");
        int momentId = ((JSONArray) Fixtures.call("moment/getList", "uid", String.valueOf(me), "sort", "-1"))
                .getJSONObject(0).getInt("id");
        final boolean[] sent = {false};
        MomentGiftDialog dialog = new MomentGiftDialog(activity, momentId, "Jisoo", new View.OnClickListener() {
            public void onClick(View v) {
                sent[0] = true;
            }
        });
        dialog.show();
        click(dialog, R.id.bt500p);
        click(dialog, R.id.btSend);

        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sent[0];
            }
        });
        assertEquals(500, TestServer.api().points(me));
        assertEquals(250, TestServer.api().cash(author));
        assertEquals(500, app.myInfo.point);
    }

    @Test
    public void profileDialogReportsAfterConfirmAndAddsAFriend() throws Exception {
        UserInfo peer = Fixtures.user(Fixtures.register("Jisoo", 1, "kr"));
        UserProfileDialog dialog = UserProfileDialog.showDialog(activity, peer);
        assertEquals("Jisoo", ((TextView) dialog.findViewById(R.id.txt_nickname)).getText().toString());

        click(dialog, R.id.ivReport);
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm, R.id.btOk);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Fixtures.records("report", me) == 1;
            }
        });

        click(dialog, R.id.btFriend);
        assertTrue(app.messageDatabase.isFriend(peer));
    }

    @Test
    public void confirmDialogsPassTheChoiceOn() {
        final int[] ok = {0};
        View.OnClickListener count = new View.OnClickListener() {
            public void onClick(View v) {
                ok[0]++;
            }
        };
        MessageDialog message = MessageDialog.create(activity, "Title", "Message", "Yes", "No", count);
        click(message, R.id.btOk);
        GiftConfirmDialog gift = GiftConfirmDialog.create(activity, "Gift", "Send?", "Yes", "No", count, null);
        click(gift, R.id.btOk);
        assertEquals(2, ok[0]);
        assertFalse(message.isShowing() || gift.isShowing());

        final boolean[] choice = new boolean[2];
        QuitAlertDialog quit = QuitAlertDialog.create(activity, new QuitAlertDialog.QuitConfirmListener() {
            public void onConfirm(boolean isVideoNotify, boolean isChangeMode) {
                choice[0] = isVideoNotify;
                choice[1] = isChangeMode;
            }
        });
        ((CheckBox) quit.findViewById(R.id.cbMode)).setChecked(true);
        click(quit, R.id.btOk);
        assertFalse(choice[0]);
        assertTrue(choice[1]);

        CheckinAlertDialog checkin = CheckinAlertDialog.show(activity);
        click(checkin, R.id.btOk);
        assertFalse(checkin.isShowing());

        final View[] picked = {null};
        PhotoSelectDialog photo = PhotoSelectDialog.show(activity, true, new View.OnClickListener() {
            public void onClick(View v) {
                picked[0] = v;
            }
        });
        click(photo, R.id.btGallary);
        assertEquals(R.id.btGallary, picked[0].getId());
        assertFalse(photo.isShowing());
    }

    @Test
    public void emailVerifyDialogChecksTheMailedCode() throws Exception {
        Fixtures.call("refund/verifyEmail", "uid", String.valueOf(me), "email", "minho@example.com");
        final String[] verified = {null};
        EmailVerifyDialog dialog = new EmailVerifyDialog(activity, "minho@example.com", new EmailVerifyDialog.OnVerifiedListener() {
            public void onVerified(String email) {
                verified[0] = email;
            }
        });
        dialog.show();
        ((EditText) dialog.findViewById(R.id.etNote)).setText(TestServer.api().emailCode());
        click(dialog, R.id.btSend);

        Fixtures.waitFor(closed(dialog));
        assertEquals("minho@example.com", verified[0]);
    }

    @Test
    public void facebookLikeSeenInThePageIsRewardedOnClose() throws Exception {
        FacebookLikeDialog dialog = FacebookLikeDialog.create(activity);
        WebView page = (WebView) dialog.findViewById(R.id.wv_content);
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "https://m.facebook.com/a/profile.php?fan&id=000000000000000");
        click(dialog, R.id.btn_close);

        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.myInfo.point == 1100;
            }
        });
        assertEquals(1100, TestServer.api().points(me));
    }

    @Test
    public void announcementsPageOnAndProfileEventAsksForTheProfile() throws Exception {
        Announcement first = new Announcement(), second = new Announcement();
        first.title = "Welcome";
        second.title = "Refunds";
        AnnounceDialog announce = new AnnounceDialog(activity, new ArrayList<>(Arrays.asList(first, second)));
        announce.show();
        click(announce, R.id.btBack);
        assertEquals("Refunds", ((TextView) announce.findViewById(R.id.tvTitle)).getText().toString());
        click(announce, R.id.btBack);
        assertFalse(announce.isShowing());

        ProfileRequests subscriber = new ProfileRequests();
        EventBus.getDefault().register(subscriber);
        ProfileEventDialog event = ProfileEventDialog.show(activity);
        click(event, R.id.btDontShowToday);
        click(event, R.id.btGotoProfile);
        EventBus.getDefault().unregister(subscriber);
        assertEquals(1, subscriber.count);
        assertFalse(event.isShowing());
        assertTrue(activity.getSharedPreferences("profile_event_dialog", 0).getLong("day_after", 0) > System.currentTimeMillis());
    }

    public static class ProfileRequests {
        int count;

        @Subscribe
        public void onEvent(AppEvents.ProfileRequestEvent event) {
            count++;
        }
    }

    @Test
    public void termsFragmentShowsThePageAndCloses() {
        TermsAgreementViewFragment terms = TermsAgreementViewFragment.newInstance("Terms", "http://127.0.0.1/terms.html");
        terms.show(activity.getFragmentManager(), "terms");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = terms.getDialog();
        assertEquals("Terms", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("http://127.0.0.1/terms.html", shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
        click(dialog, R.id.btClose);
        assertFalse(dialog.isShowing());
    }
}
