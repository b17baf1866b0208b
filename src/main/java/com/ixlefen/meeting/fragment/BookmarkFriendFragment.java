/*
 * Shows friend messages read from the local message database in a scrolling list, fifty rows at a
 * time. onCreateView builds the list and adapter, then loads the first page; a downward scroll
 * that reaches the end loads the next page, using the current row count as the offset. items is
 * shared by the adapter and loadItems, and canLoadMore gates paging so one end-of-list event
 * starts one load. Row buttons open a profile or note dialog for the message's user.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.RecentMessageAdapter;
import com.ixlefen.meeting.data.RecentMessageInfo;
import com.ixlefen.meeting.dialog.NoteDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;

import java.util.ArrayList;

public class BookmarkFriendFragment extends Fragment {

    MyApplication app;

    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    RecentMessageAdapter adapter;

    private ProgressBar loadingBar;

    private int columnCount = 1;
    /**
     * Set to false once a page load starts at the end of the list, and back to true when that
     * load returns a full page.
     */
    private boolean canLoadMore = true;
    /**
     * Refreshed from the layout manager on each downward scroll and read only by the end-of-list
     * test.
     */
    int totalItemCount;
    int visibleCount;
    int firstVisibleItem;

    ArrayList<RecentMessageInfo> items = new ArrayList<>();

    private RecentMessageAdapter.RecentMessageListener listener = new RecentMessageAdapter.RecentMessageListener() {
        @Override
        public void onVideoCallClick(final RecentMessageInfo recentMsg) {
            // The video-call button opens the user's profile dialog; nothing here starts a call.
            UserProfileDialog.showDialog(getContext(), recentMsg.messageInfo.userInfo);
        }

        @Override
        public void onNoteClick(RecentMessageInfo recentMsg) {
            new NoteDialog(getContext(), recentMsg.messageInfo.userInfo).show();
        }

        @Override
        public void onItemClick(RecentMessageInfo recentMsg) {

        }
    };

    /**
     * The arguments are an empty bundle, so columnCount keeps its default of 1.
     */
    public static BookmarkFriendFragment newInstance() {
        BookmarkFriendFragment fragment = new BookmarkFriendFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads one page synchronously from the database and appends it to items. An offset of 0
     * clears items first, so the initial load replaces rows instead of adding to them.
     */
    private void loadItems(int offset, int limit) {
        if(offset == 0) {
            items.clear();
        }

        ArrayList<RecentMessageInfo> page = app.messageDatabase.getFriendMessages(offset, limit);
        items.addAll(page);
        adapter.notifyDataSetChanged();
        // A full page means more may follow; a short one ends the paging.
        canLoadMore = page.size() >= limit;
    }

    private void initViews(View view) {
        Context context = view.getContext();

        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        // No step in this class shows the bar again.
        loadingBar.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        // With columnCount fixed at 1 the linear branch is taken. GridLayoutManager extends
        // LinearLayoutManager, so either branch fits the one field the scroll listener reads
        // positions from.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
            recyclerView.setLayoutManager(layoutManager);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //setup load on hitting the end of list..
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleCount = layoutManager.getChildCount();

                    if (canLoadMore) {
                        // Example: first visible row 46, 4 rows visible and 50 loaded give 50 >=
                        // 50, so the next page is read from offset 50.
                        if ( (firstVisibleItem + visibleCount) >= totalItemCount) {
                            // loadItems sets it back to true when the page it read was full.
                            canLoadMore = false;
                            loadItems(totalItemCount, 50);
                        }
                    }
                }
            }
        });

        // The adapter is set here, before onCreateView calls loadItems, which needs it to be
        // non-null.
        adapter = new RecentMessageAdapter(items, listener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark_friend, container, false);

        // app must be set before loadItems, which reads its message database.
        app = (MyApplication) getActivity().getApplicationContext();

        initViews(view);
        loadItems(0, 50);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }


}
