/*
 * Shows moments from users whose ids are stored in the local message database, with
 * pull-to-refresh and loading of further pages on scroll, but with no filter spinners. Every
 * loadMoments call rebuilds the comma-separated id list from the database and requests a page with
 * fixed filter values. The reply either replaces or extends the shared moments list. The
 * canLoadMore flag lets at most one scroll load run at a time. Row actions open dialogs or
 * activities directly, and the network callbacks check getActivity() because the fragment keeps no
 * activity reference.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.CreateMomentActivity;
import com.ixlefen.meeting.activity.MomentViewActivity;
import com.ixlefen.meeting.adapter.MomentRecyclerViewAdapter;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.NoteDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.listener.MomentActionListener;
import com.ixlefen.meeting.net.Net;

import java.util.ArrayList;

public class MomentFriendsFragment extends Fragment {
    MyApplication app;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    int visibleItemCount;
    int firstVisibleItem;
    int totalItemCount;
    LinearLayoutManager layoutManager;
    MomentRecyclerViewAdapter adapter;
    /**
     * Cleared when a scroll load starts. It becomes true again on error or after a full page, and
     * false after a short page.
     */
    private boolean canLoadMore = true;

    /**
     * Shared with the adapter, so each change must be followed by notifyDataSetChanged.
     */
    ArrayList<MomentInfo> moments = new ArrayList<>();
    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_moment_friends, container, false);
        ButterKnife.bind(this, root);

        app = (MyApplication)getContext().getApplicationContext();

        // setupViews creates the adapter that the load callback uses, so it must run first.
        setupViews(root);
        loadMoments(0, 50);
        return root;
    }

    /**
     * Shows the progress bar and requests take moments after the first skip, then replaces the
     * list on skip 0 or appends to it otherwise.
     */
    private void loadMoments(final int skip, final int take) {
        pbLoading.setVisibility(View.VISIBLE);

        // friend ids
        ArrayList<Integer> friendIdList = app.messageDatabase.getMomentUserIds();
        String friendIds = "";
        for(Integer id : friendIdList) {
            if(friendIds.isEmpty()) {
                friendIds = String.valueOf(id);
            } else {
                friendIds += "," + id;
            }
        }

        // The fixed values -1, 0 and 2 for category, area and friend filter are the ones
        // MomentFragment sends when its friend spinner is at position 1.
        app.net.getMomentList(getContext(),
                app.myInfo.userId, -1,
                0, 2, friendIds,
                skip, take, new Net.ResultCallback() {
                    @Override
                    public void onError(int statusCode, String errorString) {
                        // Error UI is skipped when the fragment is detached, and canLoadMore then
                        // stays false.
                        if(getContext() != null) {
                            Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
                            pbLoading.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            canLoadMore = true;
                        }
                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        Net.MomentListResult r = (Net.MomentListResult)result;

                        // Skip 0 comes from the first load or a refresh, so the list is replaced
                        // instead of extended.
                        if(skip == 0) {
                            moments.clear();
                        }
                        moments.addAll(r.moments);
                        adapter.notifyDataSetChanged();

                        // With take 50, a reply of 50 keeps scroll loading on, and anything
                        // shorter turns it off until the next refresh.
                        if(r.moments.size() >= take) {
                            canLoadMore = true;
                        } else {
                            canLoadMore = false;
                        }
                        pbLoading.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void setupViews(View root) {
        Context context = root.getContext();

        // Unlike MomentFragment, no second lookup is done here, so ButterKnife.bind must have run
        // before setupViews.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.Green, R.color.Orange,
                R.color.Blue, R.color.Purple);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoments(0, 50);
            }
        });

        mRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(context));
        adapter = new MomentRecyclerViewAdapter(moments, momentListener);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount   = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    // If the first visible row is 45, 5 rows are visible and the list holds 50,
                    // then 45 + 5 >= 50, so a page with skip 50 is requested. The flag is cleared
                    // first, so later scroll events cannot send a duplicate.
                    if(canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        canLoadMore = false;
                        loadMoments(totalItemCount, 50);
                    }
                }
            }
        });
    }


    /**
     * Handles row actions from the adapter with dialogs and activities started from this fragment.
     * Image clicks and extra actions do nothing.
     */
    private MomentActionListener momentListener = new MomentActionListener() {
        @Override
        public void onMomentClick(final MomentInfo moment) {
            // The moment is fetched again by id, and the server's copy is passed to
            // MomentViewActivity.
            app.net.getMomentItem(getActivity(),
                    app.myInfo.userId, moment.id, new Net.ResultCallback() {
                        @Override
                        public void onError(int statusCode, String errorString) {
                            // The reply can arrive after the fragment is detached; then it is dropped.
                            if(getActivity() == null) return;
                            Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResult(Net.ApiResult result) {
                            // A reply that arrives after the fragment is detached is dropped and
                            // no screen is opened.
                            if(getActivity() == null) return;
                            final Net.MomentItemResult r = (Net.MomentItemResult)result;
                            Intent intent = new Intent(getActivity(), MomentViewActivity.class);
                            intent.putExtra("moment_info", r.moment);

                            startActivity(intent);
                        }
                    });
        }
        @Override
        public void onUserImageClick(UserInfo userInfo) {
        }

        @Override
        public void onMomentDelete(final MomentInfo moment) {
            // A confirmation dialog from four string resources. The delete request is sent only
            // from its click listener.
            MessageDialog.createFromResIds(getActivity(),
                    R.string.moment_03, R.string.moment_04,
                    R.string.moment_05, R.string.moment_06,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.net.deleteMoment(getActivity(),
                                    app.myInfo.userId, moment.id, new Net.ResultCallback() {

                                        @Override
                                        public void onError(int statusCode, String errorString) {
                                            // The reply can arrive after the fragment is detached.
                                            if(getActivity() == null) return;
                                            Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();                                        }

                                        @Override
                                        public void onResult(Net.ApiResult result) {
                                            // The success toast needs an attached activity, but
                                            // the row is removed from the list either way.
                                            if(getActivity() != null)
                                                Toast.makeText(getActivity(), R.string.moment_07, Toast.LENGTH_SHORT).show();

                                            // remove moment and inform
                                            moments.remove(moment);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                        }
                    });
        }
        @Override
        public void onUserProfile(UserInfo userInfo) {
            // Profile taps open a NoteDialog for the user, where MomentFragment hands them to
            // MainActivity.
            NoteDialog dialog = new NoteDialog(getContext(), userInfo);
            dialog.show();
        }

        @Override
        public void onMomentEdit(MomentInfo moment) {
            Intent intent = new Intent(getActivity(), CreateMomentActivity.class);
            intent.putExtra("moment_info", moment);

            startActivity(intent);
        }
        @Override
        public void onUserOptions(final UserInfo userInfo) {
            // User options open the profile dialog through its static helper.
            UserProfileDialog.showDialog(getContext(), userInfo);
        }

        @Override
        public void onUserExtraAction(UserInfo userInfo) {
        }
    };
}
