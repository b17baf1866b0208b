/*
 * Shows a paged grid or list of users fetched from the server, filtered by sex, area and a ranking
 * or latest order. onCreateView binds the views, wires the toolbar and filters in setupViews, then
 * asks for the first 50 users. Every filter change and pull-to-refresh calls loadUsers with offset
 * 0, which replaces the list; scrolling to the end calls it with the current item count, which
 * appends. The filter fields and hasMore are shared between the scroll, spinner, tab and area
 * handlers and the network callback. Between onStart and onStop the fragment listens on the event
 * bus to update the notification bell.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.BookmarkActivity;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.UserListAdapter;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.listener.PanelVisibilityListener;
import com.ixlefen.meeting.listener.UserClickListener;
import com.ixlefen.meeting.net.Net;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveUserFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";

    @BindView(R.id.btNotifications)
    ImageButton mBtNotifications;

    MyApplication app;
    MainActivity mainActivity;
    RecyclerView recyclerView;
    UserListAdapter userAdapter;
    LinearLayoutManager layoutManager;
    Spinner sexSpinner;

    SwipeRefreshLayout refreshLayout;
    private ProgressBar loadingBar;

    /**
     * Used when the fragment has no arguments; setupViews shows a single-column linear list for 1
     * or less, and a grid with this many columns otherwise.
     */
    private int columnCount = 4;
    /**
     * Also works as a paging lock: the scroll handler clears it before asking for the next page,
     * so no second page request starts until onResult sets it again (only when a full page came
     * back) or onError restores it.
     */
    private boolean hasMore = true;
    int firstVisibleItem, totalItemCount, visibleItems;

    ArrayList<UserInfo> users = new ArrayList<UserInfo>();
    /**
     * These filters go with every request and are compared again in onResult. sexFilter is the
     * spinner position minus one, so position 0 gives -1. areaFilter is -1 or 6, as set by
     * onAreaClick. rankFilter is the tag of the selected tab, 0 or 1.
     */
    int sexFilter = -1;
    int areaFilter = -1;
    int rankFilter = 0;

    public LiveUserFragment() {
    }

    public static LiveUserFragment newInstance(int columnCount) {
        LiveUserFragment fragment = new LiveUserFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there are arguments but no column-count key, getInt returns 0, which setupViews
        // treats as a linear list.
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_user, container, false);
        // Binding must come first, because setupViews sets the image of mBtNotifications.
        ButterKnife.bind(this, view);

        app = (MyApplication)getActivity().getApplicationContext();
        mainActivity = (MainActivity)getActivity();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mainActivity.setupCustomActionBar(toolbar, true);
        setupViews(view);
        // This runs after setupViews because loadUsers uses loadingBar, and its callbacks use
        // refreshLayout and userAdapter.
        loadUsers(0, 50);

        return view;
    }

    private void setupViews(View view) {
        Context context = view.getContext();

        // Get the action bar.
        ActionBar actionBar = mainActivity.getSupportActionBar();
        // The custom action bar view holds the area button. Tapping it opens the area picker with
        // the current areaFilter, and the picker's click listener leads back to onAreaClick.
        RelativeLayout layout = (RelativeLayout)actionBar.getCustomView();
        layout.findViewById(R.id.flLiveArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(LiveAreaSelectFragment.newInstance(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAreaClick(v);
                    }
                }, areaFilter));
            }
        });

        loadingBar = (ProgressBar)view.findViewById(R.id.pbLoading);

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(
                R.color.Green,
                R.color.Orange,
                R.color.Blue,
                R.color.Purple);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers(0, 50);
            }
        });

        recyclerView = (RecyclerView)view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        if (columnCount <= 1) {
            // GridLayoutManager extends LinearLayoutManager, so one field serves both layouts and
            // gives the scroll handler findFirstVisibleItemPosition.
            recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(layoutManager = new GridLayoutManager(context, columnCount));
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll can reach the end. Example: with 50 items loaded, first
                // visible 44 and 6 children on screen, 44 + 6 >= 50, so hasMore is cleared and
                // loadUsers(50, 50) asks for the next 50.
                if(dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItems = layoutManager.getChildCount();

                    if (hasMore && (firstVisibleItem + visibleItems >= totalItemCount)) {
                        hasMore = false;
                        loadUsers(totalItemCount, 50);
                    }
                }
            }

        });

        recyclerView.addOnScrollListener(new PanelVisibilityListener() {
            @Override
            public void onHide() {
                mainActivity.hideBottomMenu();
            }

            @Override
            public void onShow() {
                mainActivity.showBottomMenu();
            }
        });

        // The adapter holds the same list that loadUsers fills, so changes show only after
        // notifyDataSetChanged. userClickListener is a field set at construction, so it is already
        // assigned here.
        userAdapter = new UserListAdapter(users, userClickListener);
        recyclerView.setAdapter(userAdapter);

        FloatingActionButton actionButton = (FloatingActionButton)view.findViewById(R.id.fab);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.openVideoRandomSearch(-1);
            }
        });

        sexSpinner = (Spinner)view.findViewById(R.id.sp_sex);

        ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.item_spinner_white_text,
                getResources().getStringArray(R.array.live_list_sex));
        sexAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        sexSpinner.setAdapter(sexAdapter);
        // The spinner starts at position 2 (filter 1) when the own sex value is 0, and at position
        // 1 (filter 0) otherwise. This matches the position-minus-one rule the listener uses.
        if (app.myInfo.sex == 0) {
            sexSpinner.setSelection(2, false);
            sexFilter = 1;
        } else {
            sexSpinner.setSelection(1, false);
            sexFilter = 0;
        }

        // The selection listener is attached only in a posted runnable, after the preset selection
        // above has been made.
        sexSpinner.post(new Runnable() {
            @Override
            public void run() {
                sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        sexFilter = position - 1;
                        loadUsers(0, 50);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        // rankFilter starts at 0, the tag of the first tab. The Integer cast in onTabSelected
        // depends on every tab carrying an Integer tag.
        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.live_filter_by_ranking)
                .setTag(0));
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.live_filter_by_latest)
                .setTag(1));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                rankFilter = (Integer)tab.getTag();
                loadUsers(0, 50);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The bell shows as on when getUnreadVCallCount is above zero; onVideoNotificationsChanged
        // repeats this check on later changes.
        int unreadCount = app.messageDatabase.getUnreadVCallCount();
        mBtNotifications.setImageResource(unreadCount > 0 ? R.drawable.ic_bell_on : R.drawable.ic_bell_off);
    }

    /**
     * Any view other than ivWorld counts as the domestic choice. The title follows the choice, and
     * the list reloads from offset 0.
     */
    void onAreaClick(View view) {
        if (view.getId() == R.id.ivWorld) {
            areaFilter = -1;
            mainActivity.setTitle(R.string.live_area_world);
        } else {
            areaFilter = 6;
            mainActivity.setTitle(R.string.live_area_domestic);
        }

        loadUsers(0, 50);
    }

    /**
     * Shows the progress bar, then requests count users starting at offset with the current
     * filters. The filters are first copied into final locals, so the callback can tell whether
     * they changed while the request was in flight.
     */
    private void loadUsers(final int offset, final int count) {
        loadingBar.setVisibility(View.VISIBLE);
        final int sex = sexFilter, area = areaFilter, rank = rankFilter;

        app.net.getClubUserList(
                getContext(),
                app.myInfo.userId,
                -1,
                sexFilter,
                areaFilter,
                rankFilter,
                offset,
                count,
                new Net.ResultCallback() {
                    @Override
                    public void onError(int error, String message) {
                        // The fragment may be detached by the time an error arrives; with no
                        // context, the toast and the view updates are skipped.
                        if (getContext() == null) {
                            return;
                        }

                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        refreshLayout.setRefreshing(false);
                        loadingBar.setVisibility(View.GONE);
                        // Re-enables paging so that scrolling to the end can try again.
                        hasMore = true;
                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        Net.UserListResult userListResult = (Net.UserListResult)result;
                        // A late page asked for with other filters than the current ones is dropped.
                        if (sex != sexFilter || area != areaFilter || rank != rankFilter) return;
                        // Offset 0 marks a fresh query, so the old rows are replaced; any later
                        // offset appends the next page.
                        if (offset == 0) {
                            users.clear();
                            users.addAll(userListResult.users);
                        } else {
                            users.addAll(userListResult.users);
                        }
                        userAdapter.notifyDataSetChanged();
                        // A page shorter than requested ends paging. For example, asking for 50
                        // and getting 23 leaves hasMore false.
                        if (userListResult.users.size() >= count) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                        refreshLayout.setRefreshing(false);
                        loadingBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    private UserClickListener userClickListener = new UserClickListener() {
        @Override
        public void onUserClick(UserInfo user) {
            mainActivity.showUserActionsMenu(user);
        }
    };

    /**
     * Start bookmark list activity
     */
    @OnClick(R.id.btBookmark)
    void onBookmark() {
        Intent intent = new Intent(mainActivity, BookmarkActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop(). Keep them matched so the bus never holds this
        // fragment after it stops listening.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @OnClick(R.id.btWaitingRoom)
    void onWaitingRoom() {
        mainActivity.replaceFragment(new WaitingFragment());
    }


    /**
     * Start notification list fragment
     */
    @OnClick(R.id.btNotifications)
    void onNotifications() {
        mainActivity.replaceFragment(new VideoNotifyListFragment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoNotificationsChanged(AppEvents.NotifyChangedEvent event) {
        // A cleared event turns the bell off without querying the database; any other change
        // counts the unread entries again.
        if (event.cleared) {
            mBtNotifications.setImageResource(R.drawable.ic_bell_off);
        } else {
            int unreadCount = app.messageDatabase.getUnreadVCallCount();
            mBtNotifications.setImageResource(unreadCount > 0 ? R.drawable.ic_bell_on : R.drawable.ic_bell_off);
        }
    }
}
