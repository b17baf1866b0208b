/*
 * Shows a paged list of moments from the server, with pull-to-refresh, loading of further pages on
 * scroll, and three spinners that pick a category, area or friend filter. onCreateView binds the
 * views, records its start time, builds the list and spinners in setupViews and requests the first
 * page of 50. loadMoments is the only path to the server. Its callback either replaces or extends
 * the shared moments list that the adapter renders. The canLoadMore flag lets at most one
 * scroll-triggered request run at a time. Row actions from the adapter arrive in momentListener,
 * which opens, edits or deletes moments, or passes user actions to MainActivity.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemSelected;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.CreateMomentActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.activity.MomentViewActivity;
import com.ixlefen.meeting.adapter.MomentRecyclerViewAdapter;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.listener.MomentActionListener;
import com.ixlefen.meeting.listener.PanelVisibilityListener;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.view.SelectAgainSpinner;

import java.util.ArrayList;

public class MomentFragment extends Fragment {
    MyApplication app;
    MainActivity activity;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    /**
     * These scroll measurements are refreshed on every downward scroll and are read only by the
     * end-of-list check.
     */
    int visibleItemCount;
    int firstVisibleItem;
    int totalItemCount;
    LinearLayoutManager layoutManager;
    MomentRecyclerViewAdapter adapter;
    /**
     * Set to false when a scroll-triggered request starts, so further scroll events do not send
     * duplicates. It becomes true again on error or when a full page arrives, and stays false
     * after a short page, which marks the end of the data.
     */
    private boolean canLoadMore = true;

    @BindView(R.id.sp_category)
    SelectAgainSpinner mCategory;
    @BindView(R.id.sp_area)
    SelectAgainSpinner mArea;
    @BindView(R.id.sp_friend)
    SelectAgainSpinner mFriend;
    /**
     * The same list object is handed to the adapter, so each change here must be followed by
     * notifyDataSetChanged to show on screen.
     */
    ArrayList<MomentInfo> moments = new ArrayList<>();
    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;
    /**
     * These filter values go with every list request. The spinner handlers keep only one filter
     * active: choosing a category resets areaId and friendFilter to 0, and choosing an area or
     * friend filter sets selectedCategory to -1.
     */
    int selectedCategory = 0;
    int areaId = 0;
    int friendFilter = 0;
    String friendIds = "";
    /**
     * A time in milliseconds. The spinner handlers ignore selections that arrive within 1000 ms of
     * it, so the selections a Spinner reports while it is first laid out do not reload the list.
     */
    long createdTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_moment, container, false);
        ButterKnife.bind(this, root);

        // Both casts assume the fragment is attached and that its host is MainActivity, because
        // the toolbar, bottom-menu and user actions call into that activity.
        app = (MyApplication)getContext().getApplicationContext();
        activity = (MainActivity)getActivity();
        createdTime = System.currentTimeMillis();

        Toolbar toolbar = (Toolbar)root.findViewById(R.id.toolbar);
        activity.setupCustomActionBar(toolbar, false);

        // setupViews must run before loadMoments, because the load callback calls the adapter that
        // setupViews creates.
        setupViews(root);
        loadMoments(0, 50);

        ((FloatingActionButton)root.findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CreateMomentActivity.class);
                startActivity(intent);
            }
        });
        return root;
    }

    /**
     * Shows the progress bar and asks for take moments after the first skip, using the current
     * filter fields. The reply either resets the list (skip 0) or appends to it, and it updates
     * canLoadMore.
     */
    private void loadMoments(final int skip, final int take) {
        pbLoading.setVisibility(View.VISIBLE);

        app.net.getMomentList(getContext(),
                app.myInfo.userId, selectedCategory,
                areaId, friendFilter, friendIds,
                skip, take, new Net.ResultCallback() {
            @Override
            public void onError(int statusCode, String errorString) {
                // A reply can arrive after the fragment is detached. The error UI is then left
                // untouched, and canLoadMore also stays false.
                if(getContext() != null) {
                    Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
                    pbLoading.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Clears the block so that a later scroll can try the same page again.
                    canLoadMore = true;
                }
            }

            @Override
            public void onResult(Net.ApiResult result) {
                Net.MomentListResult r = (Net.MomentListResult)result;

                // Skip 0 comes from the first load, a refresh or a filter change, so the old rows
                // are dropped rather than mixed with the new results.
                if(skip == 0) {
                    moments.clear();
                }
                moments.addAll(r.moments);
                adapter.notifyDataSetChanged();

                // A full page means more rows may exist. With take 50, a reply of 50 keeps loading
                // enabled, while a reply of 23 stops further scroll loads until the next refresh
                // or filter change.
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

        // Looks up the same id that ButterKnife already bound to this field, so the field keeps
        // the same view.
        mSwipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.Green, R.color.Orange,
                R.color.Blue, R.color.Purple);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh reloads the first page with whatever filters are currently
                // selected.
                loadMoments(0, 50);
            }
        });

        mRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(context));

        // The adapter shares the moments list, and every row callback is routed to momentListener.
        adapter = new MomentRecyclerViewAdapter(moments, momentListener);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a load. Upward scrolls and layout passes with
                // dy 0 are ignored.
                if(dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount   = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    // If the first visible row is 42, 8 rows are visible and the list holds 50,
                    // then 42 + 8 >= 50, so the next page is requested with skip 50. The flag is
                    // cleared first, so later scroll events cannot send a second request.
                    if(canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        canLoadMore = false;
                        loadMoments(totalItemCount, 50);
                    }
                }
            }
        });
        // A second scroll listener hides or shows the host activity's bottom menu whenever the
        // panel listener reports a change.
        mRecyclerView.addOnScrollListener(new PanelVisibilityListener() {
            @Override
            public void onHide() {
                activity.hideBottomMenu();
            }

            @Override
            public void onShow() {
                activity.showBottomMenu();
            }
        });

        // category
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.item_spinner, getResources().getStringArray(R.array.moment_category_spinner));
        // The spinner entries come from string arrays, and the position of the chosen entry is
        // what the selection handlers turn into a filter value.
        categoryAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mCategory.setAdapter(categoryAdapter);

        // area
        ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.item_spinner, getResources().getStringArray(R.array.moment_area_spinner));
        areaAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mArea.setAdapter(areaAdapter);

        // friend
        ArrayAdapter<String> friendAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.item_spinner, getResources().getStringArray(R.array.moment_friend_spinner));
        friendAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mFriend.setAdapter(friendAdapter);
    }

    @OnItemSelected(R.id.sp_category)
    void onCategory(Spinner spinner, int position) {
        // Selections within the first second after onCreateView are dropped; see createdTime.
        if(System.currentTimeMillis() > createdTime + 1000) {
            // The category position is sent as it is, so position 0 matches the initial value of
            // selectedCategory.
            selectedCategory = position;
            areaId = 0;
            friendFilter = 0;
            loadMoments(0, 50);
        }
    }

    @OnItemSelected(R.id.sp_area)
    void onArea(Spinner spinner, int position) {
        if(System.currentTimeMillis() > createdTime + 1000) {
            selectedCategory = -1;
            // Shifted by one so that no area position maps to 0, the value the other handlers use
            // to clear the area filter. For example, position 0 sends areaId 1.
            areaId = position + 1;
            friendFilter = 0;
            loadMoments(0, 50);
        }
    }

    @OnItemSelected(R.id.sp_friend)
    void onFriend(Spinner spinner, int position) {
        if(System.currentTimeMillis() > createdTime + 1000) {
            selectedCategory = -1;
            areaId = 0;
            // Shifted by one for the same reason as areaId. Position 1 gives friendFilter 2, the
            // same value MomentFriendsFragment sends.
            friendFilter = position + 1;

            // Builds a comma-separated id string from the local database. For example, [3, 7, 12]
            // becomes "3,7,12", and an empty list leaves friendIds as "". The string is kept in
            // the field and sent with later loads, including refreshes and scroll pages.
            ArrayList<Integer> friendIdList = app.messageDatabase.getMomentUserIds();
            friendIds = "";
            for(Integer id : friendIdList) {
                if(friendIds.isEmpty()) {
                    friendIds = String.valueOf(id);
                } else {
                    friendIds += "," + id;
                }
            }
            loadMoments(0, 50);
        }
    }

    /**
     * Receives row actions from the adapter. Opening a moment fetches it from the server, deleting
     * asks for confirmation and then calls the server, and the user actions are passed on to
     * MainActivity.
     */
    private MomentActionListener momentListener = new MomentActionListener() {
        @Override
        public void onMomentClick(final MomentInfo moment) {
            // The moment is fetched again by id before it is opened, so the view screen gets the
            // server's copy instead of the list row.
            app.net.getMomentItem(activity,
                    app.myInfo.userId, moment.id, new Net.ResultCallback() {
                        @Override
                        public void onError(int statusCode, String errorString) {
                            Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResult(Net.ApiResult result) {
                            // The fragment may be detached by the time the reply arrives; then the
                            // moment is not opened.
                            if(getContext() == null) return;
                            final Net.MomentItemResult r = (Net.MomentItemResult)result;
                            Intent intent = new Intent(activity, MomentViewActivity.class);
                            // The fetched moment, not the clicked list item, is passed to the view
                            // activity.
                            intent.putExtra("moment_info", r.moment);

                            startActivity(intent);
                        }
                    });
        }
        @Override
        public void onUserImageClick(UserInfo userInfo) {
            activity.openUserImage(userInfo);
        }

        @Override
        public void onMomentDelete(final MomentInfo moment) {
            // Shows a confirmation dialog from four string resources. The delete request is sent
            // only from the dialog's click listener.
            MessageDialog.createFromResIds(activity,
                    R.string.moment_03, R.string.moment_04,
                    R.string.moment_05, R.string.moment_06,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.net.deleteMoment(activity,
                                    app.myInfo.userId, moment.id, new Net.ResultCallback() {

                                        @Override
                                        public void onError(int statusCode, String errorString) {
                                            Toast.makeText(activity, errorString, Toast.LENGTH_SHORT).show();                                        }

                                        @Override
                                        public void onResult(Net.ApiResult result) {
                                            Toast.makeText(activity, R.string.moment_07, Toast.LENGTH_SHORT).show();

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
            activity.showUserProfile(userInfo);
        }

        @Override
        public void onMomentEdit(MomentInfo moment) {
            Intent intent = new Intent(activity, CreateMomentActivity.class);
            // Editing passes the list item itself, so the edit screen starts from the local data
            // without a server fetch.
            intent.putExtra("moment_info", moment);

            startActivity(intent);
        }
        @Override
        public void onUserOptions(UserInfo userInfo) {
            activity.showUserActions(userInfo);
        }

        @Override
        public void onUserExtraAction(UserInfo userInfo) {
            // Extra user actions only show a not-implemented message.
            Toast.makeText(activity, R.string.common_not_implemented_yet, Toast.LENGTH_SHORT).show();
        }
    };
}
