/*
 * Lists recent conversations from the local message database and marks each partner as online or
 * busy using a server status query. reloadMessages rebuilds the list on resume, on the local
 * broadcast com.ixlefen.meeting.gcm.message, on incoming chat and delete events from the XMPP
 * endpoint, and on any activity result. Each rebuild then starts fetchUserStatuses, which updates
 * the same RecentMessageInfo objects when the answer arrives. The delete-all and read-all buttons
 * change the database and then send that broadcast, so the fragment's own receiver does the
 * reload. Listeners and the receiver live from onCreateView to onDestroyView.
 */
package com.ixlefen.meeting.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MessageItemActivity;
import com.ixlefen.meeting.adapter.RecentMessageAdapter2;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.view.DividerItemDecoration;
import com.ixlefen.meeting.xmpp.ChatMessageListener;
import com.ixlefen.meeting.xmpp.IncomingDeleteListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageListFragment extends Fragment implements IncomingDeleteListener, ChatMessageListener {

    private MyApplication app;
    private MainActivity activity;
    private RecyclerView recyclerView;
    private RecentMessageAdapter2 adapter;
    private ArrayList<RecentMessageInfo> recentMessages = new ArrayList<>();
    /**
     * Maps a user id to its row in recentMessages. Each fetchUserStatuses call rebuilds it, so the
     * status answer, which carries ids, can find its rows.
     */
    private HashMap<Integer, Integer> userIndexMap;

    private RecentMessageAdapter2.OnRecentMessageClickListener itemClickListener = new RecentMessageAdapter2.OnRecentMessageClickListener() {
        @Override
        public void onMessageClick(RecentMessageInfo message) {
            // The read state is changed in the database and also on the row object, so the badge
            // clears at once without a reload.
            app.messageDatabase.markMessagesRead(message.messageInfo.userInfo);
            message.unreadCount = 0;
            adapter.notifyDataSetChanged();
            Intent intent = new Intent(activity, MessageItemActivity.class);
            intent.putExtra("user_info", message.messageInfo.userInfo);
            startActivity(intent);
        }
    };

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reload everything
            reloadMessages();
        }
    };

    private void reloadMessages() {
        // reload everything
        recentMessages.clear();
        // Clearing and refilling the same list the adapter holds keeps the two in step;
        // notifyDataSetChanged then redraws the rows.
        recentMessages.addAll(app.messageDatabase.getRecentMessages(true));
        adapter.notifyDataSetChanged();
        fetchUserStatuses();
    }

    private void fetchUserStatuses() {
        // Fetch the status of each listed user.
        userIndexMap = new HashMap<Integer, Integer>();
        // The id string starts with "0" so that each id can be appended after a comma. Example:
        // rows for users 12 and 34 give "0,12,34" and the map 12 to 0, 34 to 1.
        String userIdList = "0";
        for (int i = 0; i < recentMessages.size(); i++) {
            userIdList += "," + recentMessages.get(i).messageInfo.userInfo.userId;
            userIndexMap.put(recentMessages.get(i).messageInfo.userInfo.userId, i);
        }

        app.net.getUserStatusList(getContext(), app.myInfo.userId, userIdList, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, final String message) {
            }

            @Override
            public void onResult(final Net.ApiResult result) {
                Net.UserStatusListResult statusResult = (Net.UserStatusListResult)result;
                for (int i = 0; i < statusResult.statuses.size(); i++) {
                    RecentMessageInfo recent = recentMessages.get(userIndexMap.get(statusResult.statuses.get(i).id));
                    // online is true only when the server sends exactly "Y"; busy is copied as
                    // given.
                    recent.messageInfo.userInfo.online = statusResult.statuses.get(i).online.equals("Y");
                    recent.messageInfo.userInfo.busy = statusResult.statuses.get(i).busy;
                }
                // Since activity can be terminated when receive response from server,
                // following the code can arise null pointer exception.
                // So we check its validity.
                if (getActivity() != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void registerReceiver() {
        // The receiver listens only on the app-local broadcast manager, for the same action that
        // onDeleteAll and onReadAll send.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("com.ixlefen.meeting.gcm.message"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
    }

    /**
     * Setup recycler view
     */
    private void setupList(View view) {
        recyclerView = (RecyclerView)view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        adapter = new RecentMessageAdapter2(recentMessages, itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        activity = (MainActivity)getActivity();
        // activity and app must be set before setupList and registerListeners, which depend on
        // them.
        activity.setupCustomActionBar(toolbar, false);
        app = (MyApplication)activity.getApplicationContext();
        ButterKnife.bind(this, view);
        setupList(view);
        registerListeners();
        // The receiver and the chat listeners registered in onCreateView are removed together in
        // onDestroyView().
        registerReceiver();
        return view;
    }

    @OnClick(R.id.btDeleteAll)
    void onDeleteAll() {
        MessageDialog
                .createFromResIds(
                        getContext(),
                        R.string.message_list_delete_all_title,
                        R.string.message_list_delete_all_desc,
                        R.string.common_confirm_yes,
                        R.string.common_confirm_no,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After the delete, this broadcast reaches the fragment's own
                                // receiver, which reloads the now empty list, and also reaches any
                                // other receiver of that action.
                                app.messageDatabase.deleteAllMessages();
                                Intent intent = new Intent("com.ixlefen.meeting.gcm.message");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }
                        });
    }

    @OnClick(R.id.btReadAll)
    void onReadAll() {
        MessageDialog
                .createFromResIds(
                        getContext(),
                        R.string.message_list_read_all_title,
                        R.string.message_list_read_all_desc,
                        R.string.common_confirm_yes,
                        R.string.common_confirm_no,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same pattern as delete-all: update the database, then let the
                                // broadcast trigger the reload.
                                app.messageDatabase.markAllMessagesRead();
                                Intent intent = new Intent("com.ixlefen.meeting.gcm.message");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }
                        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while another screen, such as
        // MessageItemActivity, was in front.
        reloadMessages();
    }

    @Override
    public void onDestroyView() {
        unregisterListeners();
        unregisterReceiver();
        super.onDestroyView();
    }

    /**
     * Register Listener
     */
    public void registerListeners() {
        // The fragment is added as both a message listener and a control listener, so
        // unregisterListeners must remove it from both.
        app.xmppEndPoint.addMessageListener(this);
        app.xmppEndPoint.addControlListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the request or result code is.
        reloadMessages();
    }

    @Override
    public void onTextMessage(UserInfo user, String message) {
        // Each incoming text, image, emoticon or delete event triggers a full reload plus a new
        // status query, rather than an update of a single row.
        reloadMessages();
    }

    /**
     * Unregister Listener
     */
    public void unregisterListeners() {
        app.xmppEndPoint.removeMessageListener(this);
        app.xmppEndPoint.removeControlListener(this);
    }

    @Override
    public void onImageMessage(UserInfo user, String message) {
        reloadMessages();
    }

    @Override
    public void onEmoticonMessage(UserInfo user, String message) {
        reloadMessages();
    }

    @Override
    public void onDeleteMessage(UserInfo user, String message) {
        reloadMessages();
    }
}
