/*
 * Shows a paged grid of waiting users fetched through app.net, with pull-to-refresh and loading of
 * more users on scroll. onCreate reads the filter arguments, then onCreateView binds the
 * application and MainActivity, builds the views and requests the first page of 50 from offset 0.
 * Every load goes through loadUsers, whose callback fills the users list that the adapter
 * displays. The canLoadMore flag keeps the scroll listener from starting a second request while
 * one is pending or after a short page. Taps and scroll direction are passed on to MainActivity.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.UserListAdapter;
import com.ixlefen.meeting.listener.PanelVisibilityListener;
import com.ixlefen.meeting.listener.UserClickListener;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.net.Net;

import java.util.ArrayList;
import java.util.Random;

public class WaitingListFragment extends Fragment {
    MyApplication app;
    private MainActivity activity;

    private TextView countView;
    private ProgressBar loadingBar;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Forwards a tapped user to MainActivity's action menu, using activity, which onCreateView
     * sets before the adapter receives this listener.
     */
    private UserClickListener userClickListener = new UserClickListener() {
        @Override
        public void onUserClick(UserInfo user) {
            activity.showUserActionsMenu(user);
        }
    };
    RecyclerView recyclerView;
    UserListAdapter adapter;
    /**
     * Shared with the adapter: loadUsers changes this same list in place and then calls
     * notifyDataSetChanged, and the list itself is never replaced.
     */
    ArrayList<UserInfo> users = new ArrayList<>();
    /**
     * Working values that the scroll listener refreshes on each downward scroll.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Declared as LinearLayoutManager so one field can hold either layout, since GridLayoutManager
     * is a subclass with the same position queries.
     */
    LinearLayoutManager layoutManager;

    /**
     * With 3, initViews builds a three-column grid, while 1 or less would give a plain list.
     */
    private int spanCount = 3;
    /**
     * These defaults apply when no arguments were set, and both are passed unchanged to every list
     * request.
     */
    private int sexFilter = -1;
    private String countryCode = "";

    /**
     * The sex filter is stored under the "column-count" key, which onCreate reads back under the
     * same key, so the two keys must stay in step.
     */
    public static WaitingListFragment newInstance(int sexFilter, String countryCode) {
        WaitingListFragment fragment = new WaitingListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", sexFilter);
        args.putString("country-code", countryCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True when another page may be requested. The scroll listener clears it before a request, and
     * it is set again from the size of the returned page or on error.
     */
    private boolean canLoadMore = true;
    /**
     * Fetches limit users from offset with the current filters. Offset 0 replaces the list and any
     * other offset appends to it.
     */
    private void loadUsers(final int offset, final int limit) {
        loadingBar.setVisibility(View.VISIBLE);
        app.net.getWaitingUserList(getContext(), app.myInfo.userId, sexFilter, countryCode, offset, limit, new Net.ResultCallback() {
            @Override
            public void onError(int code, String message) {
                // The callback may arrive after the fragment is detached, and without a context
                // neither the toast nor the view updates run.
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    swipeRefresh.setRefreshing(false);
                    loadingBar.setVisibility(View.GONE);
                    // Re-enabled so that a later scroll can retry the page that failed.
                    canLoadMore = true;
                }
            }

            @Override
            public void onResult(Net.ApiResult result) {
                Net.UserListResult res = (Net.UserListResult) result;
                if (offset == 0) {
                    users.clear();
                    users.addAll(res.users);
                } else {
                    users.addAll(res.users);
                }
                adapter.notifyDataSetChanged();
                // A full page means more may follow. With limit 50, a result of 50 keeps paging
                // on, while 30 stops it until a refresh from offset 0 returns a full page again.
                if (res.users.size() >= limit) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                }
                swipeRefresh.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);
                // getString needs an attached fragment. The count shown is nextInt(200) + 300, a
                // value from 300 to 499, and it is not taken from the result.
                if (getActivity() != null) {
                    countView.setText(String.format(getString(R.string.waiting_01),
                            (new Random().nextInt(200) + 300)));
                }
            }
        });
    }

    private void initViews(View view) {
        Context context = view.getContext();

        countView = (TextView) view.findViewById(R.id.tvCount);
        // Shows 0 until the first result arrives.
        countView.setText(String.format(getString(R.string.waiting_01), 0));
        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);

        // Swipe refresh setup
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(
                R.color.Green,
                R.color.Orange,
                R.color.Blue,
                R.color.Purple);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener () {
            @Override
            public void onRefresh () {
                // A pull always reloads the first page, which replaces the whole list.
                loadUsers(0, 50);
            }
        });

        // Recyclerview setup
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
            recyclerView.setLayoutManager(layoutManager);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a load.
                if(dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    // Fires once the last visible position reaches the end. For example, first
                    // item 45 plus 6 visible children is 51, which is at least the total of 50, so
                    // the next page starts at offset 50.
                    if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        // Cleared before the call so that further scroll events during the request
                        // do not start duplicates.
                        canLoadMore = false;
                        loadUsers(totalItemCount, 50);
                    }
                }
            }
        });
        // A second scroll listener hides or shows MainActivity's bottom menu.
        recyclerView.addOnScrollListener(new PanelVisibilityListener() {
            @Override
            public void onHide() {
                activity.hideBottomMenu();
            }

            @Override
            public void onShow() {
                activity.showBottomMenu();
            }
        });

        adapter = new UserListAdapter(users, userClickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_content, container, false);
        // Both fields must be set before initViews and loadUsers, which use them. The casts fail
        // if the host is not a MainActivity or the application is not a MyApplication.
        app = (MyApplication)(getActivity().getApplicationContext());
        activity = (MainActivity)getActivity();
        initViews(view);

        // Each newly created view starts a fresh load of the first page.
        loadUsers(0, 50);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // onCreate runs before onCreateView, so the first load already uses these values.
            sexFilter = getArguments().getInt("column-count");
            countryCode = getArguments().getString("country-code");
        }
    }

    /**
     * The new code is always stored. A reload from offset 0 happens only when the fragment is visible;
     * otherwise the code is used by the next load.
     */
    public void setCountryCode(String code) {
        countryCode = code;
        if (isVisible()) {
            loadUsers(0, 50);
        }
    }
}
