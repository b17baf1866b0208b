/*
 * Lists recent conversations from app.messageDatabase and keeps the list current. Each trigger
 * calls reloadMessages, which refills the shared messages list from a fresh query and redraws. The
 * triggers are resuming, any activity result, a local com.ixlefen.meeting.gcm.message broadcast, a
 * text, emoticon, image or delete message from app.xmppEndPoint, and each confirmed menu action.
 * Listeners and the receiver are registered in onCreate and removed in onDestroy, so updates
 * arrive for the whole life of the activity, even while it is stopped. Tapping a conversation
 * marks it read and opens MessageItemActivity for that user.
 */
package com.ixlefen.meeting.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.RecentMessageAdapter2;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.view.DividerItemDecoration;
import com.ixlefen.meeting.xmpp.ChatMessageListener;
import com.ixlefen.meeting.xmpp.IncomingDeleteListener;

import java.util.ArrayList;

public class MessageListActivity extends BaseActivity
        implements IncomingDeleteListener,
        ChatMessageListener {
    private MyApplication app;

    private RecyclerView recyclerView;
    private RecentMessageAdapter2 adapter;

    private ArrayList<RecentMessageInfo> messages = new ArrayList<>();

    /**
     * Marks the tapped conversation read in the database and also zeroes the in-memory unread
     * count, so the row shows as read without a reload. It then opens the conversation, passing
     * the user as the user_info extra.
     */
    private RecentMessageAdapter2.OnRecentMessageClickListener itemClickListener =
            new RecentMessageAdapter2.OnRecentMessageClickListener() {
                @Override
                public void onMessageClick(RecentMessageInfo messageInfo) {
                    app.messageDatabase.markMessagesRead(messageInfo.messageInfo.userInfo);
                    messageInfo.unreadCount = 0;
                    adapter.notifyDataSetChanged();

                    Intent intent = new Intent(MessageListActivity.this, MessageItemActivity.class);
                    intent.putExtra("user_info", messageInfo.messageInfo.userInfo);
                    startActivity(intent);
                }
            };

    /**
     * Listens for the local "com.ixlefen.meeting.gcm.message" broadcast and reloads when one
     * arrives.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The adapter holds the same messages list that reloadMessages refills in place, so
        // notifyDataSetChanged is enough after a reload.
        adapter = new RecentMessageAdapter2(messages, itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Clears and refills the existing list rather than assigning a new one, because the adapter
     * keeps a reference to this list.
     */
    private void reloadMessages() {
        messages.clear();
        messages.addAll(app.messageDatabase.getRecentMessages(true));
        adapter.notifyDataSetChanged();
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.ixlefen.meeting.gcm.message"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Subscribes this activity to chat messages and to control (delete) messages. Paired with
     * unregisterListeners in onDestroy.
     */
    public void registerListeners() {
        app.xmppEndPoint.addMessageListener(this);
        app.xmppEndPoint.addControlListener(this);
    }

    public void unregisterListeners() {
        app.xmppEndPoint.removeMessageListener(this);
        app.xmppEndPoint.removeControlListener(this);
    }

    @Override
    public void onTextMessage(UserInfo userInfo, String message) {
        reloadMessages();
    }

    @Override
    public void onDeleteMessage(UserInfo userInfo, String message) {
        reloadMessages();
    }

    @Override
    public void onEmoticonMessage(UserInfo userInfo, String message) {
        reloadMessages();
    }

    @Override
    public void onImageMessage(UserInfo userInfo, String message) {
        reloadMessages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reloadMessages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        app = (MyApplication) getApplicationContext();

        loadBanner();

        initViews();

        // Registered after initViews so the adapter exists before any callback reaches
        // reloadMessages.
        registerListeners();
        registerReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message_list, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes the listeners and receiver that onCreate registered before the activity is torn
        // down.
        unregisterListeners();
        unregisterReceiver();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each bulk action asks for confirmation through MessageDialog. The confirm button makes
        // the database change and then reloads the list.
        if (id == R.id.action_read_all) {
            MessageDialog.createFromResIds(MessageListActivity.this,
                    R.string.message_list_read_all_title,
                    R.string.message_list_read_all_desc,
                    R.string.common_confirm_yes,
                    R.string.common_confirm_no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            app.messageDatabase.markAllMessagesRead();
                            reloadMessages();
                        }
                    });
            return true;
        } else if (id == R.id.action_delete_all) {
            MessageDialog.createFromResIds(MessageListActivity.this,
                    R.string.message_list_delete_all_title,
                    R.string.message_list_delete_all_desc,
                    R.string.common_confirm_yes,
                    R.string.common_confirm_no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            app.messageDatabase.deleteAllMessages();
                            reloadMessages();
                        }
                    });
            return true;
        } else if (id == R.id.action_unfriend_all) {
            MessageDialog.createFromResIds(MessageListActivity.this,
                    R.string.message_list_unfriend_all_title,
                    R.string.message_list_unfriend_all_desc,
                    R.string.common_confirm_yes,
                    R.string.common_confirm_no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clears the friend records, then reloads, since the recent list is
                            // read from the same database.
                            app.messageDatabase.clearFriends();
                            reloadMessages();
                        }
                    });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, which also gives the first fill after onCreate.
        reloadMessages();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

}
