/*
 * Lists recent video calls from the local message database, each tagged with its caller's online
 * and busy status fetched from the server. onCreateView binds the views, sets up the fields,
 * adapter and refresh listener, and starts the first load. Each load reads the database, asks for
 * the statuses of all callers, and replaces the shown list when the reply or an error arrives.
 * Tapping a row marks that caller's calls read and opens the caller's profile; buttons mark all
 * read or delete all after confirmation, and these changes post a NotifyChangedEvent on the
 * EventBus. The close button and a tap on the background both pop the back stack.
 */
package com.ixlefen.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.VideoNotifyListAdapter;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.RecentVCallInfo;
import com.ixlefen.meeting.data.VCallInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.view.DividerItemDecoration;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoNotifyListFragment extends Fragment {
    MyApplication app;
    MainActivity activity;

    /**
     * Handed to the adapter in setupViews; listCalls, refresh and the bulk actions all change this
     * list in place and never replace it.
     */
    ArrayList<RecentVCallInfo> notifyList;
    VideoNotifyListAdapter adapter;

    @BindView(R.id.rvVideoNotify)
    RecyclerView m_rvVideoNotify;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout m_srLayout;
    private Unbinder unbinder;

    /**
     * Must run before setupViews, which hands notifyList to the adapter and starts a load that
     * uses app.
     */
    private void initFields() {
        app = (MyApplication) getActivity().getApplicationContext();
        activity = (MainActivity) getActivity();

        notifyList = new ArrayList<>();
    }

    private void loadNotifications() {
        final ArrayList<RecentVCallInfo> calls = app.messageDatabase.getRecentVCalls();

        // Built by each load for its own reply; maps a user id to that user's index in this
        // call's snapshot, not in notifyList.
        final HashMap<Integer, Integer> positionById = new HashMap<Integer, Integer>();
        // The id list starts with 0 and adds each caller's id after a comma, so calls from users 7
        // and 9 give "0,7,9" and no calls give "0".
        String id_str = "0";
        for (int i = 0; i < calls.size(); i ++) {
            id_str = id_str + "," + calls.get(i).vCallInfo.userInfo.userId;
            // A user id that appears in more than one call maps to its last index.
            positionById.put(calls.get(i).vCallInfo.userInfo.userId, i);
        }

        //get user status list from calls
        app.net.getUserStatusList(getContext(), app.myInfo.userId,
                id_str, new Net.ResultCallback() {
                    @Override
                    public void onError(int e_code, String e_msg) {
                        // The calls are listed without their users' status, and the error shown.
                        if( getActivity() != null) {
                            listCalls(calls);
                            Toast.makeText(getContext(), e_msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        Net.UserStatusListResult r = (Net.UserStatusListResult)result;

                        for(int i = 0; i < r.statuses.size(); i ++) {
                            // Every returned userId was sent in this load, so positionById holds it.
                            RecentVCallInfo item = calls.get(positionById.get(r.statuses.get(i).id));
                            // online is true only for the exact string "Y"; busy is copied as
                            // received.
                            item.vCallInfo.userInfo.online = (r.statuses.get(i).online.equals("Y"));
                            item.vCallInfo.userInfo.busy = r.statuses.get(i).busy;
                        }
                        //update to the list
                        if( getActivity() != null) {
                            listCalls(calls);
                        }
                    }
                });
        
    }

    /** Replaces the list, so a load that overlaps another does not list the calls twice. */
    private void listCalls(ArrayList<RecentVCallInfo> calls) {
        notifyList.clear();
        notifyList.addAll(calls);
        adapter.notifyDataSetChanged();

        // Ends the pull-to-refresh spinner. Both the success and error paths go through here.
        m_srLayout.setRefreshing(false);
    }

    private void setupViews() {

        adapter = new VideoNotifyListAdapter(getActivity(), notifyList, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mark read as..
                int position = m_rvVideoNotify.getChildAdapterPosition(view);
                openNotification(position);

            }
        });
        m_rvVideoNotify.setAdapter(adapter);

        m_rvVideoNotify.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        m_rvVideoNotify.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

      m_srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared before the request, so the list is empty until the results arrive.
                if(notifyList != null) {
                    notifyList.clear();
                    adapter.notifyDataSetChanged();
                }
                loadNotifications();
            }
        });

      // The first load runs once the adapter and the refresh listener are in place.
      loadNotifications();


    }

    /**
     * Marks the user's calls read in the database but changes only this row's status in memory,
     * then shows the profile. The event posted here carries false, while the read-all and
     * delete-all actions post true.
     */
    private void openNotification(int position) {

        app.messageDatabase.markVCallsRead(notifyList.get(position).vCallInfo.userInfo);
        notifyList.get(position).vCallInfo.status = VCallInfo.VCallStatus.VCallStatus_Read;
        adapter.notifyDataSetChanged();

        UserProfileDialog.showDialog(getContext(), notifyList.get(position).vCallInfo.userInfo);

        EventBus.getDefault().post(new AppEvents.NotifyChangedEvent(false));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_notify_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        initFields();
        setupViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views and click listeners; the views must not be used after this.
        unbinder.unbind();
    }

    @OnClick(R.id.ivClose)
    public void onClose(){
        activity.popBackStackIfNeeded();
    }

    /**
     * Tapping the fragment's background view closes it the same way as the close button.
     */
    @OnClick(R.id.vwFragment)
    void onViewClick() {
        activity.popBackStackIfNeeded();
    }

    @OnClick(R.id.btReadAll)
    void onReadAll() {
        MessageDialog.createFromResIds(getContext(), R.string.video_notify_read_all_title, R.string.video_notify_read_all_desc, R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //mark read

                app.messageDatabase.markAllVCallsRead();

                // Mirrors the database change in memory so the list redraws without a reload: each
                // row is marked read and its unread count set to zero.
                for(RecentVCallInfo item :notifyList) {
                    item.vCallInfo.status = VCallInfo.VCallStatus.VCallStatus_Read;
                    item.unreadCount = 0;
                }

                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new AppEvents.NotifyChangedEvent(true));
            }
        });
    }

    @OnClick(R.id.btDeleteAll)
    void onDeleteAll() {
        MessageDialog.createFromResIds(getContext(), R.string.video_notify_delete_all_title, R.string.video_notify_delete_all_desc, R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //remove from db
                app.messageDatabase.clearVCalls();

                //remove from UI
                notifyList.clear();
                // The list was emptied in place, so the adapter shows no rows until the next load.
                adapter.notifyDataSetChanged();

                EventBus.getDefault().post(new AppEvents.NotifyChangedEvent(true));

            }
        });
    }
}
