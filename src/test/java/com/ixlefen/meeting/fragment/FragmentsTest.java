/*
 * Robolectric tests that open each screen fragment in a host activity and check what it shows or
 * what its buttons change, against accounts made on the API server replacement. setUp registers
 * two accounts and logs the app in as the first, so each test starts with a fresh pair. open
 * records every host controller; tearDown destroys whatever leave has not. Waiting always drives
 * the main looper: through Fixtures.waitFor, click, or short idle loops. Some steps hold the
 * server store's lock so the app's request cannot be answered until the screen has been left.
 */
package com.ixlefen.meeting.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.activity.BookmarkActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.activity.RefundActivity;
import com.ixlefen.meeting.adapter.RecentMessageAdapter;
import com.ixlefen.meeting.data.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each fragment opens in the activity that hosts it in the app and shows its data, read from the
 * API server replacement or from the local store the test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    MyApplication app;
    /**
     * Uid of the logged-in account; the second account's nickname embeds it, so searched text is
     * unique among tests sharing one server.
     */
    int me;
    int peer;

    @Before
    public void setUp() throws Exception {
        me = Fixtures.register("Minho", 0, "kr");
        // Sex 1 makes the peer the other sex for the live list; the later icon check also expects
        // the female default picture.
        peer = Fixtures.register("Jisoo" + me, 1, "kr");
        // Login comes after both registrations, so the app's first profile read already sees the
        // server in its test state.
        app = Fixtures.login(me);
    }

    /**
     * Filled by open and emptied by leave, so tearDown never destroys a host a second time.
     */
    final List<ActivityController<?>> hosts = new ArrayList<>();

    /** The hosts are closed again, so their receivers and listeners do not outlive the test. */
    @After
    public void tearDown() {
        // Pause, then stop, then destroy: the lifecycle order an activity must pass through to
        // close.
        for (ActivityController<?> host : hosts) host.pause().stop().destroy();
    }

    /** Starts the host activity and puts the fragment over its content. */
    <A extends FragmentActivity> A open(Class<A> host, Intent intent, Fragment fragment) {
        // setup() drives the activity through create, start, resume and visible before the
        // fragment is added.
        ActivityController<A> controller = Robolectric.buildActivity(host, intent).setup();
        hosts.add(controller);
        A activity = controller.get();
        // commitNow adds the fragment synchronously, so getView() is non-null as soon as open
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs what the fragment posted while starting, such as its first request.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    <A extends FragmentActivity> A open(Class<A> host, Fragment fragment) {
        return open(host, new Intent(), fragment);
    }

    /**
     * Depth-first search: a view that is not VISIBLE hides its whole subtree. Matching uses
     * contains, so "Jisoo12" is also found inside "Jisoo123".
     */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static void waitShows(final View view, final String text) throws Exception {
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(view, text);
            }
        });
    }

    /**
     * Idling before the click settles pending layout and posts; idling after runs the handlers the
     * click queued.
     */
    static void click(View root, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        // The newest dialog must have an R.id.btOk button, or findViewById returns null and the
        // click fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), R.id.btOk);
    }

    /** The user leaves the screen: its host activity closes. */
    void leave(ActivityController<?> host) {
        // Removed before closing, so tearDown does not close this host again.
        hosts.remove(host);
        host.pause().stop().destroy();
    }

    /** Taps the row that shows text and leaves the screen before the server answers; then the answer arrives. */
    void tapAndLeave(Fragment screen, String text) throws Exception {
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.list);
        final Dialog spinner;
        synchronized (TestServer.api().store()) {
            // Every row showing the text is tapped, not only the first.
            for (int i = 0; i < list.getChildCount(); i++)
                if (shows(list.getChildAt(i), text)) list.getChildAt(i).performClick();
            // Still under the lock: the tap must already have raised a ProgressDialog before any
            // answer exists.
            spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner instanceof ProgressDialog);
            // The most recently opened host is the one holding this screen.
            leave(hosts.get(hosts.size() - 1));
        }
        // After the lock is released the answer arrives; the spinner must be dismissed although
        // its host is destroyed.
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !spinner.isShowing();
            }
        });
    }

    @Test
    public void liveUsersListTheOtherSexAndTheAreaPickerAnswers() throws Exception {
        LiveUserFragment live = LiveUserFragment.newInstance(3);
        open(MainActivity.class, live);
        // The female peer is found in the list opened by the male user.
        waitShows(live.getView(), "Jisoo" + me);

        final View[] picked = {null};
        // The listener records the view handed to it, so the test can see which view a pick
        // reports.
        LiveAreaSelectFragment area = LiveAreaSelectFragment.newInstance(new View.OnClickListener() {
            public void onClick(View v) {
                picked[0] = v;
            }
        }, -1);
        open(MainActivity.class, area);
        click(area.getView(), R.id.btDomestic);
        // Tapping the domestic button reports the ivDomestic view, not the button itself.
        assertEquals(R.id.ivDomestic, picked[0].getId());
    }

    @Test
    public void talkTabsListTheTalks() throws Exception {
        // Created through the API on the peer's behalf, so the talks list has to read it from the
        // server.
        Fixtures.call("talk/create", "uid", String.valueOf(peer), "title", "Talk of " + peer, "desc", "Anyone here?");
        TalkTabsFragment talks = new TalkTabsFragment();
        open(MainActivity.class, talks);
        waitShows(talks.getView(), "Anyone here?");
    }

    @Test
    public void momentFeedsListFriendsMomentsAndAllMoments() throws Exception {
        Fixtures.call("moment/create", "uid", String.valueOf(peer), "category", "1", "title", "Sea " + peer, "desc", "At the sea");
        UserInfo friend = Fixtures.user(peer);
        // Saved locally and made a friend, since the friends feed draws on friends in the local
        // store.
        app.messageDatabase.saveUser(friend);
        app.messageDatabase.addFriend(friend, true);
        MomentFriendsFragment friends = new MomentFriendsFragment();
        open(BookmarkActivity.class, friends);
        waitShows(friends.getView(), "Sea " + peer);
        tapAndLeave(friends, "Sea " + peer);

        MomentFragment moments = new MomentFragment();
        open(MainActivity.class, moments);
        waitShows(moments.getView(), "Sea " + peer);
        tapAndLeave(moments, "Sea " + peer);
    }

    @Test
    public void messageListsShowStoredConversationsAndReadAll() throws Exception {
        // Two separate reads, so changing other's userId does not change friend.
        UserInfo friend = Fixtures.user(peer), other = Fixtures.user(peer);
        // 120 extra friends with ids 2000000001 to 2000000120; with friend this makes 121.
        for (other.userId = 2000000001; other.userId <= 2000000120; other.userId++) {
            app.messageDatabase.saveUser(other);
            app.messageDatabase.addFriend(other, false);
        }
        app.messageDatabase.saveUser(friend);
        app.messageDatabase.addFriend(friend, false);
        app.messageDatabase.insertMessage(friend, 0, false, "See you at seven", 1);

        BookmarkFriendFragment bookmarks = BookmarkFriendFragment.newInstance();
        open(BookmarkActivity.class, bookmarks);
        waitShows(bookmarks.getView(), "See you at seven");
        // the row bound again, while its photo still loads, to the friend without a photo keeps her icon
        RecyclerView rows = (RecyclerView) bookmarks.getView().findViewById(R.id.list);
        // The holder at adapter position 0 is taken as the friend's row.
        RecentMessageAdapter.RecentMessageViewHolder row = (RecentMessageAdapter.RecentMessageViewHolder) rows.findViewHolderForAdapterPosition(0);
        File photo = new File(app.getCacheDir(), "friend.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40×40 PNG, so the photo bound next has a file to load.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Bound first with the photo and then with an empty image, so the photo's load is still
        // running when the second bind happens.
        row.message.messageInfo.userInfo.profileImage = Uri.fromFile(photo).toString();
        rows.getAdapter().onBindViewHolder(row, 0);
        row.message.messageInfo.userInfo.profileImage = "";
        rows.getAdapter().onBindViewHolder(row, 0);
        // For up to 3 s the loop idles while the icon still shows user_female; a late photo load
        // would end it early, and the assertion then catches that.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && shadowOf(row.userIcon.getDrawable()).getCreatedFromResId() == R.drawable.user_female; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.user_female, shadowOf(row.userIcon.getDrawable()).getCreatedFromResId());
        // scrolling to the end pages through all 121 friends, 50 at a time
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            rows.scrollBy(0, 1000000);
        }
        assertEquals(121, rows.getAdapter().getItemCount());

        MessageListFragment messages = new MessageListFragment();
        open(MainActivity.class, messages);
        waitShows(messages.getView(), "See you at seven");
        click(messages.getView(), R.id.btReadAll);
        confirm();
        // Reading all after confirming leaves no unread message in the local store.
        assertEquals(0, app.messageDatabase.getUnreadMessageCount());
    }

    @Test
    public void videoNotificationsListCallsAndReadAll() throws Exception {
        UserInfo caller = Fixtures.user(peer);
        // A stored video call that the notification list must show under the caller's nickname.
        app.messageDatabase.addVCall(caller, 1);

        VideoNotifyListFragment notes = new VideoNotifyListFragment();
        open(MainActivity.class, notes);
        waitShows(notes.getView(), caller.nickname);
        click(notes.getView(), R.id.btReadAll);
        confirm();
        assertEquals(0, app.messageDatabase.getUnreadVCallCount());
    }

    @Test
    public void waitingRoomListsWaitingUsers() throws Exception {
        WaitingFragment waiting = new WaitingFragment();
        open(MainActivity.class, waiting);
        // The waiting room lists the peer registered in setUp.
        waitShows(waiting.getView(), "Jisoo" + me);
    }

    @Test
    public void chargeShowsTheBalanceAndTheLikeReward() throws Exception {
        ChargeFragment charge = new ChargeFragment();
        open(MainActivity.class, charge);
        // The balance text appears first; the like-reward item only becomes enabled later, so it
        // is waited for separately.
        waitShows(charge.getView(), "1,000");
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return charge.getView().findViewById(R.id.llItemFbLike).isEnabled();
            }
        });
    }

    @Test
    public void messageMenuOffersFriendAndBlock() throws Exception {
        UserInfo user = Fixtures.user(peer);
        MessageDropdownMenuFragment menu = MessageDropdownMenuFragment.newInstance(user);
        // The host reads its user from the "user_info" extra, as the app opens it.
        open(MessageItemActivity.class, new Intent().putExtra("user_info", user), menu);
        // re-created, as on a rotation: the menu keeps its user
        hosts.get(0).recreate();
        // After recreate the old fragment reference belongs to the destroyed activity, so the menu
        // is looked up again by its container.
        shadowOf(Looper.getMainLooper()).idle();
        menu = (MessageDropdownMenuFragment) ((FragmentActivity) hosts.get(0).get()).getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shows(menu.getView(), "Add friend"));
        // The report entry exists but is not shown.
        assertFalse(menu.getView().findViewById(R.id.llReport).isShown());
        click(menu.getView(), R.id.btAddFriend);
        // The tap writes the friendship into the local database at once.
        assertTrue(app.messageDatabase.isFriend(user));
    }

    @Test
    public void refundsPayCashOut() throws Exception {
        synchronized (TestServer.api().store()) {
            // Changed under the store's lock, then the app logs in again so its profile carries
            // the new cash.
            TestServer.api().store().user(me).cash = 500000;
        }
        app = Fixtures.login(me);
        // Drops the AndroidUtilCode app and preference files an earlier test's app left in
        // statics.
        Fixtures.forgetUtilCodeApp();

        RefundBankFragment bank = RefundBankFragment.newInstance();
        open(RefundActivity.class, bank);
        View form = bank.getView();
        ((EditText) form.findViewById(R.id.etBankHolder)).setText("Kim Minho");
        ((EditText) form.findViewById(R.id.etPhoneNumber)).setText("01012345678");
        ((EditText) form.findViewById(R.id.etCitizenId)).setText("9501011234567");
        ((EditText) form.findViewById(R.id.etAddress)).setText("Seoul");
        ((EditText) form.findViewById(R.id.etAccountNumber)).setText("123-456");
        click(form, R.id.tvBank);
        // Picks the first bank offered in the dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // no amount picked yet: asked for one
        click(form, R.id.btRefund);
        assertEquals("신청캐시를 선택 해주세요", ShadowToast.getTextOfLatestToast());
        click(form, R.id.tvWithdrawCash);
        // Picks the first amount; the server balance goes from 500000 to 470000, a 30000
        // withdrawal.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(form, R.id.btRefund);
        confirm();
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestServer.api().cash(me) == 470000;
            }
        });

        // The email is verified through the API first, using the code the server kept.
        Fixtures.call("refund/verifyEmail", "uid", String.valueOf(me), "email", "minho@example.com");
        Fixtures.call("refund/verifyEmailCode", "uid", String.valueOf(me), "email", "minho@example.com", "code", TestServer.api().emailCode());
        RefundPaypalFragment paypal = RefundPaypalFragment.newInstance();
        open(RefundActivity.class, paypal);
        form = paypal.getView();
        ((EditText) form.findViewById(R.id.etEmail)).setText("minho@example.com");
        click(form, R.id.tvEmailVerify);
        // The verify button turns disabled once the app has checked the email.
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !paypal.getView().findViewById(R.id.tvEmailVerify).isEnabled();
            }
        });
        ((RadioButton) form.findViewById(R.id.btGift01)).setChecked(true);
        click(form, R.id.btRefundPaypal);
        // the screen is left before the server answers; the balance still follows the answer
        synchronized (TestServer.api().store()) {
            // Confirming and leaving happen under the lock, so the server can answer only once the
            // screen is closed.
            confirm();
            leave(hosts.get(hosts.size() - 1));
        }
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 470000 minus 100000 for the first gift choice gives 370000, in the app's copy
                // and on the server.
                return app.myInfo.cash == 370000;
            }
        });
        assertEquals(370000, TestServer.api().cash(me));
    }
}
