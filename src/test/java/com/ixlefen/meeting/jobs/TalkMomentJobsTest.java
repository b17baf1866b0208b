/*
 * Exercises the talk and moment features end to end under Robolectric. Each test seeds users,
 * talks and moments, either through Fixtures calls or straight into the test server's Store, then
 * drives the real activities, fragments and dialogs with clicks, touches and handed-back activity
 * results. It then checks both what the screen shows and what the server holds. Replies arrive
 * asynchronously, so every check that depends on them goes through waitFor, which steps the main
 * looper until a Callable condition holds. Before each test a fresh user is registered and logged
 * in, and that user's id and application object are shared by the tests and helpers.
 */
package com.ixlefen.meeting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.activity.CreateMomentActivity;
import com.ixlefen.meeting.activity.CreateTalkActivity;
import com.ixlefen.meeting.activity.ImageViewActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MomentViewActivity;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.MomentGiftDialog;
import com.ixlefen.meeting.dialog.PhotoSelectDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.Fixtures;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.stub.Store;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The talk and moment jobs, driven through the app's screens against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TalkMomentJobsTest {
    /** Ids of the talks and moments put straight into the server's store, far above its own. */
    private static int fixtureId = 1000000;
    /**
     * The application object returned by the login; the tests use its net client, its local
     * message database and its cached myInfo.
     */
    private MyApplication app;
    /**
     * Id of the user logged in before each test; it is passed as uid in every server call made on
     * that user's behalf.
     */
    private int me;

    /**
     * Runs before each test, so every test starts as a newly registered, logged-in user with
     * nothing of its own yet.
     */
    @Before
    public void logIn() throws Exception {
        // The third argument is the country that the moment test's Domestic area filter compares;
        // the second user there shares it and the third user does not.
        me = Fixtures.register("Mina", 1, "kr");
        // The screens built afterwards act as this user.
        app = Fixtures.login(me);
    }

    /** Job 1: the five talk tabs list talks; pull to refresh; paging; the image and the author's card. */
    @Test
    public void talkTabListsRefreshesPagesAndOpensImageAndProfileCard() throws Exception {
        // The one author of all the seeded talks, so the profile card opened later must show this
        // name.
        int ana = Fixtures.register("Ana", 0, "kr");
        // Built from the API base URL system property, the same prefix the upload check in the
        // create test expects.
        String photo = System.getProperty("everytalk.api") + "upload/1/ana.jpg";
        // 55 talks, so the first page of 50 is full and a second page exists; only the last one,
        // number 54, has the photo, and it is the newest.
        for (int i = 0; i < 55; i++)
            talk(ana, "ana talk " + i, i == 54 ? photo : "");

        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches the bottom navigation to the talk tabs; the idle that follows lets the fragment
        // transaction commit.
        main.findViewById(R.id.navigation_ixlefen).performClick();
        idle();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Five tabs, checked here because talkList below reads pages by their tab position.
        assertEquals(5, tabs.getTabCount());

        // All: the notices, then the newest talks, a page of 50; scrolling to the end loads the rest
        final RecyclerView all = talkList(main, 0);
        // Exactly 50 items, meaning the first page is loaded and nothing has been appended yet.
        waitFor(count(all, 50));
        assertEquals("Notice", tabs.getTabAt(1).getText().toString());
        // Scrolling far past the end reaches the last row, which makes the list ask for the next
        // page.
        all.scrollBy(0, 1000000);
        // More than 50 shows that the second page was appended after the first.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return all.getAdapter().getItemCount() > 50;
            }
        });

        // Notice: only the notices; Latest, Popular, Nearby: the talks
        tabs.getTabAt(1).select();
        // The Notice tab holds exactly two items, all of them notices and none of the 55 talks.
        waitFor(count(talkList(main, 1), 2));
        // Tabs 2 to 4 each get at least a full page of 50, since 55 talks exist.
        for (int tab = 2; tab < 5; tab++) {
            tabs.getTabAt(tab).select();
            final RecyclerView list = talkList(main, tab);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter().getItemCount() >= 50;
                }
            });
        }
        tabs.getTabAt(2).select();
        final RecyclerView latest = talkList(main, 2);
        // The last seeded talk sits on top of Latest; its row title shows the desc, because the
        // seeded title is empty.
        waitFor(text(latest, 0, "ana talk 54"));

        // pull to refresh brings a new talk to the top
        Fixtures.call("talk/create", "uid", String.valueOf(ana), "title", "", "desc", "fresh one", "image_urls", "");
        // The list's parent is the SwipeRefreshLayout that pullDown casts to.
        pullDown((View) latest.getParent());
        waitFor(text(latest, 0, "fresh one"));

        // the talk's image opens the viewer; the author's action button opens the profile card
        View row = latest.findViewHolderForAdapterPosition(1).itemView;
        // Row 1 now holds talk 54, the only one with the photo, because the fresh talk took row 0.
        row.findViewById(R.id.ivIcon).performClick();
        // Any other activities started earlier are passed over.
        Intent viewer = started(main, ImageViewActivity.class);
        assertEquals(photo, viewer.getStringArrayListExtra("image_list").get(0));
        // On another user's talk, this button opens the author's profile card.
        row.findViewById(R.id.tvVideo).performClick();
        // The card is read from its own views, so the name shown must come from the server's user
        // data.
        UserProfileDialog card = shown(UserProfileDialog.class);
        assertEquals("Ana", ((TextView) card.findViewById(R.id.txt_nickname)).getText().toString());
    }


    /** Job 2: an empty text is refused; a text with one photo (gallery, crop, upload) is posted. */
    @Test
    public void createTalkRefusesEmptyTextAndPostsTextWithAPhoto() throws Exception {
        // The submit button is found by its text, so the check depends on the string resource.
        final CreateTalkActivity a = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
        View submit = button(a, a.getString(R.string.create_submit));
        // With no text entered, the screen must only show a toast and stay open.
        submit.performClick();
        assertEquals(a.getString(R.string.talk_empty_desc), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());

        ((EditText) a.findViewById(R.id.etDesc)).setText("sunny day at the park");
        // Starts the gallery pick that pickAndCrop answers.
        a.findViewById(R.id.btFromGallery).performClick();
        // The 400 by 300 picture goes through the cropper; the returned Uri is where the crop was
        // written.
        Uri cropped = pickAndCrop(a, picture(400, 300));
        assertNotNull(cropped);
        // a second pick whose crop is cancelled keeps the first photo
        a.findViewById(R.id.btFromGallery).performClick();
        // The second pick is answered directly, and the screen then starts the cropper again; the
        // next line cancels that crop.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture(300, 300)));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Submitting uploads the kept photo and posts the talk, both asynchronously, so the test
        // then waits for the screen to finish.
        submit.performClick();
        waitFor(finishing(a));

        // Reads the user's talks back from the server; the one just posted is expected first.
        JSONArray talks = (JSONArray) Fixtures.call("talk/getList", "uid", String.valueOf(me), "sort", "1", "offset", "0", "limit", "5");
        JSONObject mine = talks.getJSONObject(0);
        assertEquals("sunny day at the park", mine.getString("desc"));
        assertEquals(me, mine.getInt("uid"));
        String url = mine.getString("image_urls");
        // The image URL lies under the server's upload path, which proves the cropped photo was
        // uploaded before the post.
        assertTrue(url, url.startsWith(System.getProperty("everytalk.api") + "upload/1/"));
    }

    /** Job 3: the own talk's delete button asks, then the talk is gone from the list and the server. */
    @Test
    public void deleteOwnTalkAfterConfirm() throws Exception {
        // Seeded in the store before the screen is built, so the first load already has it.
        talk(me, "my talk to delete", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_ixlefen).performClick();
        idle();
        // to the moments and back: the talk tab shows its pages anew
        main.findViewById(R.id.navigation_moment).performClick();
        idle();
        main.findViewById(R.id.navigation_ixlefen).performClick();
        idle();
        assertTrue(((ViewGroup) main.findViewById(R.id.container)).getChildCount() > 0);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab 2 is Latest, where the newest talk, the seeded one, is row 0.
        final RecyclerView latest = talkList(main, 2);
        waitFor(text(latest, 0, "my talk to delete"));

        // Taken before the delete, so the wait below expects exactly one fewer item.
        int before = latest.getAdapter().getItemCount();
        // On the user's own talk this button asks to delete instead of opening a card.
        latest.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvVideo).performClick();
        MessageDialog confirm = shown(MessageDialog.class);
        // The confirm text must match the delete question resource.
        assertEquals(main.getString(R.string.talk_02), ((TextView) confirm.findViewById(R.id.tvMsg)).getText().toString());
        confirm.findViewById(R.id.btOk).performClick();
        // The list shrinks without a refresh, so the screen itself removes the row once the server
        // confirms.
        waitFor(count(latest, before - 1));
        // Checks the server too, over a limit large enough to cover every talk the user has.
        assertTrue(!Fixtures.call("talk/getList", "uid", String.valueOf(me), "sort", "1", "offset", "0", "limit", "1000")
                .toString().contains("my talk to delete"));
    }

    /** Job 4: the moment tab lists by category, area and friends; refresh; paging; reported ones hidden. */
    @Test
    public void momentTabFiltersRefreshesPagesAndHidesReported() throws Exception {
        // Shares the logged-in user's country and becomes a friend below; the third user is from
        // another country.
        int ana = Fixtures.register("Ana", 1, "kr");
        int joe = Fixtures.register("Joe", 0, "us");
        // 50 moments plus the two below make 52, more than one page of 50.
        for (int i = 0; i < 50; i++)
            moment(joe, 1, "joe daily " + i, 0);
        // The only moment in category 2, so the category filter below must leave it alone on top.
        moment(ana, 2, "ana travel", 0);
        // Seeded last, so it has the highest id; five reports make the list show only the notice
        // text in its row.
        moment(joe, 3, "joe food reported", 5);
        UserInfo anaInfo = Fixtures.user(ana);
        // Saving the user and adding it as a friend in the local database is what the friend
        // filter reads.
        app.messageDatabase.saveUser(anaInfo);
        app.messageDatabase.addFriend(anaInfo, true);

        // Built after the seeding, so the first load sees all 52 moments.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_moment).performClick();
        idle();
        // The one list that every spinner filter below refills.
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // the spinners take effect one second after the screen is built (their first selections
        // before that are ignored); "All" then lists every moment
        final long built = System.currentTimeMillis();
        // Waits 1.1 s of wall-clock time, so the spinner's one-second guard has passed and the
        // selection below takes effect.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > built + 1100;
            }
        });
        ((Spinner) main.findViewById(R.id.sp_category)).setSelection(0);
        // Exactly 50 is the first page of the 52 moments.
        waitFor(count(list, 50));
        // the newest first: the reported one shows only the notice
        waitFor(text(list, 0, main.getString(R.string.moment_01)));
        // Rows title a moment as its category label in brackets followed by its title.
        assertEquals("[" + category(main, 2) + "] ana travel", title(list, 1));
        // Scrolling to the end loads the remaining two moments.
        list.scrollBy(0, 1000000);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 50;
            }
        });

        ((Spinner) main.findViewById(R.id.sp_category)).setSelection(2);
        // With category 2, the only match, the moment in category 2, must be on top.
        waitFor(text(list, 0, "[" + category(main, 2) + "] ana travel"));
        // Only the rows laid out are checked, since the children are the visible rows.
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(title(list, i).startsWith("[" + category(main, 2) + "]"));

        ((Spinner) main.findViewById(R.id.sp_area)).setSelection(1);   // Domestic: authors of my country
        // The third user's country differs, so none of that user's moments may remain.
        waitFor(text(list, 0, "[" + category(main, 2) + "] ana travel"));
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(!title(list, i).contains("joe"));

        ((Spinner) main.findViewById(R.id.sp_friend)).setSelection(0);
        // The friend filter leaves the single moment of the one friend.
        waitFor(count(list, 1));
        waitFor(text(list, 0, "[" + category(main, 2) + "] ana travel"));

        // a new moment of a friend shows after a pull to refresh
        moment(ana, 4, "ana hobby", 0);
        // After pulling, the friend's new moment must come in through the refresh.
        pullDown((View) list.getParent());
        // The new moment makes 2, and as the newest it is on top.
        waitFor(count(list, 2));
        waitFor(text(list, 0, "[" + category(main, 4) + "] ana hobby"));
    }

    /** Job 5: a moment made with a category, title, text and cropped photos (one removed); leaving asks; editing changes its category. */
    @Test
    public void createMomentWithPhotosThenEditIt() throws Exception {
        // A new moment: no moment_info extra is passed.
        final CreateMomentActivity a = Robolectric.buildActivity(CreateMomentActivity.class).setup().get();
        a.findViewById(R.id.tvCategory).performClick();
        // Item 2 of the category chooser; the saved moment is checked for category 2 later.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((EditText) a.findViewById(R.id.etTitle)).setText("Han river");
        ((EditText) a.findViewById(R.id.etDesc)).setText("bikes and ramen");

        // The photo slots followed by one add slot.
        RecyclerView images = (RecyclerView) a.findViewById(R.id.list);
        Fixtures.forgetFileProviderRoots();
        // Granted ahead, so the camera button on the sixth pick starts the camera without a
        // permission request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Five gallery picks and then one camera shot, for six photos in all.
        for (int i = 0; i < 6; i++) {
            // After i photos the add slot is at position i.
            slot(images, i).findViewById(R.id.ivAdd).performClick();
            shown(PhotoSelectDialog.class).findViewById(i < 5 ? R.id.btGallary : R.id.btCamera).performClick();
            // Both sources are 700 by 700 pictures, so the crop size checked below depends only on
            // the cropper's settings.
            Uri cropped = i < 5 ? pickAndCrop(a, picture(700, 700)) : shootAndCrop(a);
            Bitmap crop;
            // The crop is read back from the file the cropper wrote.
            try (FileInputStream in = new FileInputStream(cropped.getPath())) {
                crop = BitmapFactory.decodeStream(in);
            }
            // A 700 by 700 source cropped to 7:5 at full width keeps 700 pixels across and 700 × 5
            // / 7 = 500 down.
            assertEquals(700, crop.getWidth());
            assertEquals(500, crop.getHeight());   // 7:5
        }
        idle();
        // Six photos plus the add slot.
        assertEquals(7, images.getAdapter().getItemCount());   // six photos and the add slot
        // A seventh photo is refused with the limit toast.
        slot(images, 6).findViewById(R.id.ivAdd).performClick();
        assertEquals(a.getString(R.string.moment_upload_image_limit), ShadowToast.getTextOfLatestToast());
        // Removes the second photo, once the confirm dialog is accepted.
        slot(images, 1).findViewById(R.id.ivDelete).performClick();
        shown(MessageDialog.class).findViewById(R.id.btOk).performClick();
        idle();
        // Five photos and the add slot remain.
        assertEquals(6, images.getAdapter().getItemCount());

        // leaving with content asks first; "no" stays
        a.onBackPressed();
        // Leaving with content entered shows the confirm dialog instead of finishing.
        MessageDialog leave = shown(MessageDialog.class);
        assertEquals(a.getString(R.string.moment_delete_confirm), ((TextView) leave.findViewById(R.id.tvMsg)).getText().toString());
        leave.findViewById(R.id.btCancel).performClick();
        // Cancel keeps the screen open.
        assertTrue(!a.isFinishing());

        // Submitting uploads the five photos and creates the moment.
        button(a, a.getString(R.string.create_submit)).performClick();
        waitFor(finishing(a));
        // Reads back the user's first listed moment, expected to be the one just made.
        JSONObject made = ((JSONArray) Fixtures.call("moment/getList", "uid", String.valueOf(me), "sort", "0",
                "offset", "0", "limit", "1")).getJSONObject(0);
        assertEquals("Han river", made.getString("title"));
        assertEquals(2, made.getInt("category"));
        // The saved image URLs are joined by "#", one for each of the five remaining photos.
        assertEquals(5, made.getString("image_urls").split("#").length);

        // edit: the moment as the server gives it, another category
        final CreateMomentActivity edit = Robolectric.buildActivity(CreateMomentActivity.class,
                new Intent().putExtra("moment_info", momentItem(made.getInt("id")))).setup().get();
        // The edit screen is filled from the moment as the server gives it; only the category is
        // changed.
        edit.findViewById(R.id.tvCategory).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        button(edit, edit.getString(R.string.create_submit)).performClick();
        waitFor(finishing(edit));
        // The moment is read back from the server by id.
        JSONObject saved = (JSONObject) Fixtures.call("moment/getItem", "uid", String.valueOf(me), "moment_id", made.getString("id"));
        assertEquals(3, saved.getInt("category"));
        // Changing only the category leaves the stored image list as it was.
        assertEquals(made.getString("image_urls"), saved.getString("image_urls"));
    }

    /** Job 6: a moment's screen: comments, add and delete own, like and unlike, report, gift, follow, delete own. */
    @Test
    public void viewMomentCommentLikeReportGiftFollowAndDelete() throws Exception {
        int ana = Fixtures.register("Ana", 1, "kr");
        // A moment by another user with one image, made through the API.
        Fixtures.call("moment/create", "uid", String.valueOf(ana), "category", "1", "title", "Picnic",
                "desc", "in the park", "image_urls", System.getProperty("everytalk.api") + "upload/2/p.jpg");
        // Its id is read back from the author's list, taken as the first entry.
        final int id = ((JSONArray) Fixtures.call("moment/getList", "uid", String.valueOf(ana), "sort", "0",
                "offset", "0", "limit", "1")).getJSONObject(0).getInt("id");
        // One comment already on the moment before the screen opens.
        Fixtures.call("moment/postComment", "uid", String.valueOf(ana), "moment_id", String.valueOf(id), "comment", "come along", "parent", "0");

        // The screen gets the moment object as the moment list would hand it over.
        final MomentViewActivity a = Robolectric.buildActivity(MomentViewActivity.class,
                new Intent().putExtra("moment_info", momentItem(id))).setup().get();
        // Row 0 of this list is the moment's header, and the comments follow from row 1.
        final ListView list = (ListView) a.findViewById(R.id.lvCommentList);
        // Two rows: the header and the one comment.
        waitFor(rows(list, 2));
        assertEquals("come along", ((TextView) row(list, 1).findViewById(R.id.tvComment)).getText().toString());

        // add a comment, then delete it
        ((EditText) a.findViewById(R.id.etComment)).setText("count me in");
        // Sending adds a third row once the server answers.
        a.findViewById(R.id.btSend).performClick();
        waitFor(rows(list, 3));
        // The new comment is at row 1, above the older one.
        assertEquals("count me in", ((TextView) row(list, 1).findViewById(R.id.tvComment)).getText().toString());
        // On the user's own comment this button deletes it after the confirm.
        row(list, 1).findViewById(R.id.btNote).performClick();
        shown(MessageDialog.class).findViewById(R.id.btOk).performClick();
        waitFor(rows(list, 2));
        // The server no longer has the comment.
        assertTrue(!comments(id).contains("count me in"));

        // like, then unlike
        row(list, 0).findViewById(R.id.btLike).performClick();
        // Liking asks first; the header then shows the new count.
        shown(MessageDialog.class).findViewById(R.id.btOk).performClick();
        waitFor(header(list, R.id.tvLikes, "1"));
        assertEquals(1, momentJson(id).getInt("like_count"));
        // A second tap on the same button unlikes after its own confirm.
        row(list, 0).findViewById(R.id.btLike).performClick();
        shown(MessageDialog.class).findViewById(R.id.btOk).performClick();
        waitFor(header(list, R.id.tvLikes, "0"));
        assertEquals(0, momentJson(id).getInt("like_count"));

        // report
        row(list, 0).findViewById(R.id.btReport).performClick();
        // Reporting also asks first; the header's report count rises to 1.
        shown(MessageDialog.class).findViewById(R.id.btOk).performClick();
        waitFor(header(list, R.id.tvReportCount, "1"));
        assertEquals(1, momentJson(id).getInt("report_count"));

        // a gift of 300 points: the points move and the gift shows as a comment with its icon
        int myPoints = TestServer.api().points(me), anaCash = TestServer.api().cash(ana);
        // The screen checks the cached points before sending, so they are first set to the
        // server's value.
        app.myInfo.point = myPoints;
        row(list, 0).findViewById(R.id.btGift).performClick();
        MomentGiftDialog gift = shown(MomentGiftDialog.class);
        // 300 points are chosen and then sent.
        gift.findViewById(R.id.bt300p).performClick();
        gift.findViewById(R.id.btSend).performClick();
        // A sent gift shows up as a new comment row.
        waitFor(rows(list, 3));
        // Checked both on the server and in the app's cached myInfo.
        assertEquals(myPoints - 300, TestServer.api().points(me));
        assertEquals(myPoints - 300, app.myInfo.point);
        // The author's cash only has to grow; the exact amount is not checked.
        assertTrue(TestServer.api().cash(ana) > anaCash);
        View giftRow = row(list, 1);
        // The gift row's text is the amount followed by the gift suffix string, with the gift icon
        // shown.
        assertEquals("300" + a.getString(R.string.moment_sent_gift_point), ((TextView) giftRow.findViewById(R.id.tvComment)).getText().toString());
        assertEquals(View.VISIBLE, giftRow.findViewById(R.id.ivGiftPoint).getVisibility());

        // not enough points: refused before any call
        app.myInfo.point = 50;
        // With 50 cached points, a 100-point gift must be refused.
        row(list, 0).findViewById(R.id.btGift).performClick();
        gift = shown(MomentGiftDialog.class);
        gift.findViewById(R.id.bt100p).performClick();
        gift.findViewById(R.id.btSend).performClick();
        assertEquals(a.getString(R.string.moment_unenough_point_for_gift), ShadowToast.getTextOfLatestToast());
        // Server points are unchanged since the 300 gift, which shows no gift call was made.
        assertEquals(myPoints - 300, TestServer.api().points(me));

        // follow, then unfollow the author
        UserInfo author = Fixtures.user(ana);
        // Follow and unfollow change the local friend list right away, so no wait is needed.
        row(list, 0).findViewById(R.id.btFriend).performClick();
        assertTrue(app.messageDatabase.isFriend(author));
        row(list, 0).findViewById(R.id.btFriend).performClick();
        assertTrue(!app.messageDatabase.isFriend(author));

        // my own moment: its like button deletes it after the confirm
        Fixtures.call("moment/create", "uid", String.valueOf(me), "category", "1", "title", "Mine",
                "desc", "to go", "image_urls", System.getProperty("everytalk.api") + "upload/2/m.jpg");
        // The id of the user's own new moment, read back from the server.
        final int mine = ((JSONArray) Fixtures.call("moment/getList", "uid", String.valueOf(me), "sort", "0",
                "offset", "0", "limit", "1")).getJSONObject(0).getInt("id");
        final MomentViewActivity own = Robolectric.buildActivity(MomentViewActivity.class,
                new Intent().putExtra("moment_info", momentItem(mine))).setup().get();
        ListView ownList = (ListView) own.findViewById(R.id.lvCommentList);
        // One row: the header, since the moment has no comments.
        waitFor(rows(ownList, 1));
        // On the user's own moment this button deletes it after the confirm, and the screen
        // finishes.
        row(ownList, 0).findViewById(R.id.btLike).performClick();
        shown(MessageDialog.class).findViewById(R.id.btOk).performClick();
        waitFor(finishing(own));
        // Matching the id followed by a comma keeps, say, id 100 from matching inside id 1001.
        assertTrue(!Fixtures.call("moment/getList", "uid", String.valueOf(me), "sort", "0", "offset", "0", "limit", "1000")
                .toString().contains("\"id\":" + mine + ","));
    }

    // ------------------------------------------------------------------ helpers

    /** A talk by uid put straight into the server's store (many at once, without a call each). */
    private static void talk(int uid, String desc, String imageUrls) {
        // The server's store is used from other threads too, so changes are made while holding its
        // lock.
        Store store = TestServer.api().store();
        synchronized (store) {
            Store.Talk t = new Store.Talk();
            // The static counter is shared by every test in the run, so no two seeded items share
            // an id.
            t.id = fixtureId++;
            t.uid = uid;
            t.title = "";
            t.desc = desc;
            t.imageUrls = imageUrls;
            // Every seeded talk and moment gets this same creation time.
            t.createDate = "2026-12-18 10:00:00";
            store.talks.add(t);
        }
    }


    /** A moment by uid put straight into the server's store, with reports by that many users. */
    private static void moment(int uid, int category, String title, int reports) {
        // Same locking as in talk.
        Store store = TestServer.api().store();
        synchronized (store) {
            Store.Moment m = new Store.Moment();
            m.id = fixtureId++;
            m.uid = uid;
            m.category = category;
            m.title = title;
            // The desc repeats the title.
            m.desc = title;
            m.imageUrls = System.getProperty("everytalk.api") + "upload/2/x.jpg";
            m.status = 1;
            m.createDate = "2026-12-18 10:00:00";
            // One distinct negative reporter id per report; for 5 reports these are -1 through -5.
            for (int i = 0; i < reports; i++) m.reports.add(-1 - i);
            store.moments.add(m);
        }
    }

    /** The moment as the moment list hands it to its screens (moment/getItem through Net). */
    private MomentInfo momentItem(int id) throws Exception {
        // A one-element array lets the anonymous callback hand the result out.
        final Net.MomentItemResult[] got = new Net.MomentItemResult[1];
        // Goes through the app's own Net client, so the MomentInfo is parsed as the app parses it.
        app.net.getMomentItem(app, me, id, new Net.ResultCallback() {
            @Override
            public void onError(int code, String message) {
                // Any error reply fails the test from inside the callback.
                throw new AssertionError(message);
            }

            @Override
            public void onResult(Net.ApiResult result) {
                got[0] = (Net.MomentItemResult) result;
            }
        });
        // The callback runs on the main looper, which waitFor steps.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got[0] != null;
            }
        });
        return got[0].moment;
    }

    /**
     * The moment's raw JSON from the server, used for the like and report counts.
     */
    private JSONObject momentJson(int id) throws Exception {
        return (JSONObject) Fixtures.call("moment/getItem", "uid", String.valueOf(me), "moment_id", String.valueOf(id));
    }

    /**
     * The whole comment list as one string, for contains checks; a limit of 100 covers the few
     * comments these tests make.
     */
    private String comments(int id) throws Exception {
        return Fixtures.call("moment/getCommentList", "uid", String.valueOf(me), "moment_id", String.valueOf(id),
                "offset", "0", "limit", "100").toString();
    }

    /**
     * The category label is the resource array entry at the category number.
     */
    private static String category(Activity a, int category) {
        return a.getResources().getStringArray(R.array.moment_category)[category];
    }

    /**
     * Throws if the row at position is not laid out, so it is only used after a wait has seen the
     * rows.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Requires the adapter count n and at least min(n, 2) laid-out children; for n = 3 that means
     * 2 children, so rows 0 and 1 can be read.
     */
    private static Callable<Boolean> rows(final ListView list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == n && list.getChildCount() >= Math.min(n, 2);
            }
        };
    }

    /** The row view the list shows at position. */
    private static View row(ListView list, int position) {
        // Idles first so pending layout has run.
        idle();
        // Children are numbered from the first visible position, so the index is adjusted by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Reads the header from child 0, so it relies on the list being scrolled to its top.
     */
    private static Callable<Boolean> header(final ListView list, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View head = list.getChildAt(0);
                return head != null && text.equals(((TextView) head.findViewById(id)).getText().toString());
            }
        };
    }

    /**
     * Used once a submit or delete has to close the screen.
     */
    private static Callable<Boolean> finishing(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    /** The list's item at position, scrolled into view and laid out. */
    private static View slot(RecyclerView list, int position) {
        // Scrolling alone does not lay out; measuring and laying out at the current size makes the
        // holder exist right away.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The button of the screen that shows the given word. */
    private static View button(Activity a, String word) {
        // Collects views whose text contains the word, matched case-insensitively, and returns the
        // first one.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no button " + word, !found.isEmpty());
        return found.get(0);
    }

    /** A picture file of the given size, as a gallery would hand it over. */
    private static Uri picture(int width, int height) throws Exception {
        // A solid-colour PNG written to the cache dir and handed over as a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = File.createTempFile("gallery", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Answers the screen's gallery request with the picture, runs the cropper it then starts, and
     * hands the crop result back to the screen; returns where the crop was written.
     */
    private static Uri pickAndCrop(Activity screen, Uri picture) throws Exception {
        // The pending request must be a pick; it is answered as a gallery would answer it, and the
        // screen then starts the cropper.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        return crop(screen);
    }

    /** Answers the screen's camera request with a picture written where it asked, then crops as above. */
    private static Uri shootAndCrop(Activity screen) throws Exception {
        // The camera request must carry EXTRA_OUTPUT; the picture is written there, and the result
        // comes back with no data intent.
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        try (OutputStream out = screen.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(new File(picture(700, 700).getPath()).toPath(), out);
        }
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
        return crop(screen);
    }

    private static Uri crop(Activity screen) throws Exception {
        // The screen must have started the cropper activity after the pick or shot.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Created with the screen's own request; creating it is enough for the cropper to finish
        // with a result, which the next line checks.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        // Its result goes back to the screen as the answer to the crop request, then the looper
        // runs the screen's handling.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, result);
        idle();
        // Where the crop was written is read from the request's extra, not from the result.
        return (Uri) crop.intent.getParcelableExtra("CROP_IMAGE_EXTRA_OUTPUT");
    }

    private static RecyclerView talkList(MainActivity main, int tab) throws Exception {
        idle();
        // The talk tabs fragment sits in fm_container, and its pages are its child fragments.
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        // The pager adapter tags each page as android:switcher, then the pager's id, then the
        // position.
        Fragment page = tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
        assertNotNull("talk page " + tab, page);
        // Fails unless the page is the one currently shown.
        assertTrue("talk page " + tab + " shown", page.getView().isShown());
        return (RecyclerView) page.getView().findViewById(R.id.list);
    }

    private static Callable<Boolean> count(final RecyclerView list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact match, so a list that has gone past n keeps the wait going until it
                // times out.
                return list.getAdapter().getItemCount() == n;
            }
        };
    }

    /** The title text of the row at position (laid out) is the given one. */
    private static Callable<Boolean> text(final RecyclerView list, final int position, final String expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The holder is null until the row is laid out, which keeps the wait going.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                return holder != null && expected.equals(((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
            }
        };
    }

    /**
     * A finger pulling the list down from its top. The layout starts refreshing; its listener is
     * called at the end of the spinner's view animation, which Robolectric does not run, so it is
     * called here as that animation's end would.
     */
    private static void pullDown(View layout) throws Exception {
        // All events share a down time; their event times step 10 ms apart.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of 40 px each drag from y = 10 down to y = 810, well past what the layout
        // needs to start refreshing.
        for (int i = 1; i <= 20; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y + 800, 0));
        // Fails if the drag did not start the refresh.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) layout;
        assertTrue(swipe.isRefreshing());
        // The listener is private, so it is read through reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The next activity the screen started of the given class (others started before it are passed over). */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent;
        // Each call takes an intent off the queue, so intents of other classes before the match
        // are consumed.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The latest dialog of the given type that is showing. */
    private static <T extends Dialog> T shown(Class<T> type) {
        idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the newest, so a dialog shown later wins over older ones still showing.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing())
                return type.cast(dialogs.get(i));
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    private static void idle() {
        // Runs every task due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock moving on, for animations) until done answers true, for at most 20 s (the machine is shared). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The 20-second limit is wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Moves the looper's clock on 20 ms per step and runs what comes due, so delays and
            // animations advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The real-time pause gives the network threads time to deliver their replies to the
            // looper.
            Thread.sleep(10);
        }
    }
}
