/*
 * Keeps a local SQLite cache of peer user profiles, chat messages, friend lists, blocked users and
 * video call records, and turns rows back into UserInfo, MessageInfo and VCallInfo objects. A
 * message or call points at its peer through fd_peer_user_id, while each profile is stored once in
 * tb_users under that same id. The list queries therefore join the two tables, then run a second
 * query per peer to load that peer's newest message or call. Status columns use 1 for unread and 0
 * for read, and the count and mark-read methods depend on that. Every method opens its own
 * database handle through the helper, so callers only need to construct it with a Context.
 */
package com.ixlefen.meeting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.RecentVCallInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VCallInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessageDatabase extends SQLiteOpenHelper {
    Context context;

    public MessageDatabase(Context context) {
        // Database file name and schema version 6. Raising the version makes the next open run
        // onUpgrade, which wipes every table.
        super(context, "ixlefen.db", null, 6);
        this.context = context;
    }

    /**
     * Called by SQLiteOpenHelper when the file does not exist yet, and again from onUpgrade.
     * tb_users takes the app's user id as its explicit primary key, so saveUser can find a row and
     * overwrite it by id. The other tables number their rows with AUTOINCREMENT, so a larger fd_id
     * always means a later insert. The list queries rely on that to find the newest row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table areas
        db.execSQL("CREATE TABLE tb_areas (fd_id INTEGER, fd_name TEXT);");

        // create table mottos
        db.execSQL("CREATE TABLE tb_mottos (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_name TEXT);");

        // create table users
        db.execSQL("CREATE TABLE tb_users (fd_id INTEGER PRIMARY KEY, " +
                                          "fd_nickname TEXT, " +
                                          "fd_sex INTEGER, " +
                                          "fd_birth INTEGER, " +
                                          "fd_profile_image TEXT, " +
                                          "fd_latitude FLOAT, " +
                                          "fd_longitude FLOAT, " +
                                          "flag TEXT, " +
                                          "country TEXT);");

        // create table messages
        db.execSQL("CREATE TABLE tb_messages (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                             "fd_peer_user_id TEXT, " +
                                             "fd_is_sent INTEGER, " +
                                             "fd_message TEXT, " +
                                             "fd_is_image INTEGER, " +
                                             "fd_time TEXT, " +
                                             "fd_status INTEGER, " +
                                             "fd_translate INTEGER);");

        // create table tb_friends
        db.execSQL("CREATE TABLE tb_friends (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                          "fd_user_id TEXT, fd_is_moment INTEGER);");

        // create table tb_block_users
        db.execSQL("CREATE TABLE tb_block_users (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                             "fd_user_id TEXT);");

        //create table tb_chat_request_history
        db.execSQL("CREATE TABLE tb_chat_request_history (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                                    "fd_peer_user_id TEXT, "+
                                                    "fd_type INTEGER, " +
                                                    "fd_time TEXT);");

        //create table tb_contact_users
        db.execSQL("CREATE TABLE tb_contact_users (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                                "fd_user_id TEXT);");

        //create table tb_vcalls
        db.execSQL("CREATE TABLE tb_vcalls (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "fd_peer_user_id TEXT, " +
                                "fd_time TEXT, " +
                                "fd_status INTEGER);");


    }

    /**
     * Ignores both version numbers and always drops and rebuilds everything. Any version change
     * therefore discards all cached users, messages, friends, blocks and calls.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tb_areas;");
        db.execSQL("DROP TABLE IF EXISTS tb_mottos;");
        db.execSQL("DROP TABLE IF EXISTS tb_users;");
        db.execSQL("DROP TABLE IF EXISTS tb_messages;");
        db.execSQL("DROP TABLE IF EXISTS tb_friends");
        db.execSQL("DROP TABLE IF EXISTS tb_block_users;");
        db.execSQL("DROP TABLE IF EXISTS tb_chat_request_history");
        db.execSQL("DROP TABLE IF EXISTS tb_contact_users");
        db.execSQL("DROP TABLE IF EXISTS tb_vcalls");

        // Rebuilds the schema after the drops; without this the helper would leave the database
        // with no tables.
        onCreate(db);
    }

    /**
     * Works as an upsert. It first looks for a row with the same id, then either updates every
     * profile column or inserts a new row that carries the id. Because fd_id is the primary key, a
     * second plain insert for user 42 would be rejected, so the lookup is what lets repeated saves
     * refresh the stored profile. The method returns true in every case, including when the write
     * itself fails.
     */
    public boolean saveUser(UserInfo userInfo){
        SQLiteDatabase db = this.getReadableDatabase();

        String sQuery = "SELECT * FROM tb_users WHERE fd_id = " + userInfo.userId;
        Cursor cursor = db.rawQuery(sQuery, null);
        boolean bExist = false;
        // Any returned row means the user is already stored; the row's contents are not read.
        if (cursor.moveToNext()) bExist = true;
        if (cursor != null) cursor.close();

        // The lookup used the readable handle; the update or insert below needs the writable one.
        db = this.getWritableDatabase();
        if (bExist) {
            ContentValues values = new ContentValues();
            values.put("fd_nickname", userInfo.nickname);
            values.put("fd_sex", userInfo.sex);
            values.put("fd_birth", userInfo.birth);
            values.put("fd_profile_image", userInfo.profileImage);
            values.put("fd_latitude", userInfo.latitude);
            values.put("fd_longitude", userInfo.longitude);
            values.put("flag", userInfo.flag);
            values.put("country", userInfo.country);

            // The id is bound as a string argument, and SQLite compares it against the integer key
            // column.
            db.update("tb_users", values, "fd_id=?", new String[]{String.valueOf(userInfo.userId)});
        } else {
            ContentValues values = new ContentValues();
            values.put("fd_id", userInfo.userId);
            values.put("fd_nickname", userInfo.nickname);
            values.put("fd_sex", userInfo.sex);
            values.put("fd_birth", userInfo.birth);
            values.put("fd_profile_image", userInfo.profileImage);
            values.put("fd_latitude", userInfo.latitude);
            values.put("fd_longitude", userInfo.longitude);
            values.put("flag", userInfo.flag);
            values.put("country", userInfo.country);

            db.insert("tb_users", null, values);
        }

        return true;
    }


    /**
     * Stores the status enum as its ordinal. Reading it back with MessageStatus.values()[n]
     * therefore depends on the enum constants keeping their order. Returns the new row id from
     * insertMessage.
     */
    public int saveMessage(MessageInfo messageInfo){
        return insertMessage(messageInfo.userInfo, messageInfo.messageType, messageInfo.isSent, messageInfo.message, messageInfo.status.ordinal());
    }

    /**
     * Inserts one message stamped with the current time. fd_translate starts at 0, so getMessages
     * reports new messages as not translated. Returns the row id narrowed to int;
     * SQLiteDatabase.insert yields -1 when the insert fails.
     */
    public int insertMessage(UserInfo userInfo, int nIsImage, boolean bIsSent, String sMessage, int nStatus){
        SQLiteDatabase db = this.getWritableDatabase();
        // The fixed-width "yyyy-MM-dd HH:mm:ss" text sorts in time order. getRecentVCalls parses
        // call times with the same pattern.
        String sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
        ContentValues values = new ContentValues();
        values.put("fd_peer_user_id", userInfo.userId);
        values.put("fd_is_sent", bIsSent ? 1 : 0);
        values.put("fd_message", sMessage);
        values.put("fd_is_image", nIsImage);
        values.put("fd_time", sTime);
        values.put("fd_status", nStatus);
        values.put("fd_translate", 0);

        return (int) db.insert("tb_messages", null, values);
    }

    /**
     * Counts unread messages across all peers. It returns 0 when nothing matches, since COUNT(*)
     * then reads 0.
     */
    public int getUnreadMessageCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT COUNT(*) FROM tb_messages WHERE fd_status = 1;";
        Cursor cursor = db.rawQuery(sQuery, null);
        int nCount = 0;
        if (cursor.moveToNext()) {
            nCount = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();

        return nCount;
    }

    /**
     * Does not check for an existing row, so adding the same user twice leaves two friend rows.
     * isFriend still reports true, and removeFriend deletes both rows.
     */
    public void addFriend(UserInfo userInfo, boolean bIsMoment){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_user_id", userInfo.userId);
        values.put("fd_is_moment", bIsMoment ? 1 : 0);

        db.insert("tb_friends", null, values);
    }

    /**
     * Removes messages, then profiles, for every id that has no row in tb_friends. Call rows in
     * tb_vcalls are kept. getRecentVCalls inner-joins tb_users, so calls whose profile was removed
     * here drop out of that list.
     */
    public void deleteNonFriendData(){
        SQLiteDatabase db = this.getWritableDatabase();
        String sWhereClause = "fd_peer_user_id NOT IN (SELECT fd_user_id FROM tb_friends)";
        db.delete("tb_messages", sWhereClause, null);

        // Profiles are removed only after the message delete, which reads tb_friends rather than
        // tb_users, so the two deletes do not depend on each other's results.
        sWhereClause = "fd_id NOT IN (SELECT fd_user_id FROM tb_friends)";
        db.delete("tb_users", sWhereClause, null);
    }

    public void clearFriends(){
        SQLiteDatabase db = this.getWritableDatabase();
        // AUTOINCREMENT ids start at 1, so fd_id > 0 matches every friend row. If
        // deleteNonFriendData runs afterwards, it removes all messages and profiles.
        String sWhereClause = "fd_id > 0";
        db.delete("tb_friends", sWhereClause, null);
    }

    /**
     * Returns one entry per stored user with that user's newest message and unread count.
     * MAX(tb_messages.fd_id) picks the latest insert, and the correlated subquery counts status-1
     * rows for that user. Both variants use LEFT JOINs only, so every tb_users row appears,
     * including users with no messages; GROUP BY keeps one row per user. Ordering by fd_id <> 0
     * sorts user 0 first, because false sorts before true. The rest follow newest message first,
     * so a user whose last message is row 120 comes before one whose last is row 95.
     */
    public ArrayList<RecentMessageInfo> getRecentMessages(boolean bIsMoment){
        ArrayList<RecentMessageInfo> recentMessageInfos = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String sQuery = "";
        if (bIsMoment)
            sQuery = "SELECT MAX(tb_messages.fd_id) AS message_id, tb_users.fd_id AS user_id, "
                    + "tb_users.fd_nickname AS user_nickname, "
                    + "tb_users.fd_sex AS user_sex, tb_users.fd_birth AS user_age, "
                    + "tb_users.fd_profile_image AS profile_image, tb_users.fd_latitude AS user_latitude, "
                    + "tb_users.fd_longitude AS user_longitude, tb_users.flag AS user_longitude, tb_users.country AS user_longitude, "
                    + "(SELECT COUNT(*) AS unread_number FROM tb_messages WHERE tb_messages.fd_peer_user_id = tb_users.fd_id AND tb_messages.fd_status = 1) "
                    + "FROM tb_users Left JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id "
                    + "Left JOIN tb_friends ON tb_users.fd_id = tb_friends.fd_user_id "
                    + "GROUP BY tb_users.fd_id ORDER BY tb_users.fd_id <> 0, tb_messages.fd_id desc;";
        else sQuery = "SELECT MAX(tb_messages.fd_id) AS message_id, tb_users.fd_id AS user_id, "
                + "tb_users.fd_nickname AS user_nickname, "
                + "tb_users.fd_sex AS user_sex, tb_users.fd_birth AS user_age, "
                + "tb_users.fd_profile_image AS profile_image, tb_users.fd_latitude AS user_latitude, "
                + "tb_users.fd_longitude AS user_longitude, tb_users.flag AS user_longitude, tb_users.country AS user_longitude, "
                + "(SELECT COUNT(*) AS unread_number FROM tb_messages WHERE tb_messages.fd_peer_user_id = tb_users.fd_id AND tb_messages.fd_status = 1) "
                + "FROM tb_users Left JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id "
                + "GROUP BY tb_users.fd_id ORDER BY tb_users.fd_id <> 0, tb_messages.fd_id desc;";

        // Columns are read by position 0 to 10 rather than by alias, so any change to the SELECT
        // list order must be matched in the getInt, getString and getFloat indices below.
        Cursor cursor = db.rawQuery(sQuery, null);
        while (cursor.moveToNext()){
            RecentMessageInfo recentMessageInfo = new RecentMessageInfo();
            MessageInfo messageInfo = new MessageInfo();

            int messageId = cursor.getInt(0);
            UserInfo userInfo = new UserInfo();
            userInfo.userId = cursor.getInt(1);
            userInfo.nickname = cursor.getString(2);
            userInfo.sex = cursor.getInt(3);
            userInfo.birth = cursor.getInt(4);
            userInfo.profileImage = cursor.getString(5);
            userInfo.latitude = cursor.getFloat(6);
            userInfo.longitude = cursor.getFloat(7);
            userInfo.flag = cursor.getString(8);
            userInfo.country = cursor.getString(9);

            messageInfo.userInfo = userInfo;
            messageInfo.messageId = messageId;
            // Column 10 is the unread-count subquery.
            recentMessageInfo.unreadCount = cursor.getInt(10);

            // For a user without messages, MAX is NULL and Android's cursor reads it as 0.
            // AUTOINCREMENT ids start at 1, so the lookup then finds no row and the message fields
            // keep MessageInfo's defaults.
            if(messageId >= 0) {
                sQuery = "SELECT fd_is_sent, fd_message, fd_is_image, fd_time, fd_status FROM tb_messages WHERE fd_id = " + messageId;
                Cursor messageCursor = db.rawQuery(sQuery, null);
                if (messageCursor.moveToNext()) {
                    boolean bIsSent = false;
                    if (messageCursor.getInt(0) == 1) bIsSent = true;
                    messageInfo.isSent = bIsSent;
                    messageInfo.message = messageCursor.getString(1);
                    messageInfo.messageType = messageCursor.getInt(2);
                    messageInfo.time = messageCursor.getString(3);
                    // A stored status outside the enum's range throws
                    // ArrayIndexOutOfBoundsException here.
                    messageInfo.status = MessageInfo.MessageStatus.values()[messageCursor.getInt(4)];
                }
                // Closed once per user row so that a long list does not leave one open cursor per
                // entry.
                messageCursor.close();
            }

            recentMessageInfo.messageInfo = messageInfo;
            recentMessageInfos.add(recentMessageInfo);
        }
        if (cursor != null) cursor.close();

        return recentMessageInfos;
    }

    // Pages through non-moment friends, newest friend first.
    public ArrayList<RecentMessageInfo> getFriendMessages(int nSkipped, int nCount){
        ArrayList<RecentMessageInfo> recentMessageInfos = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // The inner JOIN on tb_friends limits results to users in the friend list. The SELECT has
        // ten columns and no unread subquery, so unreadCount keeps its default.
        String sQuery = "SELECT MAX(tb_messages.fd_id) AS message_id, tb_users.fd_id AS user_id, "
                    + "tb_users.fd_nickname AS user_nickname, "
                    + "tb_users.fd_sex AS user_sex, tb_users.fd_birth AS user_age, "
                    + "tb_users.fd_profile_image AS profile_image, tb_users.fd_latitude AS user_latitude, "
                    + "tb_users.fd_longitude AS user_longitude, tb_users.flag AS user_longitude, tb_users.country AS user_longitude "
                    + "FROM tb_users Left JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id "
                    + "JOIN tb_friends ON tb_users.fd_id = tb_friends.fd_user_id ";
        // Excludes friends flagged as moment, which getMomentUserIds returns instead.
        sQuery += "WHERE tb_friends.fd_is_moment = 0 ";

            // Newest friend means the highest friend row id. For example, nSkipped 20 with nCount
            // 10 returns the 21st to 30th friends. Both numbers are concatenated into the SQL.
            sQuery += "GROUP BY tb_users.fd_id ORDER BY tb_friends.fd_id desc "
                    + "LIMIT  " + nCount + " OFFSET " + nSkipped + "; ";

        Cursor cursor = db.rawQuery(sQuery, null);
        while (cursor.moveToNext()){
            RecentMessageInfo recentMessageInfo = new RecentMessageInfo();
            MessageInfo messageInfo = new MessageInfo();

            int messageId = cursor.getInt(0);
            UserInfo userInfo = new UserInfo();
            userInfo.userId = cursor.getInt(1);
            userInfo.nickname = cursor.getString(2);
            userInfo.sex = cursor.getInt(3);
            userInfo.birth = cursor.getInt(4);
            userInfo.profileImage = cursor.getString(5);
            userInfo.latitude = cursor.getFloat(6);
            userInfo.longitude = cursor.getFloat(7);
            userInfo.flag = cursor.getString(8);
            userInfo.country = cursor.getString(9);

            messageInfo.userInfo = userInfo;
            messageInfo.messageId = messageId;

            // As in getRecentMessages, a friend with no messages yields id 0, which matches no
            // row, so the message fields stay at their defaults.
            if(messageId >= 0) {
                sQuery = "SELECT fd_is_sent, fd_message, fd_is_image, fd_time, fd_status FROM tb_messages WHERE fd_id = " + messageId;
                Cursor messageCursor = db.rawQuery(sQuery, null);
                if (messageCursor.moveToNext()) {
                    boolean bIsSent = false;
                    if (messageCursor.getInt(0) == 1) bIsSent = true;
                    messageInfo.isSent = bIsSent;
                    messageInfo.message = messageCursor.getString(1);
                    messageInfo.messageType = messageCursor.getInt(2);
                    messageInfo.time = messageCursor.getString(3);
                    // Depends on the status ordinal written by saveMessage, so the enum order must
                    // not change.
                    messageInfo.status = MessageInfo.MessageStatus.values()[messageCursor.getInt(4)];
                }
                messageCursor.close();
            }

            recentMessageInfo.messageInfo = messageInfo;
            recentMessageInfos.add(recentMessageInfo);
        }
        if (cursor != null) cursor.close();

        return recentMessageInfos;
    }

    /**
     * Loads every message exchanged with one peer. There is no ORDER BY, so the row order is
     * whatever SQLite returns. Each MessageInfo shares the same UserInfo object that was passed
     * in, rather than a copy loaded from tb_users.
     */
    public ArrayList<MessageInfo> getMessages(UserInfo userInfo){
        ArrayList<MessageInfo> messageInfos = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT fd_id, fd_peer_user_id, fd_is_sent, fd_message, fd_is_image, fd_time, fd_status, fd_translate FROM tb_messages WHERE fd_peer_user_id = ?";
        // fd_peer_user_id is a TEXT column, and the id is bound as its decimal string.
        Cursor cursor = db.rawQuery(sQuery, new String[]{String.valueOf(userInfo.userId)});
        while (cursor.moveToNext()){
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.userInfo = userInfo;
            messageInfo.messageId = cursor.getInt(0);
            boolean bIsSent = false;
            if (cursor.getInt(2) == 1) bIsSent = true;
            messageInfo.isSent = bIsSent;
            messageInfo.message = cursor.getString(3);
            messageInfo.messageType = cursor.getInt(4);
            messageInfo.time = cursor.getString(5);
            messageInfo.status = MessageInfo.MessageStatus.values()[cursor.getInt(6)];
            boolean bIsTranslated = false;
            // Only the value 1 counts as translated; any other stored value reads as false.
            if (cursor.getInt(7) == 1) bIsTranslated = true;
            messageInfo.isTranslated = bIsTranslated;
            messageInfos.add(messageInfo);
        }
        if (cursor != null) cursor.close();

        return messageInfos;
    }

    public void deleteMessages(UserInfo userInfo){
        SQLiteDatabase db = this.getWritableDatabase();
        String sWhereClause = "fd_peer_user_id = ?";
        // Deletes the peer's messages but leaves the peer's profile and friend rows in place.
        db.delete("tb_messages", sWhereClause, new String[]{String.valueOf(userInfo.userId)});
    }

    public void deleteAllMessages(){
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete("tb_messages", null, null);
    }

    /**
     * Turns every unread message into read across all peers, after which getUnreadMessageCount
     * returns 0. Rows already at 0 are untouched.
     */
    public void markAllMessagesRead(){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("fd_status", 0);
        String where = "fd_status=?";
        String[] whereArgs = new String[] {"1"};
        db.update("tb_messages", updatedValues, where, whereArgs);
    }

    /**
     * Same as markAllMessagesRead, but limited to one peer; other peers' unread counts are
     * unchanged.
     */
    public void markMessagesRead(UserInfo userInfo){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("fd_status", 0);
        String where = "fd_status=? AND fd_peer_user_id = ?";
        String[] whereArgs = new String[] {"1", String.valueOf(userInfo.userId)};
        db.update("tb_messages", updatedValues, where, whereArgs);
    }

    /**
     * Returns the user ids of friends flagged as moment. A user added twice appears twice, once
     * for each friend row.
     */
    public ArrayList<Integer> getMomentUserIds(){
        ArrayList<Integer> userIds = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT fd_user_id FROM tb_friends WHERE fd_is_moment = 1;";

        Cursor cursor = db.rawQuery(sQuery, null);
        while (cursor.moveToNext()) userIds.add(cursor.getInt(0));
        if (cursor != null) cursor.close();

        return userIds;
    }

    public void removeFriend(UserInfo userInfo){
        SQLiteDatabase db = this.getWritableDatabase();
        String sWhereClause = "fd_user_id=?";
        // Removes every friend row for the user, whether it is flagged as moment or not.
        db.delete("tb_friends", sWhereClause, new String[]{String.valueOf(userInfo.userId)});
    }

    /**
     * Returns one entry per peer that has calls, newest call first, with that peer's count of
     * status-1 calls. The inner JOIN drops calls whose peer has no tb_users row, which is why
     * addVCall saves the profile before inserting.
     */
    public ArrayList<RecentVCallInfo> getRecentVCalls(){
        ArrayList<RecentVCallInfo> recentVCallInfos = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String sQuery = "SELECT MAX(tb_vcalls.fd_id) AS vcall_id, tb_users.fd_id AS user_id, "
                + "tb_users.fd_nickname AS user_nickname, "
                + "tb_users.fd_sex AS user_sex, tb_users.fd_birth AS user_age, "
                + "tb_users.fd_profile_image AS profile_image, tb_users.fd_latitude AS user_latitude, "
                + "tb_users.fd_longitude AS user_longitude, tb_users.flag, tb_users.country, "
                + "(SELECT COUNT(*) AS unread_number FROM tb_vcalls WHERE tb_vcalls.fd_peer_user_id = tb_users.fd_id AND tb_vcalls.fd_status = 1) "
                + "FROM tb_vcalls JOIN tb_users ON tb_vcalls.fd_peer_user_id = tb_users.fd_id "
                + "GROUP BY tb_vcalls.fd_peer_user_id ORDER BY tb_vcalls.fd_id desc;";

        Cursor cursor = db.rawQuery(sQuery, null);
        while (cursor.moveToNext()){
            RecentVCallInfo recentVCallInfo = new RecentVCallInfo();
            VCallInfo vCallInfo = new VCallInfo();

            // Column 0 is the newest call's row id for the peer; it is used below to fetch that
            // call's time and status.
            int vcallId = cursor.getInt(0);
            UserInfo userInfo = new UserInfo();
            userInfo.userId = cursor.getInt(1);
            userInfo.nickname = cursor.getString(2);
            userInfo.sex = cursor.getInt(3);
            userInfo.birth = cursor.getInt(4);
            userInfo.profileImage = cursor.getString(5);
            userInfo.latitude = cursor.getFloat(6);
            userInfo.longitude = cursor.getFloat(7);
            userInfo.flag = cursor.getString(8);
            userInfo.country = cursor.getString(9);

            vCallInfo.userInfo = userInfo;
            recentVCallInfo.unreadCount = cursor.getInt(10);

            // A second query loads the time and status of the newest call found above.
            sQuery = "SELECT fd_time, fd_status FROM tb_vcalls WHERE fd_id = " + vcallId;
            Cursor vcallCursor = db.rawQuery(sQuery, null);
            if (vcallCursor.moveToNext()) {
                // Parses with the same pattern addVCall writes. If the text cannot be parsed, the
                // current time is used, so time is set whenever the call row is found.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    vCallInfo.time = dateFormat.parse(vcallCursor.getString(0));
                } catch (ParseException ex) {
                    vCallInfo.time = new Date();
                }
                // Maps the stored status through the enum ordinal; a value outside its range
                // throws.
                vCallInfo.status = VCallInfo.VCallStatus.values()[vcallCursor.getInt(1)];
            }
            recentVCallInfo.vCallInfo = vCallInfo;
            recentVCallInfos.add(recentVCallInfo);
            // Closed after each entry is added, so only the outer cursor stays open across loop
            // iterations.
            vcallCursor.close();
        }
        if (cursor != null) cursor.close();

        return recentVCallInfos;
    }

    public void clearVCalls(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears the whole call history; the stored profiles stay.
        db.delete("tb_vcalls", null, null);
    }

    /**
     * Has no duplicate check, so blocking twice adds two rows. isBlocked is true while any row
     * exists, and unblockUser removes them all.
     */
    public void blockUser(UserInfo userInfo){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_user_id", userInfo.userId);
        db.insert("tb_block_users", null, values);
    }

    /**
     * Sets every unread call to read, so getUnreadVCallCount returns 0 afterwards.
     */
    public void markAllVCallsRead(){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("fd_status", 0);
        String where = "fd_status=?";
        String[] whereArgs = new String[] {"1"};
        db.update("tb_vcalls", updatedValues, where, whereArgs);
    }

    public void unblockUser(UserInfo userInfo){
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "fd_user_id=?";
        String[] whereArgs = new String[] {String.valueOf(userInfo.userId)};
        // Deletes every block row for this user id.
        db.delete("tb_block_users", where, whereArgs);
    }

    /**
     * Counts status-1 calls across all peers; it returns 0 when there are none.
     */
    public int getUnreadVCallCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT COUNT(*) AS unread_number FROM tb_vcalls WHERE fd_status = 1;";
        Cursor cursor = db.rawQuery(sQuery, null);
        int nCount = 0;
        if (cursor.moveToNext()) {
            nCount = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();

        return nCount;
    }

    /**
     * Saves or refreshes the peer profile first, so the tb_users join in getRecentVCalls finds
     * this call. The time uses the pattern getRecentVCalls parses back.
     */
    public void addVCall(UserInfo userInfo, int nStatus){
        saveUser(userInfo);
        SQLiteDatabase db = this.getWritableDatabase();
        String sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
        ContentValues values = new ContentValues();
        values.put("fd_peer_user_id", userInfo.userId);
        values.put("fd_time", sTime);
        values.put("fd_status", nStatus);
        db.insert("tb_vcalls", null, values);
    }

    /**
     * The empty strings for groupBy, having and orderBy add no clauses. Any matching row makes the
     * result true.
     */
    public boolean isBlocked(UserInfo userInfo){
        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "fd_user_id=?";
        Cursor cursor = db.query("tb_block_users", new String[] {"fd_id"},
                sQuery, new String[]{String.valueOf(userInfo.userId)}, "", "","");

        boolean bExist = false;
        if (cursor.moveToNext()) bExist = true;
        if (cursor != null) cursor.close();

        return bExist;
    }

    /**
     * Like markAllVCallsRead, but only for one peer's unread calls.
     */
    public void markVCallsRead(UserInfo userInfo){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("fd_status", 0);
        String where = "fd_status=? AND fd_peer_user_id = ?";
        String[] whereArgs = new String[] {"1", String.valueOf(userInfo.userId)};
        db.update("tb_vcalls", updatedValues, where, whereArgs);
    }

    /**
     * True when at least one friend row exists for the user, whether it is flagged as moment or
     * not.
     */
    public boolean isFriend(UserInfo userInfo){
        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "fd_user_id=?";
        Cursor cursor = db.query("tb_friends", new String[] {"fd_id"},
                sQuery, new String[]{String.valueOf(userInfo.userId)}, "", "","");

        boolean bExist = false;
        if (cursor.moveToNext()) bExist = true;
        if (cursor != null) cursor.close();

        return bExist;
    }
}
