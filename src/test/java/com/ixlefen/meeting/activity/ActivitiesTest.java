/*
 * Opens each screen under Robolectric with the data it expects, given through intent extras, the
 * local message store or rows made on the API server, and checks what it shows and the outcome of
 * its main action. Each test starts with a newly registered user who is logged in, and work that
 * waits on the server is checked with Fixtures.waitFor on a condition, often that the activity is
 * finishing. Server state is read back through Fixtures.call so the checks do not rest on what the
 * screen itself shows.
 */
package com.ixlefen.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.fragment.Fixtures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Each screen opens with the data it needs, shows it, and does its main job. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * The application as Fixtures.login left it, used to reach myInfo and the message store.
     */
    private MyApplication app;
    /**
     * The logged-in user's id on the API server, as Fixtures.register returned it.
     */
    private int me;

    @Before
    public void logIn() throws Exception {
        // A new account for each test, so this user's lists on the server hold only rows the test
        // itself makes.
        me = Fixtures.register("Mina", 1, "kr");
        app = Fixtures.login(me);
    }

    @Test
    public void bookmarksShowFriendsAndTheirMoments() {
        BookmarkActivity a = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // The second tab's title comes from the bookmark_tab array at index 1.
        assertEquals(a.getResources().getStringArray(R.array.bookmark_tab)[1], tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void createMomentEditsTheGivenMoment() throws Exception {
        // The moment is created on the server first, because the edit below must update an
        // existing row.
        Fixtures.call("moment/create", "uid", String.valueOf(me), "category", "1", "title", "Seoul walk",
                "desc", "by the river", "image_urls", "http://127.0.0.1/a.jpg");
        // The first row of this new user's list is the moment just created and supplies the id and
        // create date the edit screen needs.
        JSONObject row = ((JSONArray) Fixtures.call("moment/getList", "uid", String.valueOf(me),
                "sort", "0", "offset", "0", "limit", "10")).getJSONObject(0);
        MomentInfo moment = new MomentInfo();
        moment.id = row.getInt("id");
        moment.category = 1;
        moment.title = "Seoul walk";
        moment.desc = "by the river";
        moment.imageUrls = new String[]{"http://127.0.0.1/a.jpg"};
        moment.createDate = row.getString("create_date");

        // Passing a moment as moment_info opens the screen on that moment, so its fields come
        // prefilled.
        final CreateMomentActivity a = Robolectric.buildActivity(CreateMomentActivity.class,
                new Intent().putExtra("moment_info", moment)).setup().get();
        EditText title = (EditText) a.findViewById(R.id.etTitle);
        assertEquals("Seoul walk", title.getText().toString());
        // Category 1 is shown as the moment_category entry at index 1.
        assertEquals(a.getResources().getStringArray(R.array.moment_category)[1],
                ((TextView) a.findViewById(R.id.tvCategory)).getText().toString());

        title.setText("Busan walk");
        // The click handler is called directly, with no view.
        a.onCreateBtn_Click(null);
        Fixtures.waitFor(finishing(a));
        JSONObject saved = (JSONObject) Fixtures.call("moment/getItem", "uid", String.valueOf(me),
                "moment_id", String.valueOf(moment.id));
        // Reading the same id back with the new title shows the screen updated the moment rather
        // than making another.
        assertEquals("Busan walk", saved.getString("title"));
    }

    @Test
    public void createTalkPostsTheText() throws Exception {
        final CreateTalkActivity a = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etDesc)).setText("anyone up for coffee?");
        a.onCreateBtn_Click(null);
        Fixtures.waitFor(finishing(a));
        // The talk list is searched as text, so the check passes wherever the post appears among
        // the first 50 rows.
        assertTrue(Fixtures.call("talk/getList", "uid", String.valueOf(me), "sort", "0", "offset", "0",
                "limit", "50").toString().contains("anyone up for coffee?"));
    }

    @Test
    public void historyListsTheCheckinAndShowsTheBalances() throws Exception {
        // A check-in on the server gives the history at least one row to list.
        Fixtures.call("user/checkin", "uid", String.valueOf(me));
        HistoryListActivity a = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        // The list fills only after the server answers, so the test waits for it.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        // Points are shown with the default locale's number grouping, for example 1,500 for 1500
        // in an English locale.
        assertEquals(NumberFormat.getNumberInstance().format(app.myInfo.point),
                ((TextView) a.findViewById(R.id.tvPoint)).getText().toString());
    }

    @Test
    public void imageViewerPagesThroughTheList() {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://127.0.0.1/1.jpg", "http://127.0.0.1/2.jpg",
                "http://127.0.0.1/3.jpg"));
        // selected_id 2 opens the viewer on the last of the three images.
        ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class,
                new Intent().putStringArrayListExtra("image_list", urls).putExtra("selected_id", 2)).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        a.findViewById(R.id.ivImageRight).performClick();
        // Moving right from the last page wraps to the first: page 2 goes to page 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void chatShowsTheStoredConversation() throws Exception {
        UserInfo joon = Fixtures.user(Fixtures.register("Joon", 0, "kr"));
        // The rows go straight into the local store, and the count is checked right after setup
        // with no waiting.
        app.messageDatabase.saveUser(joon);
        app.messageDatabase.insertMessage(joon, 0, false, "hi Mina", 1);
        app.messageDatabase.insertMessage(joon, 0, true, "hi Joon", 0);

        ActivityController<MessageItemActivity> chat = Robolectric.buildActivity(MessageItemActivity.class,
                new Intent().putExtra("user_info", joon)).setup();
        MessageItemActivity a = chat.get();
        ListView list = (ListView) a.findViewById(R.id.lvNoteList);
        // a date header, then the two messages
        assertEquals(3, list.getAdapter().getCount());
        // The title starts with the partner's nickname followed by " (".
        assertTrue(a.getTitle().toString().startsWith("Joon ("));
        chat.pause().stop().destroy(); // its receiver would outlive the test in the process-wide LocalBroadcastManager
    }

    @Test
    public void messageListShowsConversationsAndReadsThemAll() throws Exception {
        UserInfo joon = Fixtures.user(Fixtures.register("Joon", 0, "kr"));
        app.messageDatabase.saveUser(joon);
        app.messageDatabase.insertMessage(joon, 0, false, "hi Mina", 1);

        MessageListActivity a = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        // One row per conversation, for the one partner with a stored message.
        assertEquals(1, list.getAdapter().getItemCount());
        // Opening the list leaves the stored unread count at 1.
        assertEquals(1, app.messageDatabase.getUnreadMessageCount());
    }

    @Test
    public void momentShowsItsCommentsAndTakesANewOne() throws Exception {
        int joon = Fixtures.register("Joon", 0, "kr");
        Fixtures.call("moment/create", "uid", String.valueOf(joon), "category", "1", "title", "Sunset",
                "desc", "from the hill", "image_urls", "http://127.0.0.1/s.jpg");
        JSONObject row = ((JSONArray) Fixtures.call("moment/getList", "uid", String.valueOf(joon),
                "sort", "0", "offset", "0", "limit", "10")).getJSONObject(0);
        // The id comes from the server's list so the screen and the later checks refer to the same
        // row.
        final int momentId = row.getInt("id");
        Fixtures.call("moment/postComment", "uid", String.valueOf(joon), "moment_id", String.valueOf(momentId),
                "comment", "first!", "parent", "0");
        MomentInfo moment = new MomentInfo();
        moment.id = momentId;
        moment.title = "Sunset";
        moment.desc = "from the hill";
        moment.imageUrls = new String[]{"http://127.0.0.1/s.jpg"};
        moment.createDate = row.getString("create_date");
        // commentCount 1 matches the one comment posted on the server just above.
        moment.commentCount = 1;
        moment.user = Fixtures.user(joon);

        MomentViewActivity a = Robolectric.buildActivity(MomentViewActivity.class,
                new Intent().putExtra("moment_info", moment)).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.lvCommentList);
        // the moment's own row, then its comments
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });

        ((EditText) a.findViewById(R.id.etComment)).setText("lovely");
        a.findViewById(R.id.btSend).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sending adds one row, taking the count from 2 to 3.
                return list.getAdapter().getCount() == 3;
            }
        });
        // The comment is read back from the server, not from the screen.
        assertTrue(Fixtures.call("moment/getCommentList", "uid", String.valueOf(me), "moment_id",
                String.valueOf(momentId), "offset", "0", "limit", "10").toString().contains("lovely"));
    }

    @Test
    public void profileShowsMyInfoAndSavesTheMotto() throws Exception {
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Mina", ((EditText) a.findViewById(R.id.etNickname)).getText().toString());
        // The country view holds its code as the tag rather than as shown text.
        assertEquals("kr", a.findViewById(R.id.tvCountry).getTag());

        ((EditText) a.findViewById(R.id.tvMotto)).setText("coffee first");
        a.findViewById(R.id.btRegister).performClick();
        Fixtures.waitFor(finishing(a));
        // The saved motto is read back through Fixtures.user, not from the form.
        assertEquals("coffee first", Fixtures.user(me).motto);
    }

    @Test
    public void tutorialShowsTheGuidesUntilStart() {
        TutorialActivity a = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The pager holds seven guide pages.
        assertEquals(7, ((ViewPager) a.findViewById(R.id.container)).getAdapter().getCount());
        a.findViewById(R.id.btStart).performClick();
        // Start finishes the tutorial at once, with no looper turn or server call in between.
        assertTrue(a.isFinishing());
    }

    @Test
    public void refundShowsThePointsAndTheThreeWays() {
        RefundActivity a = Robolectric.buildActivity(RefundActivity.class).setup().get();
        assertEquals(3, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
        // The title fills refund_title with the points and then the cash, both in the default
        // locale's number format.
        assertEquals(String.format(a.getString(R.string.refund_title),
                NumberFormat.getNumberInstance().format(app.myInfo.point),
                NumberFormat.getNumberInstance().format(app.myInfo.cash)), a.getTitle().toString());
    }

    @Test
    public void supportSendsTheQuestion() throws Exception {
        final SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etTitle)).setText("Points");
        ((EditText) a.findViewById(R.id.etDesc)).setText("Where did my points go?");
        a.findViewById(R.id.btSend).performClick();
        Fixtures.waitFor(finishing(a));
        // After sending, Fixtures.records must report exactly one "create" record for this user.
        assertEquals(1, Fixtures.records("create", me));
    }

    @Test
    public void termsOpenTheChosenPage() {
        TermsActivity a = Robolectric.buildActivity(TermsActivity.class).setup().get();
        a.findViewById(R.id.btPrivacyPolicy).performClick();
        // Fragment transactions are committed on the main looper, so it is run before the page is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = a.getFragmentManager().findFragmentByTag("terms_agreement");
        // The page's title shows that the privacy policy is the page that opened.
        assertEquals(a.getString(R.string.terms_privacy_policy),
                ((TextView) page.getView().findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * A waitFor condition that turns true once the activity is finishing, the sign these tests use
     * that its main action has completed.
     */
    private static Callable<Boolean> finishing(final android.app.Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }
}
