/*
 * Drives the points, profile, refund, history, photo, location, start-popup and drawer flows on
 * Robolectric. Each test builds real activities, works their views by clicks and typed text, and
 * checks two copies of the user: the app's cached user (app.myInfo) and the API server's store
 * reached through TestServer.api(). The @Before method registers and logs in a fresh user whose id
 * every test reads from me. Server replies are awaited with Fixtures.waitFor on conditions built
 * by points, cash, count and finishing. Between steps, idle() drains the main looper. The dialog
 * helpers act on whatever dialog Robolectric recorded last, so each must follow the click that
 * opened that dialog.
 */
package com.ixlefen.meeting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.activity.HistoryListActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.ProfileActivity;
import com.ixlefen.meeting.activity.RefundActivity;
import com.ixlefen.meeting.activity.SupportActivity;
import com.ixlefen.meeting.activity.TermsActivity;
import com.ixlefen.meeting.activity.TutorialActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.fragment.Fixtures;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.concurrent.Callable;

/** The points, profile and drawer jobs, driven through the app's screens against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PointsProfileJobsTest {
    /**
     * The application object returned by the login fixture. Its myInfo field is the local user
     * copy that assertions compare against the server's store.
     */
    private MyApplication app;
    /**
     * Server-side id of the account made in logIn. It is used for store lookups and as the uid
     * when searching records.
     */
    private int me;

    @Before
    public void logIn() throws Exception {
        me = Fixtures.register("Yuna", 1, "kr");
        app = Fixtures.login(me);
        // Set on the cached user after the fixture login, before any activity is built by a test.
        app.myInfo.loggedIn = true;
    }

    @Test
    public void profileEditSavesToServerAndLocally() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("yuna@example.com", "com.google"));
        app.myInfo.alarmVideo = false;   // a stale cache: the server holds "Y"
        // setup() runs the activity through create, start and resume to a visible, laid-out
        // window, so the profile load has begun before the wait below.
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Both the cache and the radio button must show the server's value. Checking only the
        // field could pass before the view is bound.
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.myInfo.alarmVideo && ((RadioButton) a.findViewById(R.id.btAlarmVideoOn)).isChecked();
            }
        });
        ((EditText) a.findViewById(R.id.etNickname)).setText("Yuna K");
        ((EditText) a.findViewById(R.id.tvMotto)).setText("tea, not coffee");
        // The mail field opens a list of device accounts. Index 0 is the one account added above,
        // which is why myInfo.email equals it later.
        a.findViewById(R.id.tvMail).performClick();
        pick(0);
        a.findViewById(R.id.tvAge).performClick();
        pick(10); // 1990
        a.findViewById(R.id.tvCountry).performClick();
        pick(2); // Japan
        // Picking a country puts a drawable in slot 0 of getCompoundDrawables, the left slot.
        assertNotNull(((TextView) a.findViewById(R.id.tvCountry)).getCompoundDrawables()[0]);
        a.findViewById(R.id.btSexMale).performClick();
        // The switch is toggled from its current state, so the assertFalse on sound below relies
        // on it starting on.
        a.findViewById(R.id.swSound).performClick();
        a.findViewById(R.id.btAlarmVideoOff).performClick();
        a.findViewById(R.id.btWaitingOff).performClick();
        // Waiting for the screen to finish keeps the server assertions from racing the save
        // request.
        a.findViewById(R.id.btRegister).performClick();
        Fixtures.waitFor(finishing(a));

        // Fixtures.user reads the server's copy, so these checks cover what was sent. The myInfo
        // checks cover the local update. Sex 0 is what the male button produced here.
        UserInfo server = Fixtures.user(me);
        assertEquals("Yuna K", server.nickname);
        assertEquals("tea, not coffee", server.motto);
        assertEquals(1990, server.birth);
        assertEquals("jp", server.country);
        assertEquals(0, server.sex);
        assertEquals("yuna@example.com", app.myInfo.email);
        assertEquals("Japan", app.myInfo.countryName);
        assertFalse(app.myInfo.sound);
        assertFalse(app.myInfo.alarmVideo);
        assertFalse(app.myInfo.waiting);

        // Charge closes the screen and asks for the charge tab; Withdraw opens the refunds
        Requests charge = new Requests();
        // EventBus.getDefault() is shared by the whole process, so the subscriber is registered
        // only around the click. It is unregistered before any assertion could throw and leave it
        // attached.
        EventBus.getDefault().register(charge);
        ProfileActivity b = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        b.findViewById(R.id.btCharge).performClick();
        EventBus.getDefault().unregister(charge);
        assertTrue(b.isFinishing());
        // A count of exactly one means the click posted a single charge request.
        assertEquals(1, charge.count);
        ProfileActivity c = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        c.findViewById(R.id.btWithdraw).performClick();
        // The shadow records the started intent instead of launching it, so its target class can
        // be read here.
        assertEquals(RefundActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    public static class Requests {
        int count;

        @Subscribe
        public void onEvent(AppEvents.ChargeRequestEvent event) {
            count++;
        }
    }

    @Test
    public void chargeTabShowsPointsBuysOnlyWhenPaidAndOpensTheOfferwalls() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_charge).performClick();
        // The tab's fragment transaction runs on the main looper, so the looper is drained before
        // the tab's views are read.
        idle();
        View tab = main.findViewById(R.id.fm_container);
        // A new user starts with 1000 points, shown with a grouping comma.
        assertEquals("1,000", ((TextView) tab.findViewById(R.id.tvMyPoint)).getText().toString());

        // the billing library answers unpaid here: nothing is bought
        tab.findViewById(R.id.llItem3).performClick();
        idle();
        assertEquals(main.getString(R.string.charge_iap_unavailable), ShadowToast.getTextOfLatestToast());
        // The server balance is still 1000, so the failed purchase never reached it.
        assertEquals(1000, TestServer.api().points(me));

        // paid (by the test): the server credits once per order id
        String data = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.everytalk.v01\",\"productId\":\"point_02\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\"}";
        // The purchase JSON is wrapped in the billing library's own types, as a store reply would
        // be. orderId is the value the second delivery repeats.
        TransactionDetails paid = new TransactionDetails(new PurchaseInfo(data, "sig"));
        main.onProductPurchased("point_02", paid);
        // point_02 adds 3000 to 1000, giving 4000.
        Fixtures.waitFor(points(4000));
        // The same details are delivered again. Waiting for at least three toasts gives both
        // replies time to land before the single purchase record and the unchanged 4000 are
        // checked.
        main.onProductPurchased("point_02", paid);
        idle();
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Fixtures.records("purchase", me) == 1 && ShadowToast.shownToastCount() >= 3;
            }
        });
        assertEquals(4000, TestServer.api().points(me));
        assertEquals("4,000", ((TextView) tab.findViewById(R.id.tvMyPoint)).getText().toString());

        // the Facebook like reward: paid once, then the item is done
        tab.findViewById(R.id.llItemFbLike).performClick();
        idle();
        // The reward dialog hosts a WebView. Its client is handed the request a like action would
        // load, so no page has to render.
        Dialog like = ShadowDialog.getLatestDialog();
        android.webkit.WebView page = (android.webkit.WebView) like.findViewById(R.id.wv_content);
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "https://m.facebook.com/a/profile.php?fan&id=000000000000000");
        click(like, R.id.btn_close);
        // Closing the dialog claims the reward: 4000 plus 100 gives 4100.
        Fixtures.waitFor(points(4100));
        // Switching tabs away and back builds the charge tab anew, so its item state comes from a
        // fresh load rather than the old view.
        main.findViewById(R.id.navigation_liveclub).performClick();
        main.findViewById(R.id.navigation_charge).performClick();
        final View again = main.findViewById(R.id.fm_container);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.charge_01).equals(((TextView) again.findViewById(R.id.tvItemFbLike)).getText().toString());
            }
        });
        // Once claimed, the item shows the charge_01 label and no longer takes clicks.
        assertFalse(again.findViewById(R.id.llItemFbLike).isEnabled());
        assertEquals(4100, TestServer.api().points(me));

        // the offerwall entries: the ad-sync list opens; TNK gets the user (its stand-in has no screen)
        again.findViewById(R.id.llItemAdSync).performClick();
        idle();
        // getNextStartedActivity pops the recorded intent. Building the list activity with that
        // intent runs its setup with the same extras.
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(com.brabelor.lib.AdSyncList.class.getName(), list.getComponent().getClassName());
        Robolectric.buildActivity(com.brabelor.lib.AdSyncList.class, list).setup();
        idle();
        again.findViewById(R.id.llItemTnk).performClick();
        idle(); // lets ButterKnife take clicks again
        // The offerwall click stores the user id as text in its own preferences file. Mode 0 is
        // MODE_PRIVATE.
        assertEquals(String.valueOf(me), main.getSharedPreferences("tnk_session", 0).getString("user_name", ""));
    }

    @Test
    public void dailyCheckinCreditsOnceAndClearsTheDot() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View nav = main.findViewById(R.id.nav_view);
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opening without animation lays the drawer out at once, so one idle is enough before
        // reading its header.
        drawer.openDrawer(Gravity.START, false);
        idle();
        // The dot shows while today's check-in is still open.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.ivCheckinPossibleDot).getVisibility());

        nav.findViewById(R.id.nav_chulcheck).performClick();
        // A check-in adds 10: 1000 becomes 1010 in the cache, then on the server, and a dialog
        // stays open afterwards.
        Fixtures.waitFor(points(1010));
        assertEquals(1010, TestServer.api().points(me));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The header is read again after closing and reopening the drawer. The dot and point line
        // are expected updated only then.
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
        idle();
        assertEquals(View.INVISIBLE, nav.findViewById(R.id.ivCheckinPossibleDot).getVisibility());
        assertEquals("P : 1,010", ((TextView) nav.findViewById(R.id.tvPoint)).getText().toString());

        // A second tap on the same day gets a toast, and the balance stays at 1010.
        nav.findViewById(R.id.nav_chulcheck).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Already checked in today.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(1010, TestServer.api().points(me));
    }

    @Test
    public void refundsByBankGiftAndPaypalUpdateTheTitle() throws Exception {
        // Direct store edits take the store's own monitor, the same lock recordData holds while
        // reading. The cache is set to the same cash so both copies agree before the screen opens.
        synchronized (TestServer.api().store()) {
            TestServer.api().store().user(me).cash = 2000000;
        }
        app.myInfo.cash = 2000000;
        final RefundActivity a = Robolectric.buildActivity(RefundActivity.class).setup().get();
        idle();
        // The refund pages live in this ViewPager. Child 0 is the bank page because it is the
        // first page attached.
        ViewPager pager = (ViewPager) a.findViewById(R.id.container);

        // bank: the form, a bank and an amount picked from the lists
        View bank = pager.getChildAt(0);
        ((EditText) bank.findViewById(R.id.etBankHolder)).setText("Kim Yuna");
        ((EditText) bank.findViewById(R.id.etPhoneNumber)).setText("01012345678");
        ((EditText) bank.findViewById(R.id.etCitizenId)).setText("900101-2000000");
        ((EditText) bank.findViewById(R.id.etAddress)).setText("Seoul");
        ((EditText) bank.findViewById(R.id.etAccountNumber)).setText("123-456");
        bank.findViewById(R.id.tvBank).performClick();
        // Index 1 of the bank list is the entry later found as the bank field of the refund_bank
        // record.
        pick(1);
        bank.findViewById(R.id.tvWithdrawCash).performClick();
        pick(0); // 30,000
        // The payout shown is 990 below the picked amount: 30,000 minus 990 is 29,010, followed by
        // the won sign.
        assertEquals("29,010원", ((TextView) bank.findViewById(R.id.tvWithdrawMoney)).getText().toString());
        bank.findViewById(R.id.btRefund).performClick();
        confirm();
        // Confirming takes 30,000 from 2,000,000, leaving 1,970,000.
        Fixtures.waitFor(cash(1970000));
        assertEquals("Bank B", recordData("refund_bank", me, "bank"));
        assertTitle(a, 1970000);

        // gift card: e-mail verified by the mailed code, then 15,000
        pager.setCurrentItem(1);
        idle();
        // Pages other than the current one are not at fixed child indexes, so the page is found by
        // a view only it holds.
        View gift = pageWith(pager, R.id.btRefundGift);
        verifyEmail(gift, "yuna@example.com");
        // btGift01 picks 15,000 here: 1,970,000 minus 15,000 leaves 1,955,000.
        gift.findViewById(R.id.btGift01).performClick();
        gift.findViewById(R.id.btRefundGift).performClick();
        confirm();
        Fixtures.waitFor(cash(1955000));
        assertTitle(a, 1955000);

        // PayPal: the verified address, then 100,000
        pager.setCurrentItem(2);
        idle();
        final View paypal = pageWith(pager, R.id.btRefundPaypal);
        ((EditText) paypal.findViewById(R.id.etEmail)).setText("yuna@example.com");
        // On this page the wait is only for the address field to lock. No code is typed, unlike
        // the gift page.
        paypal.findViewById(R.id.tvEmailVerify).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !paypal.findViewById(R.id.etEmail).isEnabled();
            }
        });
        // The first amount button on this page is 100,000: 1,955,000 minus 100,000 leaves
        // 1,855,000.
        paypal.findViewById(R.id.btGift01).performClick();
        paypal.findViewById(R.id.btRefundPaypal).performClick();
        confirm();
        Fixtures.waitFor(cash(1855000));
        assertEquals("yuna@example.com", recordData("refund_paypal", me, "paypal"));
        assertTitle(a, 1855000);
    }

    @Test
    public void historyShowsTheLedgerRefreshesAndPages() throws Exception {
        // Sixty one-point credits plus the welcome credit make 61 ledger rows. The first page
        // holds 50 of them.
        for (int i = 0; i < 60; i++) TestServer.api().store().credit(me, 1, "Reward " + i);
        HistoryListActivity a = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        Fixtures.waitFor(count(list, 50));
        // Scrolling far past the end loads the next page, the remaining 11 rows.
        list.scrollBy(0, 100000);
        Fixtures.waitFor(count(list, 61)); // with the welcome points

        // The check-in is made straight through the API, so only a refresh can bring it into the
        // list.
        Fixtures.call("user/checkin", "uid", String.valueOf(me));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout);
        // No swipe gesture is replayed. Instead, the listener kept in SwipeRefreshLayout's private
        // field is called, so the test depends on that field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh reloads only the first 50 rows, with the new check-in row at position 0.
        Fixtures.waitFor(count(list, 50));
        list.scrollToPosition(0);
        // findViewByPosition returns null for rows not yet laid out, so the looper is drained
        // after scrolling to the top.
        idle();
        assertEquals("Check-in", ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.tvTitle)).getText().toString());

        ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
        Fixtures.waitFor(count(list, 0));
        assertEquals(a.getString(R.string.history_cash), ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void profilePhotoFromTheDrawerIsCroppedUploadedAndReviewed() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View nav = main.findViewById(R.id.nav_view);
        // The event button is visible before any photo is sent.
        assertEquals(View.VISIBLE, main.findViewById(R.id.flEvent).getVisibility());

        // camera: with the permission the capture asks for a file to write to
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        nav.findViewById(R.id.btEditProfileImage).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btCamera);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT carries the location the capture should write to.
        assertNotNull(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));

        // gallery -> square crop -> upload -> review
        nav.findViewById(R.id.btEditProfileImage).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btGallary);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An 80 by 40 JPEG gives the crop a non-square input, so a square result proves a crop was
        // made.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The crop screen is built from whatever class the intent names, with that intent, and its
        // result is then handed back to main.
        android.app.Activity cropper = Robolectric.buildActivity(
                Class.forName(crop.getComponent().getClassName()).asSubclass(android.app.Activity.class), crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // 200 ms of looper time runs work that was posted with a delay after the crop result.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Uri cropped = shadowOf(cropper).getResultIntent().getParcelableExtra("CROP_IMAGE_EXTRA_OUTPUT");
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(square.getWidth(), square.getHeight());

        // The upload confirmation is accepted. Then the cached profileStatus is awaited until it
        // reads 1.
        confirm();
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.myInfo.profileStatus == 1;
            }
        });
        // One photo_review record on the server and a stored http URL show the upload reached
        // review.
        assertEquals(1, Fixtures.records("photo_review", me));
        assertTrue(Fixtures.user(me).profileImage.startsWith("http"));
        assertEquals(main.getString(R.string.profile_image_update_requested), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.flEvent).getVisibility()); // the event button goes
    }

    @Test
    public void facebookShareIsCreditedAndKakaoGetsTheInvite() throws Exception {
        // the provider the manifest declares, created as Android creates it at start: it initialises the SDK
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.everytalk.v01.FacebookInitProvider");
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET); // granted at install
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View nav = main.findViewById(R.id.nav_view);
        nav.findViewById(R.id.nav_facebook).performClick();
        // The drawer's share entry adds 20: 1000 becomes 1020.
        Fixtures.waitFor(points(1020));
        assertEquals(1020, TestServer.api().points(me));

        // The share starts the SDK's activity for a result, recorded but not launched by the
        // shadow.
        assertEquals("com.facebook.FacebookActivity", shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Toasts are cleared so the count below reflects only the invite tap.
        ShadowToast.reset();
        nav.findViewById(R.id.nav_share).performClick();
        idle();
        // The invite tap raised no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void locationWithThePermissionReachesTheServer() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled on the shadow so the update request has a live provider. The fix is
        // stamped with the current time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        here.setTime(System.currentTimeMillis());

        // without the permission the screen asks for it
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        // On first start without the permission, the screen requests fine location.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // granted: the settings check starts the updates, and the position goes to the server
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric never answers a permission request, so the grant is passed back through the
        // activity's callback directly.
        main.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle();
        // The simulated fix goes to registered listeners. The server's coordinates are then
        // compared within 0.001 degrees.
        shadowOf(lm).simulateLocation(here);
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(TestServer.api().store().user(me).latitude - 37.5665) < 0.001;
            }
        });
        assertEquals(126.978, TestServer.api().store().user(me).longitude, 0.001);
    }

    @Test
    public void startPopupsAnnouncementsProfileEventAndTutorialSnooze() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time lets delayed start-up work post the popups.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(com.ixlefen.meeting.dialog.AnnounceDialog.class) != null;
            }
        });
        // Both popups are open at the same time after start-up.
        Dialog notice = find(com.ixlefen.meeting.dialog.AnnounceDialog.class);
        Dialog event = find(com.ixlefen.meeting.dialog.ProfileEventDialog.class);
        assertNotNull(event);
        ((android.widget.CheckBox) notice.findViewById(R.id.cbDay)).setChecked(true);
        for (int i = 0; i < 20 && notice.isShowing(); i++) click(notice, R.id.btBack);
        assertFalse(notice.isShowing());
        // The event popup is snoozed for today, then closed with back.
        click(event, R.id.btDontShowToday);
        event.onBackPressed();
        idle();

        // the tutorial pages on by itself and snoozes for a day once closed
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<TutorialActivity> t = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup();
        ViewPager pages = (ViewPager) t.get().findViewById(R.id.container);
        int first = pages.getCurrentItem();
        // Six seconds of looper time let the automatic paging move at least once.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(pages.getCurrentItem() != first);
        t.get().findViewById(R.id.btStart).performClick();
        // The tutorial is run through to destroy so its close handling completes before the next
        // start.
        t.pause().stop().destroy();

        // the next start shows none of them
        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Real sleeps between drains give replies made off the main looper time to post. Otherwise
        // the absence checks could pass too early.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(null, find(com.ixlefen.meeting.dialog.AnnounceDialog.class));
        assertEquals(null, find(com.ixlefen.meeting.dialog.ProfileEventDialog.class));
        // Nothing was started, so the tutorial stayed snoozed.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void drawerPagesSupportTermsAboutAndQuit() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View nav = main.findViewById(R.id.nav_view);

        nav.findViewById(R.id.nav_qna).performClick();
        Intent qna = shadowOf(main).getNextStartedActivity();
        final SupportActivity support = Robolectric.buildActivity(SupportActivity.class, qna).setup().get();
        Spinner category = (Spinner) support.findViewById(R.id.spinner);
        // The expected category is read back from the spinner's item 1, so the label is not
        // written into the test.
        category.setSelection(1);
        ((EditText) support.findViewById(R.id.etTitle)).setText("Refund");
        ((EditText) support.findViewById(R.id.etDesc)).setText("When is my refund paid?");
        support.findViewById(R.id.btSend).performClick();
        // The support screen finishes once the message is sent.
        Fixtures.waitFor(finishing(support));
        assertEquals(category.getItemAtPosition(1).toString(), recordData("create", me, "category"));
        assertEquals("When is my refund paid?", recordData("create", me, "desc"));

        nav.findViewById(R.id.nav_terms).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        nav.findViewById(R.id.nav_about).performClick();
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        String name = main.getString(R.string.app_name);
        // The title is the app name, a space, 1.0 and a trailing space.
        assertEquals(name + " 1.0 ", ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.tvMsg)).getText().toString().startsWith(name + " lets you"));
        click(about, R.id.btOk);
        // OK starts a view of the site URL, carried as the intent's data string.
        assertEquals(com.ixlefen.meeting.net.Net.siteUrl, shadowOf(main).getNextStartedActivity().getDataString());

        // back on the first tab asks to quit; both options go with the logout
        main.onBackPressed();
        idle();
        Dialog quit = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) quit.findViewById(R.id.cbVideoNotify)).setChecked(true);
        ((android.widget.CheckBox) quit.findViewById(R.id.cbMode)).setChecked(false);
        click(quit, R.id.btOk);
        assertTrue(main.isFinishing());
        // These flags are read after OK with cbVideoNotify checked and cbMode unchecked.
        assertTrue(app.myInfo.dontShowEvent);
        assertFalse(app.myInfo.dontShowNotice);
        // After the quit, the server shows alarmVideo on and the user offline.
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestServer.api().store().user(me).alarmVideo && !TestServer.api().store().user(me).online;
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private static Dialog find(Class<? extends Dialog> type) {
        // Walks the recorded dialogs in order and returns the first of the type still showing,
        // skipping dismissed ones. Returns null when none match.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing()) return d;
        return null;
    }

    /** Lays the dialog out, clicks, and runs what the click posted (ButterKnife re-enables through a post). */
    private static void click(Dialog dialog, int id) {
        idle();
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Types the address and waits for the code dialog, recognised by its etNote field. It then
     * enters the code the server issued and waits for the dialog to close. The locked address
     * field confirms the check. Any page with these view ids works.
     */
    private void verifyEmail(View page, String email) throws Exception {
        ((EditText) page.findViewById(R.id.etEmail)).setText(email);
        page.findViewById(R.id.tvEmailVerify).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.etNote) != null;
            }
        });
        final Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.etNote)).setText(TestServer.api().emailCode());
        code.findViewById(R.id.btSend).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !code.isShowing();
            }
        });
        assertFalse(page.findViewById(R.id.etEmail).isEnabled());
    }

    /** A field of the server's last record of a kind for uid. */
    private static String recordData(String kind, int uid, String key) {
        // Every matching record overwrites value, so the last one in the store's order wins. A
        // kind with no record for uid gives null.
        String value = null;
        synchronized (TestServer.api().store()) {
            for (com.ixlefen.stub.Store.Rec r : TestServer.api().store().records)
                if (r.kind.equals(kind) && r.uid == uid) value = r.data.get(key);
        }
        return value;
    }

    /**
     * Searches the attached children for the given view id. Throws AssertionError when no attached
     * page holds it.
     */
    private static View pageWith(ViewPager pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(id) != null) return pager.getChildAt(i);
        throw new AssertionError("no page with the view");
    }

    private void assertTitle(RefundActivity a, int cash) {
        // Formats with the default locale, so 1970000 becomes 1,970,000 where commas group digits.
        // The points come from the cache, alongside the cash passed in.
        NumberFormat f = NumberFormat.getNumberInstance();
        assertEquals(String.format(a.getString(R.string.refund_title), f.format(app.myInfo.point), f.format(cash)),
                a.getTitle().toString());
    }

    /** Picks an item of the latest list dialog. */
    private static void pick(int index) {
        // Draining first makes sure the list dialog exists. Draining after runs what the item
        // click posted.
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(index);
        idle();
    }

    /** Presses OK in the latest confirmation dialog. */
    private static void confirm() {
        idle();
        // Assumes the latest dialog has an OK button with id btOk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        idle();
    }

    private static void idle() {
        // idle() runs only tasks due now. Delayed work needs idleFor with a duration, as used
        // above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Callable<Boolean> points(final int expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Compares the cached points, not the server's, so it also shows the reply reached
                // the app.
                return app.myInfo.point == expected;
            }
        };
    }

    private Callable<Boolean> cash(final int expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return app.myInfo.cash == expected;
            }
        };
    }

    private static Callable<Boolean> count(final RecyclerView list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Counts adapter items, not rows laid out on screen.
                return list.getAdapter().getItemCount() == n;
            }
        };
    }

    private static Callable<Boolean> finishing(final android.app.Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True once finish() has been called, even before the activity is destroyed.
                return a.isFinishing();
            }
        };
    }
}
