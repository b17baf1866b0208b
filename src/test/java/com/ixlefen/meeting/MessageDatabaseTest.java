/*
 * Exercises the message store the running app holds, through the same MessageDatabase instance,
 * covering chats, blocking and the video-call log. Each test feeds a few rows for two made-up
 * users and then checks the per-conversation views and the badge counts, so the expected numbers
 * below assume the store holds no other rows when a test starts.
 */
package com.ixlefen.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.RecentVCallInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VCallInfo;
import com.ixlefen.meeting.db.MessageDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The local store as the app holds it (MyApplication.messageDatabase). */
@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseTest {
    private MessageDatabase db;
    private UserInfo ann;
    private UserInfo bob;

    @Before
    public void setUp() {
        // The store is taken from the application rather than built here, so the tests see it
        // exactly as the screens do.
        db = ((MyApplication) RuntimeEnvironment.getApplication()).messageDatabase;
        ann = user(11, "ann", 1);
        bob = user(12, "bob", 0);
    }

    private static UserInfo user(int id, String nickname, int sex) {
        UserInfo u = new UserInfo();
        u.userId = id;
        u.nickname = nickname;
        u.sex = sex;
        u.country = "kr";
        return u;
    }

    /**
     * An incoming message: the sender is saved first, then a message that is not marked as sent
     * and carries the Unread status, which is what the unread counts below add up.
     */
    private void receive(UserInfo from, String text) {
        db.saveUser(from);
        db.saveMessage(new MessageInfo(from, 0, false, text, null, MessageInfo.MessageStatus.MessageStatus_Unread));
    }

    /**
     * Picks the recent-list entry whose last message belongs to the given user; throwing
     * AssertionError instead of returning null turns a missing conversation into a test failure
     * that names the user.
     */
    private RecentMessageInfo conversationWith(UserInfo u) {
        for (RecentMessageInfo r : db.getRecentMessages(false))
            if (r.messageInfo.userInfo.equals(u))
                return r;
        throw new AssertionError("no conversation with " + u.nickname);
    }

    @Test
    public void keepsTwoUsersMessagesAndCountsUnreadPerConversation() {
        receive(ann, "hi");
        receive(ann, "are you there?");
        receive(bob, "hello");
        // A sent reply stored already read, so it becomes bob's latest message without adding to
        // his unread count.
        db.insertMessage(bob, 0, true, "hello bob", MessageInfo.MessageStatus.MessageStatus_Read.ordinal());

        List<MessageInfo> annMessages = db.getMessages(ann);
        assertEquals(2, annMessages.size());
        // Messages come back oldest first, so index 1 is the second one received.
        assertEquals("are you there?", annMessages.get(1).message);
        assertEquals(2, db.getMessages(bob).size());

        // One entry per conversation, not per message: four messages from two users give two
        // entries.
        assertEquals(2, db.getRecentMessages(false).size());
        RecentMessageInfo withAnn = conversationWith(ann);
        // Both of ann's received messages are unread, and her entry shows the newer of them.
        assertEquals(2, withAnn.unreadCount);
        assertEquals("are you there?", withAnn.messageInfo.message);
        assertEquals("ann", withAnn.messageInfo.userInfo.nickname);
        RecentMessageInfo withBob = conversationWith(bob);
        // Only bob's received message counts; his entry shows the sent reply because it was stored
        // last.
        assertEquals(1, withBob.unreadCount);
        assertEquals("hello bob", withBob.messageInfo.message);
        assertTrue(withBob.messageInfo.isSent);
        // The total is the sum over conversations, 2 + 1 = 3.
        assertEquals(3, db.getUnreadMessageCount());

        db.markMessagesRead(ann);
        assertEquals(0, conversationWith(ann).unreadCount);
        // Marking one user's messages read clears only that conversation: 3 - 2 leaves bob's 1.
        assertEquals(1, db.getUnreadMessageCount());
        db.markAllMessagesRead();
        assertEquals(0, db.getUnreadMessageCount());
        // Index 0 is bob's received message, the one still unread before markAllMessagesRead.
        assertEquals(MessageInfo.MessageStatus.MessageStatus_Read, db.getMessages(bob).get(0).status);

        db.deleteMessages(ann);
        assertEquals(0, db.getMessages(ann).size());
        // Deleting is per user, so bob's two messages stay.
        assertEquals(2, db.getMessages(bob).size());
    }

    @Test
    public void blocksAndUnblocksAUser() {
        db.blockUser(ann);
        assertTrue(db.isBlocked(ann));
        assertFalse(db.isBlocked(bob));

        db.unblockUser(ann);
        assertFalse(db.isBlocked(ann));
    }

    @Test
    public void logsVideoCallsWithUnreadBadge() {
        // Call statuses are passed as enum ordinals.
        db.addVCall(ann, VCallInfo.VCallStatus.VCallStatus_Unread.ordinal());
        db.addVCall(ann, VCallInfo.VCallStatus.VCallStatus_Unread.ordinal());
        db.addVCall(bob, VCallInfo.VCallStatus.VCallStatus_Read.ordinal());
        assertEquals(2, db.getUnreadVCallCount());

        List<RecentVCallInfo> calls = db.getRecentVCalls();
        assertEquals(2, calls.size());
        // The newest call comes first: bob's was logged last, so it heads the list even though it
        // is read.
        RecentVCallInfo newest = calls.get(0);
        assertEquals(bob, newest.vCallInfo.userInfo);
        assertEquals(VCallInfo.VCallStatus.VCallStatus_Read, newest.vCallInfo.status);
        RecentVCallInfo fromAnn = calls.get(1);
        // Both of ann's calls fold into one entry with a count of 2.
        assertEquals(2, fromAnn.unreadCount);
        assertEquals(VCallInfo.VCallStatus.VCallStatus_Unread, fromAnn.vCallInfo.status);
        // The call time is stamped when addVCall runs, so it must lie within the last minute.
        assertTrue(System.currentTimeMillis() - fromAnn.vCallInfo.time.getTime() < 60000);

        db.markVCallsRead(ann);
        // ann's calls were the only unread ones, so the total drops from 2 to 0.
        assertEquals(0, db.getUnreadVCallCount());
        db.clearVCalls();
        assertEquals(0, db.getRecentVCalls().size());
    }
}
