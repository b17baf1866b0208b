/*
 * Robolectric tests of the live-user screens, the waiting room, the profile card, bookmarks,
 * video-call notifications and the chat options menu, run against the in-process stub API server
 * from TestServer.api(). Each test starts from a freshly registered and logged-in user made in
 * logIn, then drives real activities and fragments by clicking views. It idles the main looper
 * after each action and polls with Fixtures.waitFor until the lists or dialogs show the server's
 * replies. Server state is read and changed through its Store inside synchronized blocks because
 * the stub serves requests on other threads. The helpers at the end find shown dialogs, read
 * private fields by reflection and put users straight into the Store.
 */
package com.ixlefen.meeting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.activity.BookmarkActivity;
import com.ixlefen.meeting.activity.ImageViewActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.activity.VideoCallSendActiviy;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.NoteDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.ChargeFragment;
import com.ixlefen.meeting.fragment.Fixtures;
import com.ixlefen.meeting.fragment.LiveAreaSelectFragment;
import com.ixlefen.meeting.fragment.LiveUserFragment;
import com.ixlefen.meeting.fragment.VideoNotifyListFragment;
import com.ixlefen.meeting.fragment.WaitingFragment;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.stub.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The live users tab, the waiting room, the profile card, bookmarks and the video-call notifications,
 * driven through the app's screens against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveUserJobsTest {
    /**
     * The application as Fixtures.login left it for this user; the tests check its messageDatabase
     * and myInfo against the server.
     */
    MyApplication app;
    /**
     * Server uid of the user this test logs in as, used to look up its points and records.
     */
    int me;
    /** A country code of this test's own, so the domestic and country filters see only its users. */
    String country;

    @Before
    public void logIn() throws Exception {
        // The current user count picks a two-letter suffix in base 26. For example, n = 30 gives
        // 30/26 % 26 = 1 ('b') and 30 % 26 = 4 ('e'), so the code is "qbe". The codes repeat after
        // 676 values of n.
        int n = TestServer.api().store().users.size();
        country = "q" + (char) ('a' + n / 26 % 26) + (char) ('a' + n % 26);
        // Sex 0 is the man the later comments refer to, so the live and waiting lists default to
        // women.
        me = Fixtures.register("Taeyang", 0, country);
        app = Fixtures.login(me);
    }

    /** Live tab: sex filter, Ranking/Latest, World/Domestic, refresh, paging, a tap opens the card. */
    @Test
    public void liveTabFiltersPagesAndOpensTheCard() throws Exception {
        // Fifty-two women in all (Nari0 to Nari51) fill one page of 50 and a second page of 2. The
        // first one made is later pushed to the top of the ranking.
        final int first = person("Nari0", 1, country);
        for (int n = 1; n < 52; n++) person("Nari" + n, 1, country);
        // One man in the same country is the only row the men-only filter should leave.
        person("Minsu", 0, country);
        // A woman in another country, so only the World area can list her.
        Fixtures.register("Emma", 1, "us");
        // The lock is the same one the stub server's handlers use, so this write does not race a
        // request in flight.
        synchronized (TestServer.api().store()) {
            TestServer.api().store().user(first).earned = 100000; // the top of the ranking
        }
        // The finally block removes every user of this country, including the logged-in one,
        // whatever the assertions do.
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            LiveUserFragment live = (LiveUserFragment) main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
            final RecyclerView list = (RecyclerView) live.getView().findViewById(R.id.list);

            // Domestic: this country's women (I am a man), 50 a page, the first by ranking
            pickArea(main, live, R.id.btDomestic);
            waitFor(list, 50, first);
            assertEquals(main.getString(R.string.live_area_domestic),
                    ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString());
            // scrolling to the end loads the next page after them
            frame();
            // frame() first lets the list lay out its rows. A scroll far past the end then reaches
            // the last row, which is what loads the second page.
            list.scrollBy(0, 100000);
            // 50 + 2 = 52 rows, and the ranking leader still heads them.
            waitFor(list, 52, first);
            // refresh starts again from the first page
            refresh((SwipeRefreshLayout) live.getView().findViewById(R.id.swipe_refresh_layout));
            waitFor(list, 50, first);

            // Latest puts the newest first
            ((TabLayout) live.getView().findViewById(R.id.tabs)).getTabAt(1).select();
            // Switching to Latest reloads asynchronously. The wait only ends once the ranking
            // leader is no longer first, so the asserts below see the new order.
            Fixtures.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return user(list, 0).userId != first;
                }
            });
            assertEquals(50, list.getAdapter().getItemCount());
            // Nari51 was stored last, so it leads the newest-first order.
            assertEquals("Nari51", user(list, 0).nickname);

            // men only
            ((Spinner) live.getView().findViewById(R.id.sp_sex)).setSelection(1);
            // -1 skips the leader check; one row is expected and its name is checked on the next
            // line.
            waitFor(list, 1, -1);
            assertEquals("Minsu", user(list, 0).nickname);

            // World: women of other countries too
            ((Spinner) live.getView().findViewById(R.id.sp_sex)).setSelection(2);
            pickArea(main, live, R.id.btWorld);
            // This passes once the leading row is a woman from outside this test's country, such
            // as Emma. That proves other countries are now included.
            Fixtures.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return user(list, 0).sex == 1 && !user(list, 0).country.equals(country);
                }
            });

            // Scrolling to the top and letting a frame pass ensures the view holder for position 0
            // exists before it is clicked.
            list.scrollToPosition(0);
            frame();
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            UserProfileDialog card = shown(UserProfileDialog.class);
            // The card must hold the same UserInfo the adapter holds at row 0, read from its
            // private field.
            assertEquals(user(list, 0), userOf(card));
        } finally {
            // other tests of this run share the server: they do not get these users
            synchronized (TestServer.api().store()) {
                // The iterator's remove is used so the list can be changed while it is walked. The
                // store lock keeps server threads out meanwhile.
                for (java.util.Iterator<Store.User> i = TestServer.api().store().users.iterator(); i.hasNext(); )
                    if (i.next().countryCode.equals(country)) i.remove();
            }
        }
    }

    /** Waiting room: the tabs by sex, the country spinner, the count, close returns to the live tab. */
    @Test
    public void waitingRoomFiltersByTabAndCountryAndCloses() throws Exception {
        // Two Brazilian users of each sex plus a Korean woman, so the country filter has something
        // to exclude.
        Fixtures.register("Hana", 1, "br");
        Fixtures.register("Yui", 1, "kr");
        Fixtures.register("Kenji", 0, "br");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveUserFragment live = (LiveUserFragment) main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        live.getView().findViewById(R.id.btWaitingRoom).performClick();
        idle();
        WaitingFragment waiting = (WaitingFragment) main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        ViewPager pager = (ViewPager) waiting.getView().findViewById(R.id.container);
        // The pager's third page (index 2) is the women's tab, and a male user is expected to land
        // on it.
        assertEquals("a man starts on the women's tab", 2, pager.getCurrentItem());

        // Brazil (the spinner's first entry is worldwide)
        ((Spinner) waiting.getView().findViewById(R.id.spCountry)).setSelection(19);
        // The page view is taken from the adapter's current fragment, not by child index, since
        // the pager also keeps neighbouring pages.
        final View women = shownPage(waiting);
        final RecyclerView list = (RecyclerView) women.findViewById(R.id.list);
        waitFor(list, 1, -1);
        assertEquals("Hana", user(list, 0).nickname);
        String count = ((TextView) women.findViewById(R.id.tvCount)).getText().toString();
        // The count text must be a three-digit number from 300 to 499 followed by " waiting". Any
        // other form fails with the text shown.
        assertTrue(count, count.matches("[34][0-9][0-9] waiting"));

        // the men's tab, same country
        ((TabLayout) waiting.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        RecyclerView men = (RecyclerView) shownPage(waiting).findViewById(R.id.list);
        waitFor(men, 1, -1);
        assertEquals("Kenji", user(men, 0).nickname);

        waiting.getView().findViewById(R.id.btClose).performClick();
        idle();
        // Closing pops the room off the back stack, leaving an empty stack and the live fragment
        // in the container.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof LiveUserFragment);

        // opened again, the room shows its pages anew, the women's tab worldwide
        live.getView().findViewById(R.id.btWaitingRoom).performClick();
        idle();
        waiting = (WaitingFragment) main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        final View again = shownPage(waiting);
        assertTrue(again.isShown());
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) again.findViewById(R.id.list)).getAdapter().getItemCount() > 0;
            }
        });
    }

    /** Profile card: full-screen avatar, flag name, friend on and off, report, busy and repeated call taps, note. */
    @Test
    public void profileCardDoesItsActions() throws Exception {
        int jisooId = Fixtures.register("Jisoo", 1, "kr");
        // The profile image URL set here is the one the image viewer intent must carry at its
        // first list entry.
        Fixtures.call("user/updateProfileImage", "uid", String.valueOf(jisooId), "profile_image", "http://127.0.0.1:1/j.jpg");
        // A busy line makes the card disable its video call button, which is checked further down.
        Fixtures.call("user/setLineBusy", "uid", String.valueOf(jisooId), "busy", "1");
        UserInfo jisoo = Fixtures.user(jisooId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        UserProfileDialog card = UserProfileDialog.showDialog(main, jisoo);
        click(card, R.id.iv_profile_image);
        // The avatar tap starts ImageViewActivity. getNextStartedActivity returns that intent and
        // consumes it.
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/j.jpg", viewer.getStringArrayListExtra("image_list").get(0));
        click(card, R.id.ivFlag);
        assertEquals("South Korea", ShadowToast.getTextOfLatestToast());

        // The first tap adds her as a friend and the button shows dialog_profile_01; the second
        // tap removes her.
        click(card, R.id.btFriend);
        assertTrue(app.messageDatabase.isFriend(jisoo));
        assertEquals(main.getString(R.string.dialog_profile_01), ((Button) card.findViewById(R.id.btFriend)).getText().toString());
        click(card, R.id.btFriend);
        assertFalse(app.messageDatabase.isFriend(jisoo));

        // The report asks for confirmation first. The server records it asynchronously, so the
        // test waits until exactly one report by this user exists.
        click(card, R.id.ivReport);
        click(shown(MessageDialog.class), R.id.btOk);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Fixtures.records("report", me) == 1;
            }
        });

        // busy: no call
        assertFalse(card.findViewById(R.id.btn_video_call).isEnabled());
        assertEquals(main.getString(R.string.common_user_busy), ((Button) card.findViewById(R.id.btn_video_call)).getText().toString());
        card.dismiss();

        // free: a call, except within 3 s of the last one
        UserInfo mina = Fixtures.user(Fixtures.register("Mina", 1, "kr"));
        card = UserProfileDialog.showDialog(main, mina);
        // lastCallTime set to now means the next tap falls within 3 s of a call, so nothing starts
        // and the card stays.
        MyApplication.lastCallTime = System.currentTimeMillis();
        click(card, R.id.btn_video_call);
        assertTrue(card.isShowing());
        // With lastCallTime at 0 the elapsed time is large, so the tap closes the card and starts
        // VideoCallSendActiviy with her as user_info.
        MyApplication.lastCallTime = 0;
        click(card, R.id.btn_video_call);
        assertFalse(card.isShowing());
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoCallSendActiviy.class.getName(), call.getComponent().getClassName());
        assertEquals(mina, call.getSerializableExtra("user_info"));

        // a note: the price and my points shown, sent and paid; short of points, the charge tab
        card = UserProfileDialog.showDialog(main, mina);
        click(card, R.id.btNote);
        final NoteDialog note = shown(NoteDialog.class);
        // The logged-in user starts with 1,000 points and a note costs 50, so a send should leave
        // 950 on the server and in myInfo.
        assertEquals("A note costs 50 points. My points: 1,000", ((TextView) note.findViewById(R.id.tvPoint)).getText().toString());
        ((EditText) note.findViewById(R.id.etNote)).setText("Coffee?");
        click(note, R.id.btSend);
        Fixtures.waitFor(closed(note));
        assertEquals(950, TestServer.api().points(me));
        assertEquals(950, app.myInfo.point);

        // With the server's balance set to 0, the next send must be refused and answered with a
        // charge prompt.
        synchronized (TestServer.api().store()) {
            TestServer.api().store().user(me).point = 0;
        }
        // The dialog is built directly rather than through the card, so it opens on the same user
        // without another card.
        final NoteDialog again = new NoteDialog(main, mina);
        again.show();
        ((EditText) again.findViewById(R.id.etNote)).setText("Tea?");
        click(again, R.id.btSend);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(MessageDialog.class) != null;
            }
        });
        assertEquals("You need 50 points. Charge now?", ((TextView) shown(MessageDialog.class).findViewById(R.id.tvMsg)).getText().toString());
        click(shown(MessageDialog.class), R.id.btOk);
        // Advancing the looper clock by 600 ms runs the delayed steps after the confirmation: the
        // note dialog closes and the charge tab is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(again.isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ChargeFragment);
        // Only the paid note is on record; the refused one added none.
        assertEquals(1, Fixtures.records("note", me));
    }

    /** Bookmarks: the friends with note and call buttons; the friends' moments. */
    @Test
    public void bookmarksListFriendsAndTheirMoments() throws Exception {
        int soraId = Fixtures.register("Sora", 1, "kr");
        UserInfo sora = Fixtures.user(soraId);
        // Both users are saved and made friends, Sora with false and Dahye with true. The friends
        // page below shows one row, Sora's.
        app.messageDatabase.saveUser(sora);
        app.messageDatabase.addFriend(sora, false);
        int writer = Fixtures.register("Dahye", 1, "kr");
        app.messageDatabase.saveUser(Fixtures.user(writer));
        app.messageDatabase.addFriend(Fixtures.user(writer), true);
        // Each friend writes a moment. The moments page should list one, so only Dahye's counts.
        Fixtures.call("moment/create", "uid", String.valueOf(writer), "category", "1", "title", "Han river", "desc", "picnic");
        Fixtures.call("moment/create", "uid", String.valueOf(soraId), "category", "1", "title", "Not a moment friend", "desc", "x");

        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        idle();
        // The bookmark pager's fragments are found by the tag FragmentPagerAdapter gives them, via
        // page().
        RecyclerView friends = (RecyclerView) page(bookmarks.getSupportFragmentManager(), 0).findViewById(R.id.list);
        assertEquals(1, friends.getAdapter().getItemCount());
        View row = friends.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) row.findViewById(R.id.tvNickname)).getText().toString().startsWith("Sora"));
        // The row's note button opens a NoteDialog. Its video button opens the profile card on
        // that friend, not a call.
        row.findViewById(R.id.tvNote).performClick();
        idle();
        assertNotNull(shown(NoteDialog.class));
        shown(NoteDialog.class).dismiss();
        row.findViewById(R.id.tvVideo).performClick();
        idle();
        assertEquals(sora, userOf(shown(UserProfileDialog.class)));
        shown(UserProfileDialog.class).dismiss();

        ((TabLayout) bookmarks.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        final RecyclerView moments = (RecyclerView) page(bookmarks.getSupportFragmentManager(), 1).findViewById(R.id.list);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return moments.getAdapter().getItemCount() > 0;
            }
        });
        assertEquals(1, moments.getAdapter().getItemCount());
    }

    /** Notifications: missed calls with NEW and online/busy, tap reads and opens the card, read all, delete all; the bell follows. */
    @Test
    public void videoNotificationsReadAndDelete() throws Exception {
        final UserInfo hyeri = Fixtures.user(Fixtures.register("Hyeri", 1, "kr"));
        UserInfo bora = Fixtures.user(Fixtures.register("Bora", 1, "kr"));
        Fixtures.call("user/setLineBusy", "uid", String.valueOf(bora.userId), "busy", "1");
        // Two missed calls, Bora's added second. Both unread, so the bell starts on.
        app.messageDatabase.addVCall(hyeri, 1);
        app.messageDatabase.addVCall(bora, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveUserFragment live = (LiveUserFragment) main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        ImageView bell = (ImageView) live.getView().findViewById(R.id.btNotifications);
        assertEquals(R.drawable.ic_bell_on, shadowOf(bell.getDrawable()).getCreatedFromResId());

        bell.performClick();
        idle();
        VideoNotifyListFragment notify = (VideoNotifyListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        final RecyclerView list = (RecyclerView) notify.getView().findViewById(R.id.rvVideoNotify);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        idle();
        // Bora, added last, is expected at position 0 and Hyeri at position 1.
        View boraRow = list.findViewHolderForAdapterPosition(0).itemView, hyeriRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, boraRow.findViewById(R.id.ivBusy).getVisibility());
        assertEquals(View.VISIBLE, hyeriRow.findViewById(R.id.ivOnline).getVisibility());
        assertEquals(View.INVISIBLE, hyeriRow.findViewById(R.id.ivBusy).getVisibility());
        assertEquals(View.VISIBLE, hyeriRow.findViewById(R.id.tvNewBadge).getVisibility());

        // Tapping Hyeri's row opens her card and marks only her call read. One unread call is
        // left, so the bell stays on.
        hyeriRow.performClick();
        idle();
        assertEquals(hyeri, userOf(shown(UserProfileDialog.class)));
        shown(UserProfileDialog.class).dismiss();
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvNewBadge).getVisibility());
        assertEquals(1, app.messageDatabase.getUnreadVCallCount());
        assertEquals(R.drawable.ic_bell_on, shadowOf(bell.getDrawable()).getCreatedFromResId());

        // a refresh whose status request fails lists the calls still
        String api = Net.apiUrl;
        // The API URL is pointed at a path the server does not serve, so the status request of the
        // refresh fails. The finally block restores the URL so later steps and tests reach the
        // real API.
        Net.apiUrl = api.replace("/api/", "/missing/");
        try {
            refresh((SwipeRefreshLayout) notify.getView().findViewById(R.id.swipe_refresh_layout));
            Fixtures.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getItemCount() == 2;
                }
            });
        } finally {
            Net.apiUrl = api;
        }
        idle();

        // Read all asks for confirmation. After it, no call is unread, the NEW badge is gone and
        // the bell switches off.
        notify.getView().findViewById(R.id.btReadAll).performClick();
        click(shown(MessageDialog.class), R.id.btOk);
        assertEquals(0, app.messageDatabase.getUnreadVCallCount());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvNewBadge).getVisibility());
        assertEquals(R.drawable.ic_bell_off, shadowOf(bell.getDrawable()).getCreatedFromResId());

        // Delete all, once confirmed, empties both the list and the database's recent calls.
        notify.getView().findViewById(R.id.btDeleteAll).performClick();
        click(shown(MessageDialog.class), R.id.btOk);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(app.messageDatabase.getRecentVCalls().isEmpty());
    }

    /** Chat options menu: each label offers the opposite of the state, and a second tap undoes the first. */
    @Test
    public void chatMenuTogglesFriendAndBlock() throws Exception {
        UserInfo yuna = Fixtures.user(Fixtures.register("Yuna", 1, "kr"));
        app.messageDatabase.saveUser(yuna);
        MessageItemActivity chat = Robolectric.buildActivity(MessageItemActivity.class, new Intent().putExtra("user_info", yuna)).setup().get();
        // Each row holds the menu button id, its label id, the label expected before the first tap
        // and the label expected before the second tap.
        int[][] steps = {{R.id.btAddFriend, R.id.tvAddFriend, R.string.action_add_friend, R.string.action_cancel_friend},
                {R.id.btUserBlock, R.id.tvUserBlock, R.string.action_add_block, R.string.action_cancel_block}};
        for (int[] step : steps) {
            // Every action is tapped twice, so the state ends where it began. The asserts after
            // the loops check this: neither friend nor blocked.
            for (int label : new int[]{step[2], step[3]}) {
                assertTrue(shadowOf(chat).clickMenuItem(R.id.action_dropdown_menu));
                idle();
                // The dropdown menu is a fragment tagged "dropdown_menu". After each tap it must
                // be gone from the manager.
                View menu = chat.getSupportFragmentManager().findFragmentByTag("dropdown_menu").getView();
                assertEquals(chat.getString(label), ((TextView) menu.findViewById(step[1])).getText().toString());
                menu.findViewById(step[0]).performClick();
                idle();
                assertNull(chat.getSupportFragmentManager().findFragmentByTag("dropdown_menu"));
            }
        }
        assertFalse(app.messageDatabase.isFriend(yuna));
        assertFalse(app.messageDatabase.isBlocked(yuna));
    }

    // ------------------------------------------------------------------ helpers

    static void idle() {
        // Runs every task queued on the main looper whose time has come, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of a dialog after laying it out (ButterKnife's debounce posts to the view). */
    static void click(Dialog dialog, int id) {
        // Idling first lets the dialog lay out and run posted work. Idling after runs what the
        // click posted, since the debounce posts to the view.
        idle();
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The newest dialog of the kind that is showing, or null. */
    static <T extends Dialog> T shown(Class<T> kind) {
        // Every shown dialog is scanned and the last match is kept, so the newest wins. Null means
        // none of that kind is showing.
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (kind.isInstance(d) && d.isShowing()) found = kind.cast(d);
        return found;
    }

    /**
     * A condition for Fixtures.waitFor that holds once the dialog is dismissed.
     */
    static Callable<Boolean> closed(final Dialog dialog) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    /**
     * The card's user is private, so it is read by reflection from the field named userInfo.
     */
    static UserInfo userOf(UserProfileDialog card) throws Exception {
        Field f = UserProfileDialog.class.getDeclaredField("userInfo");
        f.setAccessible(true);
        return (UserInfo) f.get(card);
    }

    /** The user the list's adapter holds at a position. */
    static UserInfo user(RecyclerView list, int position) throws Exception {
        // This assumes the list's adapter is a UserListAdapter; it reads the private users list. A
        // position past its size throws.
        Field f = com.ixlefen.meeting.adapter.UserListAdapter.class.getDeclaredField("users");
        f.setAccessible(true);
        return (UserInfo) ((java.util.List<?>) f.get(list.getAdapter())).get(position);
    }

    /** A user made in the server's store (faster than 50 sign-ups over HTTP). */
    static int person(String nickname, int sex, String country) {
        Store store = TestServer.api().store();
        synchronized (store) {
            Store.User u = new Store.User();
            // The uid is taken and advanced under the store lock, so a concurrent sign-up on the
            // server cannot get the same one.
            u.uid = store.nextUid++;
            u.nickname = nickname;
            u.sex = sex;
            u.birth = 1995;
            u.countryCode = country;
            u.online = true;
            store.users.add(u);
            return u.uid;
        }
    }

    /** Lets a frame lay the views out. */
    static void frame() {
        // Advances the looper clock by 20 ms and runs what falls due, enough for posted layout and
        // frame callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits until the list holds count users and (unless firstUid is -1) that user leads it. */
    static void waitFor(final RecyclerView list, final int count, final int firstUid) throws Exception {
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A firstUid below zero means only the count matters. Otherwise the row at
                // position 0 must also carry that uid.
                return list.getAdapter().getItemCount() == count && (firstUid < 0 || user(list, 0).userId == firstUid);
            }
        });
    }

    /** Opens the area overlay from the action bar and picks world or domestic. */
    static void pickArea(MainActivity main, LiveUserFragment live, int button) {
        // The area button opens LiveAreaSelectFragment in the main container. Picking an area must
        // leave the back stack empty again.
        live.getView().findViewById(R.id.flLiveArea).performClick();
        idle();
        Fragment overlay = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        assertTrue(overlay instanceof LiveAreaSelectFragment);
        overlay.getView().findViewById(button).performClick();
        idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Pull to refresh, as the gesture ends: the layout calls its listener. */
    static void refresh(SwipeRefreshLayout layout) throws Exception {
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly. This runs the refresh without a touch gesture or the spinner animation.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** The view of the waiting room's current page. */
    static View shownPage(WaitingFragment waiting) {
        ViewPager pager = (ViewPager) waiting.getView().findViewById(R.id.container);
        // The waiting room's own adapter tracks its current fragment; that fragment's view is the
        // page shown.
        return ((WaitingFragment.WaitingPagerAdapter) pager.getAdapter()).getCurrentFragment().getView();
    }

    static View page(android.support.v4.app.FragmentManager fm, int position) {
        // FragmentPagerAdapter tags its fragments as "android:switcher:" + pager id + ":" +
        // position. A page not yet created gives null here and fails on getView.
        return fm.findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }
}
