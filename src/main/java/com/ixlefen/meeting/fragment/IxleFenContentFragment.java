/*
 * Lists talks fetched from the server in a grid or a list, paged fifty at a time, with
 * pull-to-refresh and per-talk actions that go to MainActivity. onCreate reads the column count
 * and sort type from the arguments. onCreateView builds the views and requests the first page, and
 * the callback in loadTalks fills the shared talks list that the adapter draws. canLoadMore is
 * cleared when an end-of-list request starts and set again by the reply, and a full page allows
 * the next one. Scrolling also hides and shows the activity's bottom menu, and deleting a talk
 * asks for confirmation before asking the server.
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
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.IxleFenAdapter;
import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.listener.PanelVisibilityListener;
import com.ixlefen.meeting.listener.TalkClickListener;
import com.ixlefen.meeting.net.Net;

import java.util.ArrayList;
import java.util.Arrays;

public class IxleFenContentFragment extends Fragment {

    MyApplication app;
    private MainActivity activity;

    LinearLayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    IxleFenAdapter adapter;

    private ProgressBar loadingBar;

    /**
     * The default of 4 gives a four-column grid when there are no arguments; newInstance always
     * sets this value, and any value of 1 or less gives a plain list.
     */
    private int columnCount = 4;
    /**
     * Passed unchanged to the server with each talk-list request; this class does not interpret
     * it.
     */
    private int sortType = 0;
    private boolean canLoadMore = true;
    int totalItemCount;
    int visibleCount;
    int firstVisibleItem;

    ArrayList<TalkInfo> talks = new ArrayList<>();

    private TalkClickListener listener = new TalkClickListener() {
        @Override
        public void onUserClick(UserInfo user) {
            activity.showUserProfile(user);
        }

        @Override
        public void onImageClick(TalkInfo talk) {
            // Copies the talk's image URLs into a list and opens the viewer at the first image.
            ArrayList<String> images = new ArrayList<>(Arrays.asList(talk.imageUrls));
            activity.openImageViewer(images, 0);
        }

        @Override
        public void onUserActionsClick(UserInfo user) {
            activity.showUserActions(user);
        }

        @Override
        public void onDeleteClick(final TalkInfo talk) {
            MessageDialog.createFromResIds(getActivity(), R.string.talk_01, R.string.talk_02,
                    R.string.common_confirm_yes, R.string.common_confirm_no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The talk is removed locally only after the server confirms; errors
                            // leave it shown, with the error's message.
                            app.net.deleteTalk(getActivity(), app.myInfo.userId, talk.id, new
                                    Net.ResultCallback() {
                                        @Override
                                        public void onError(int e_code, String e_msg) {
                                            if (getContext() != null) {
                                                Toast.makeText(getContext(), e_msg, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onResult(Net.ApiResult result) {
                                            // ArrayList.remove matches by equals, so the row
                                            // removed is the one whose TalkInfo equals the clicked
                                            // talk.
                                            talks.remove(talk);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                        }
                    });

        }
    };

    /**
     * The keys written here are the ones onCreate reads back.
     */
    public static IxleFenContentFragment newInstance(int columnCount, int sortType) {
        IxleFenContentFragment fragment = new IxleFenContentFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putInt("sort", sortType);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        Context context = view.getContext();

        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.Blue, R.color.Purple, R.color.Green, R.color.Orange);
        // A refresh reuses loadTalks with offset 0. The list is cleared only when the reply
        // arrives, so the old rows stay on screen until then.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //get from beginning
                loadTalks(0, 50);
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        // GridLayoutManager extends LinearLayoutManager, so either choice fits the field the
        // paging listener reads.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
            recyclerView.setLayoutManager(layoutManager);
        }

        adapter = new IxleFenAdapter(talks, listener);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //setup load on hitting the end of list..
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleCount = layoutManager.getChildCount();

                    if (canLoadMore) {
                        // Example: with 48 talks loaded, first visible 40 and 8 visible give 48 >=
                        // 48, so talks from offset 48 are requested. canLoadMore is cleared first,
                        // so further scroll events do nothing until the reply sets it again.
                        if ((firstVisibleItem + visibleCount) >= totalItemCount) {
                            canLoadMore = false;
                            loadTalks(totalItemCount, 50);
                        }
                    }
                }
            }
        });

        // Added alongside the paging listener; a RecyclerView delivers every scroll event to both.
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
    }

    /**
     * The bar is shown before the request and hidden by either callback. offset and limit are
     * final so the callback can tell a first page, which replaces talks, from a later one, which
     * is appended.
     */
    private void loadTalks(final int offset, final int limit) {
        //show loading progress
        loadingBar.setVisibility(View.VISIBLE);

        app.net.getTalkList(getContext(), app.myInfo.userId, sortType, offset, limit,
                new Net.ResultCallback() {
                    @Override
                    public void onError(int e_code, String e_msg) {
                        // While the fragment is attached, an error resets canLoadMore, so
                        // scrolling to the end again retries the same offset.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), e_msg, Toast.LENGTH_LONG).show();
                            loadingBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                            canLoadMore = true;
                        }
                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        Net.TalkListResult r = (Net.TalkListResult) result;

                        if (offset == 0) {
                            talks.clear();
                        }

                        talks.addAll(r.talks);
                        adapter.notifyDataSetChanged();

                        // Example: with a limit of 50, a reply of 50 rows allows another page. A
                        // reply of 30 means the end was reached, and scrolling requests nothing
                        // more until a refresh returns a full page.
                        if (r.talks.size() >= limit) {
                            canLoadMore = true;
                        } else {
                            canLoadMore = false;
                        }


                        loadingBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_talk_content, container, false);

        // app and activity are set before initViews, whose listeners call into activity.
        app = (MyApplication) getActivity().getApplicationContext();
        activity = (MainActivity) getActivity();

        initViews(view);
        loadTalks(0, 50);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so columnCount is known when initViews picks the
        // layout manager. Without arguments the defaults stay.
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            sortType = getArguments().getInt("sort");
        }

    }


}
