/*
 * Robolectric tests of the chat features with two users on a running chat server and the stub API
 * server. In setUp, a peer user gets her own XMPP connection; her outgoing packets go through
 * Fixtures.peerSends, and what reaches her is collected in peerReceived. The app's own user is
 * connected by Fixtures.connectDevice. Each test opens screens through open(), which records their
 * controllers so tearDown can pause, stop and destroy them before closing both connections. Checks
 * poll with waitFor, which idles the main looper until a condition holds or 10 s pass. Every text
 * carries this run's nonce, so other runs on the shared server cannot satisfy a wait.
 */
package com.ixlefen.meeting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.activity.MessageListActivity;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.NoteDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.Fixtures;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.xmpp.XmppPacket;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketSubType;
import com.ixlefen.meeting.xmpp.XmppPacket.PacketType;
import com.ixlefen.stub.Store;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The messages jobs driven through the app's screens, with two users on the real chat server
 * (stubs/chat-server.sh) and the API server replacement. The app's user is logged in and connected
 * by XmppEndPointService; the other user is another device on its own chat connection, sending the
 * app's XmppPacket format. The chat server is shared by every run on this machine, so this test
 * takes uids from a range of its own (its API port times 100000) and waits for the very packets it
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The clock's nanoseconds modulo 1e9, written in base 36, giving at most six characters. It is
     * appended to nicknames and texts so packets from other runs never match.
     */
    private final String nonce = Long.toString(System.nanoTime() % 1000000000L, 36);
    private UserInfo peer;
    private XMPPTCPConnection peerConnection;
    /**
     * Filled by the peer connection as her packets arrive while the test thread reads it. A
     * copy-on-write list lets each check iterate a snapshot without a
     * ConcurrentModificationException.
     */
    private final List<XmppPacket> peerReceived = new CopyOnWriteArrayList<>();
    /**
     * Every activity opened in a test, kept so tearDown can take each one down its lifecycle.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Fixtures.chatServer(app);
        Store store = TestServer.api().store();
        synchronized (store) {
            // Each API port gets its own range of 100000 uids. For example, port 8080 gives
            // 808,000,000. A port of 28080 maps to the same range because of the modulo. The
            // highest base, 1,999,900,000, still fits in an int.
            int base = URI.create(Net.apiUrl).getPort() % 20000 * 100000;
            // The store's counter is moved only if it is below this run's range. The added offset
            // of up to 999 × 90 = 89,910 keeps it inside the range while spreading successive runs
            // apart.
            if (store.nextUid < base)
                store.nextUid = base + (int) (System.currentTimeMillis() / 1000 % 1000) * 90;
        }

        // the other user: a female member with a profile photo, on her own device and chat connection
        String peerDevice = "msg-a-" + nonce;
        // myInfo is filled in as her profile before her login: a woman with a photo from the admin
        // server. It is replaced by a new MyInfo for the app's user right after.
        app.myInfo = new MyInfo();
        app.myInfo.nickname = "Ara" + nonce;
        app.myInfo.sex = 1;
        app.myInfo.birth = 1995;
        app.myInfo.profileImage = Net.adminUrl + "emoticon/e1.png";
        peer = Fixtures.loginDevice(app, peerDevice);
        // Her connection reports every packet she receives into peerReceived.
        peerConnection = Fixtures.peerConnection(app, peer.userId, peerDevice, peerReceived);

        // the app's user: a fresh install that XmppEndPointService logs in and connects
        app.myInfo = new MyInfo();
        app.myInfo.nickname = "Bo" + nonce;
        app.myInfo.birth = 1990;
        Fixtures.connectDevice(app, "msg-b-" + nonce);
        // Her record is read again from the server, so the tests compare against what the app
        // itself would show for her.
        peer = Fixtures.user(peer.userId); // as the app reads her from the server
    }

    @After
    public void tearDown() throws Exception {
        Fixtures.forgetFileProviderRoots();
        // Screens are destroyed before the connections close, so no activity is left working on a
        // closed connection.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        if (peerConnection != null)
            peerConnection.disconnect();
        app.xmppEndPoint.disconnect();
    }

    /** Messages tab: rows, live refresh on arrival, read and deletion, read-all and delete-all; the list activity. */
    @Test
    public void messagesTabListsConversationsLiveAndReadsAndDeletesAll() throws Exception {
        final MainActivity main = open(MainActivity.class, new Intent());
        click(main.findViewById(R.id.navigation_message));
        final View tab = main.findViewById(R.id.fm_container);

        final String first = "hello " + nonce;
        // Each packet sent by her carries a type and subtype. Text messages use Message and
        // Message_Text.
        peerSends(PacketSubType.PacketSubType_Message_Text, PacketType.PacketType_Message, first);
        // A one-slot array lets the anonymous Callable hand the found row back to the test.
        final View[] row = new View[1];
        waitFor("the conversation with its last message, unread badge and online state", new Callable<Boolean>() {
            public Boolean call() {
                row[0] = row(tab, peer.nickname);
                // Her status reads message_list_04 while her line is free, and message_list_03
                // once it is busy.
                return row[0] != null && shows(row[0], first) && text(row[0], R.id.tvUnreadCount).equals("1")
                        && text(row[0], R.id.tvStatus).equals(main.getString(R.string.message_list_04));
            }
        });
        // The last-message cell ends with the relative time of her stored message, formatted by
        // AppUtils.toRelativeTime.
        assertTrue(text(row[0], R.id.tvLastMsg).endsWith(AppUtils.toRelativeTime(main, app.messageDatabase.getMessages(peer).get(0).time)));
        waitFor("the avatar", new Callable<Boolean>() {
            public Boolean call() {
                ImageView icon = (ImageView) row(tab, peer.nickname).findViewById(R.id.ivUserIcon);
                return icon.getDrawable() instanceof BitmapDrawable; // her photo, no longer the placeholder shape
            }
        });

        // she goes into a call and writes again: the row follows live
        Fixtures.call("user/setLineBusy", "uid", String.valueOf(peer.userId), "busy", "1");
        final String second = "are you there " + nonce;
        peerSends(PacketSubType.PacketSubType_Message_Text, PacketType.PacketType_Message, second);
        waitFor("the second message, two unread, busy", new Callable<Boolean>() {
            public Boolean call() {
                View r = row(tab, peer.nickname);
                return r != null && shows(r, second) && text(r, R.id.tvUnreadCount).equals("2")
                        && text(r, R.id.tvStatus).equals(main.getString(R.string.message_list_03));
            }
        });

        // opening the conversation reads it
        click(row(tab, peer.nickname));
        // Opening the row starts MessageItemActivity on her, and her unread count drops to zero at
        // once.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageItemActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.userId, ((UserInfo) chat.getSerializableExtra("user_info")).userId);
        assertEquals(View.GONE, row(tab, peer.nickname).findViewById(R.id.tvUnreadCount).getVisibility());
        assertEquals(0, app.messageDatabase.getUnreadMessageCount());

        // her deletion of the conversation empties the row live
        peerSends(PacketSubType.PacketSubType_Control_DeleteMessage, PacketType.PacketType_Control, "");
        waitFor("the row emptied", new Callable<Boolean>() {
            public Boolean call() {
                return text(row(tab, peer.nickname), R.id.tvLastMsg).isEmpty();
            }
        });

        // read all, after confirming
        final String third = "last one " + nonce;
        peerSends(PacketSubType.PacketSubType_Message_Text, PacketType.PacketType_Message, third);
        waitFor("the third message unread", new Callable<Boolean>() {
            public Boolean call() {
                View r = row(tab, peer.nickname);
                return shows(r, third) && text(r, R.id.tvUnreadCount).equals("1");
            }
        });
        // The read-all and delete-all buttons sit outside the fragment container, so they are
        // found from the root view.
        click(tab.getRootView().findViewById(R.id.btReadAll));
        confirm();
        assertEquals(0, app.messageDatabase.getUnreadMessageCount());
        assertEquals(View.GONE, row(tab, peer.nickname).findViewById(R.id.tvUnreadCount).getVisibility());

        // the list activity lists the same conversation
        MessageListActivity list = open(MessageListActivity.class, new Intent());
        // MessageListActivity must show the same conversation, with the third message as its last
        // one.
        View listed = row(list.findViewById(R.id.list), peer.nickname);
        assertNotNull(listed);
        assertTrue(shows(listed, third));

        // delete all, after confirming
        click(tab.getRootView().findViewById(R.id.btDeleteAll));
        confirm();
        assertTrue(app.messageDatabase.getMessages(peer).isEmpty());
        assertEquals("", text(row(tab, peer.nickname), R.id.tvLastMsg));
    }

    /** Chat: a text reaches her and both lists, an empty one is not sent, days are grouped, hers and her deletion appear live, the toolbar menu. */
    @Test
    public void chatSendsTextsShowsHersLiveAndItsMenuActs() throws Exception {
        UserInfo stored = peer;
        app.messageDatabase.saveUser(stored);
        // One received message is stored, then her rows are backdated by 86,400,000 ms (one day)
        // in fd_time. The chat then has two days to group.
        app.messageDatabase.insertMessage(stored, 0, false, "yesterday " + nonce, 0);
        ContentValues yesterday = new ContentValues();
        yesterday.put("fd_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date(System.currentTimeMillis() - 86400000L)));
        app.messageDatabase.getWritableDatabase().update("tb_messages", yesterday, "fd_peer_user_id = ?", new String[]{String.valueOf(peer.userId)});

        final MessageItemActivity chat = open(MessageItemActivity.class, new Intent().putExtra("user_info", peer));
        final ListView list = (ListView) chat.findViewById(R.id.lvNoteList);
        EditText input = (EditText) chat.findViewById(R.id.etMsg);

        // an empty text is not sent
        input.setText("");
        // An empty text only brings up the input toast; the database still holds the single
        // backdated message.
        click(chat.findViewById(R.id.btSend));
        assertEquals(chat.getString(R.string.msg_input_chat_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.messageDatabase.getMessages(peer).size());

        final String mine = "hi Ara " + nonce;
        input.setText(mine);
        click(chat.findViewById(R.id.btSend));
        waitForPeerGets(PacketSubType.PacketSubType_Message_Text, mine);
        assertEquals("", input.getText().toString());
        // Index 1 is the message just sent, after the backdated one at index 0. It must be marked
        // sent and appear as mine in the list.
        MessageInfo sent = app.messageDatabase.getMessages(peer).get(1);
        assertEquals(mine, sent.message);
        assertTrue(sent.isSent);
        assertTrue(listed(list, mine, true));
        // The backdated message and today's message each get a day header, so there are two header
        // items.
        assertEquals("yesterday and today, each under its day", 2, headers(list));

        // hers appears live (stored as read, since the chat is open)
        final String hers = "hi Bo " + nonce;
        peerSends(PacketSubType.PacketSubType_Message_Text, PacketType.PacketType_Message, hers);
        waitFor("her text in the chat", new Callable<Boolean>() {
            public Boolean call() {
                return listed(list, hers, false);
            }
        });
        // Her message arrives while the chat is open, so it is stored as read and the unread count
        // stays at zero.
        assertEquals(0, app.messageDatabase.getUnreadMessageCount());

        // toolbar menu: friend, block and unblock, note, profile card, delete after confirming
        menu(chat, R.id.btAddFriend);
        assertTrue(app.messageDatabase.isFriend(peer));
        menu(chat, R.id.btUserBlock);
        assertTrue(app.messageDatabase.isBlocked(peer));
        menu(chat, R.id.btUserBlock);
        assertFalse(app.messageDatabase.isBlocked(peer));
        menu(chat, R.id.btMsgSend);
        shown(NoteDialog.class).dismiss();
        menu(chat, R.id.btVideoCall);
        shown(UserProfileDialog.class).dismiss();
        menu(chat, R.id.btMsgDelete);
        confirm();
        // Deleting from the menu empties both the database and the chat's adapter.
        assertTrue(app.messageDatabase.getMessages(peer).isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        // her deletion of the conversation appears live
        final String again = "again " + nonce;
        peerSends(PacketSubType.PacketSubType_Message_Text, PacketType.PacketType_Message, again);
        waitFor("her next text", new Callable<Boolean>() {
            public Boolean call() {
                return listed(list, again, false);
            }
        });
        // After her next text is listed, her delete control empties the chat. A toast names her,
        // using message_item_deleted.
        peerSends(PacketSubType.PacketSubType_Control_DeleteMessage, PacketType.PacketType_Control, "");
        waitFor("the chat emptied by her", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0 && app.messageDatabase.getMessages(peer).isEmpty();
            }
        });
        assertEquals(String.format(chat.getString(R.string.message_item_deleted), peer.nickname), ShadowToast.getTextOfLatestToast());
    }

    /** Chat: a photo from the gallery and one from the camera are cropped, uploaded and their URLs sent; an emoticon from the paged picker. */
    @Test
    public void chatSendsPhotosAndAnEmoticon() throws Exception {
        final MessageItemActivity chat = open(MessageItemActivity.class, new Intent().putExtra("user_info", peer));
        final ListView list = (ListView) chat.findViewById(R.id.lvNoteList);

        // gallery -> crop -> upload -> her
        File picture = new File(chat.getExternalFilesDir(null), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        click(chat.findViewById(R.id.btMore));
        // In the More dialog, item 1 opens the gallery and item 0 the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // This is the first photo, so the first image packet she gets carries its URL.
        String galleryUrl = cropAndUpload(chat, 1);

        // camera -> crop -> upload -> her
        Fixtures.forgetFileProviderRoots();
        // The CAMERA permission is granted so the capture intent is started, not a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(chat.findViewById(R.id.btMore));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 30 × 40 PNG is written to the Uri the chat passed as EXTRA_OUTPUT. The result data is
        // null, as with a real camera, so the chat reads the image from that Uri.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        // This is the second photo, so the second image packet is taken and must differ from the
        // first.
        String cameraUrl = cropAndUpload(chat, 2);
        assertFalse(galleryUrl.equals(cameraUrl));
        assertTrue(listed(list, cameraUrl, true));

        // the emoticon picker pages the server's emoticons (16, 8 a page); the first of page 2 is sent
        click(chat.findViewById(R.id.btEmoticon));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llEmoticon).getVisibility());
        final ViewPager pager = (ViewPager) chat.findViewById(R.id.container);
        waitFor("the emoticon pages", new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
            }
        });
        // The pager is moved to page 2 without smooth scrolling. The page then shown is the
        // non-decor child whose left edge equals the pager's scroll offset.
        pager.setCurrentItem(1, false);
        final View[] ninth = new View[1];
        waitFor("page 2 shown", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View page = pager.getChildAt(i);
                    ViewPager.LayoutParams lp = (ViewPager.LayoutParams) page.getLayoutParams();
                    if (!lp.isDecor && page.getLeft() == pager.getScrollX())
                        ninth[0] = page.findViewById(R.id.imageView1);
                }
                return ninth[0] != null;
            }
        });
        click(ninth[0]);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rlEmoticonView).getVisibility());
        click(chat.findViewById(R.id.btSend));
        String emoticon = Net.adminUrl + "emoticon/e9.png";
        waitForPeerGets(PacketSubType.PacketSubType_Message_Emoticon, emoticon);
        // Index 2 follows the two photos. Type 2 is the emoticon message and type 1 the photos,
        // and the preview hides after sending.
        MessageInfo last = app.messageDatabase.getMessages(peer).get(2);
        assertEquals(2, last.messageType);
        assertEquals(emoticon, last.message);
        assertEquals(View.GONE, chat.findViewById(R.id.rlEmoticonView).getVisibility());
    }

    /** A note sent from the profile card reaches her over chat, as the server delivers it, and is kept here. */
    @Test
    public void aNoteFromTheProfileCardReachesTheOtherUser() throws Exception {
        MessageItemActivity chat = open(MessageItemActivity.class, new Intent().putExtra("user_info", peer));
        // In the chat, the video call button opens her profile card; the note is sent from that
        // card.
        click(chat.findViewById(R.id.btVideoCall));
        Dialog card = shown(UserProfileDialog.class);
        click(card.findViewById(R.id.btNote));
        final Dialog note = shown(NoteDialog.class);
        final String text = "note " + nonce;
        ((EditText) note.findViewById(R.id.etNote)).setText(text);
        // Points are read before sending, so the check below expects exactly 50 fewer after it.
        int points = app.myInfo.point;
        click(note.findViewById(R.id.btSend));
        waitForPeerGets(PacketSubType.PacketSubType_Message_Text, text);
        waitFor("the note kept here", new Callable<Boolean>() {
            public Boolean call() {
                return !note.isShowing();
            }
        });
        MessageInfo kept = app.messageDatabase.getMessages(peer).get(0);
        assertEquals(text, kept.message);
        assertTrue(kept.isSent);
        assertEquals("a man pays for a note", points - 50, app.myInfo.point);
    }

    // ------------------------------------------------------------------ helpers

    private void peerSends(PacketSubType subType, PacketType type, String content) throws Exception {
        Fixtures.peerSends(peerConnection, app, peer, type, subType, content);
    }

    private void waitForPeerGets(final PacketSubType subType, final String content) throws Exception {
        waitFor("'" + content + "' at the other user", new Callable<Boolean>() {
            public Boolean call() {
                // The first packet matching type, subtype and content decides the result. It
                // counts only if it came from the app's user; otherwise this poll is false and the
                // wait continues.
                for (XmppPacket p : peerReceived)
                    if (p.type == PacketType.PacketType_Message && p.subType == subType && content.equals(p.content))
                        return p.fromUser.userId == app.myInfo.userId;
                return false;
            }
        });
    }

    /** Plays the crop screen the chat started, hands its result back, and waits for the upload's URL at her. */
    private String cropAndUpload(MessageItemActivity chat, final int sentBefore) throws Exception {
        Intent cropRequest = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropRequest.getComponent().getClassName());
        // Creating CropImageActivity with the chat's request is enough for it to set RESULT_OK.
        // That result and its intent are then fed back to the chat.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(chat).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        final String[] url = new String[1];
        waitFor("the photo's URL at the other user", new Callable<Boolean>() {
            public Boolean call() {
                // Image packets are counted, and each one with n ≥ sentBefore overwrites url. For
                // example, with sentBefore = 2 and two image packets, the first is skipped (n = 1)
                // and the second is taken (n = 2).
                int n = 0;
                for (XmppPacket p : peerReceived)
                    if (p.subType == PacketSubType.PacketSubType_Message_Image && ++n > sentBefore - 1)
                        url[0] = p.content;
                return url[0] != null;
            }
        });
        // The URL must be under the admin server's upload/3/ path. Fetching it must give HTTP 200
        // and a non-empty body, proving the upload was stored.
        assertTrue(url[0], url[0].startsWith(Net.adminUrl + "upload/3/"));
        HttpURLConnection c = (HttpURLConnection) new URL(url[0]).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentLength() > 0);
        // The photo is kept as message number sentBefore, type 1, with the URL as its text.
        MessageInfo stored = app.messageDatabase.getMessages(peer).get(sentBefore - 1);
        assertEquals(1, stored.messageType);
        assertEquals(url[0], stored.message);
        return url[0];
    }

    private <A extends Activity> A open(Class<A> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. Its controller is recorded
        // for tearDown.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens the chat's toolbar menu and taps one of its actions. */
    private void menu(MessageItemActivity chat, int action) {
        // The menu's actions are found inside flContent, where the dropdown fragment shows. The
        // menu must close after each tap.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_dropdown_menu));
        shadowOf(Looper.getMainLooper()).idle();
        click(chat.findViewById(R.id.flContent).findViewById(action));
        assertEquals("the menu closes", null, chat.getSupportFragmentManager().findFragmentByTag("dropdown_menu"));
    }

    private static void click(View view) {
        // Idling before the click runs pending layout and posted work; idling after runs what the
        // click posted.
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the yes button of the confirmation shown last. */
    private static void confirm() {
        click(shown(MessageDialog.class).findViewById(R.id.btOk));
    }

    /** The dialog of that kind shown last (the main screen may put up its notices meanwhile). */
    private static Dialog shown(Class<? extends Dialog> kind) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The search runs from the newest shown dialog backwards. If none of that kind is showing,
        // it throws AssertionError.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (kind.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return dialogs.get(i);
        throw new AssertionError("no " + kind.getSimpleName() + " shown");
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The deadline is 10 s from the first call. Every pass idles the main looper before
        // checking, so UI updates posted by network threads get applied.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The conversation row showing that nickname in a list of conversations. */
    private static View row(View root, String nickname) {
        // Only the rows a RecyclerView has laid out are searched, so a row scrolled off screen is
        // not found. Other view groups are searched depth-first, and null means no match.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++)
                if (shows(list.getChildAt(i), nickname)) return list.getChildAt(i);
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View r = row(((ViewGroup) root).getChildAt(i), nickname);
                if (r != null) return r;
            }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Views that are not VISIBLE, and everything under them, never count. A TextView counts
        // when its text contains the string anywhere.
        if (view == null || view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Whether the chat lists that message, sent by the app's user (mine) or by her. */
    private static boolean listed(ListView list, String message, boolean mine) {
        // Matches by exact text and direction, where isSent equals mine, over every adapter item,
        // including items not on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MessageInfo m = (MessageInfo) list.getAdapter().getItem(i);
            if (message.equals(m.message) && m.isSent == mine) return true;
        }
        return false;
    }

    /** How many day headers the chat shows. */
    private static int headers(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MessageInfo) list.getAdapter().getItem(i)).messageType == 11) n++;
        return n;
    }
}
