/*
 * Shows the user's history entries in a paged list that a toolbar spinner switches between two
 * kinds, pull-to-refresh reloads, and scrolling to the end extends. Spinner selection, refresh and
 * the scroll listener all call loadHistory, which asks app.net for up to 50 entries for
 * app.myInfo.userId and the current historyType. Results land in the shared items list that
 * HistoryAdapter renders. An offset of 0 replaces the list and any other offset appends. The
 * canLoadMore flag is cleared when scrolling starts a request and set again from the page size or
 * on error, so scrolling issues one next-page request at a time.
 */
package com.ixlefen.meeting.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.HistoryAdapter;
import com.ixlefen.meeting.data.CallHistory;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.view.DividerItemDecoration;

import java.text.NumberFormat;
import java.util.ArrayList;

public class HistoryListActivity extends BaseActivity {
    private MyApplication app;

    private TextView titleText;
    private ProgressBar loadingBar;
    SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private HistoryAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * Index of the history kind last requested. 0 shows the history_point title and any other
     * value shows history_cash (see onItemSelected). Refresh and paging reuse it so they reload
     * the same kind.
     */
    private int historyType = 0;
    /**
     * True when scrolling may request another page. Cleared when the scroll listener starts a
     * request, and restored from the result size or on error.
     */
    private boolean canLoadMore = true;

    /**
     * Scratch values that the scroll listener fills from the layout manager on each downward
     * scroll.
     */
    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;

    private ArrayList<CallHistory> items = new ArrayList<>();

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // Built with the toolbar's context so the dropdown follows the toolbar theme through
        // HistoryTypeAdapter.
        spinner.setAdapter(new HistoryTypeAdapter(toolbar.getContext(),
                getResources().getStringArray(R.array.history_type)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                titleText.setText(position == 0 ? R.string.history_point : R.string.history_cash);
                // Changing the kind restarts at offset 0, so the shown list is replaced with the
                // first 50 entries of the new kind.
                loadHistory(position, 0, 50);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Preselects the kind stored in app.myInfo.historyType, without animation.
        spinner.setSelection(app.myInfo.historyType, false);

        TextView tv = (TextView) findViewById(R.id.tvPoint);
        // Formats the balance with the default locale's grouping, e.g. 12345 is shown as 12,345 in
        // an English locale.
        tv.setText(NumberFormat.getNumberInstance().format(app.myInfo.point));

        tv = (TextView) findViewById(R.id.tvCash);
        tv.setText(NumberFormat.getNumberInstance().format(app.myInfo.cash));

        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.history_point);

        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.Blue, R.color.Purple,
                R.color.Green, R.color.Orange);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the first page of the currently selected kind, replacing the
                // list.
                loadHistory(historyType, 0, 50);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        adapter = new HistoryAdapter(items);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (positive dy) can trigger paging. Upward scrolls and calls
                // with dy 0 are ignored.
                if (dy <= 0) {
                    return;
                }

                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();

                // Load the next page once the end of the list is reached
                if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    // Cleared before the request so later scroll events don't start duplicate
                    // loads while this one is pending. Example: with 50 items, first visible 42
                    // and 8 visible, 42 + 8 >= 50, so the next page is requested.
                    canLoadMore = false;
                    // The current item count is passed as the offset, so the next page starts
                    // after the entries already shown, e.g. offset 50 after one full page.
                    loadHistory(historyType, totalItemCount, 50);
                }
            }
        });
    }

    /**
     * Requests one page of the given kind starting at offset. historyType is updated at once so
     * the callback can tell whether the user has switched kinds since. The loading bar stays
     * visible until a result or error arrives.
     */
    private void loadHistory(final int type, final int offset, final int limit) {
        historyType = type;
        loadingBar.setVisibility(View.VISIBLE);

        app.net.getHistoryList(this, app.myInfo.userId, historyType, offset, limit,
                new Net.ResultCallback() {
                    @Override
                    public void onResult(Net.ApiResult response) {
                        Net.HistoryListResult result = (Net.HistoryListResult) response;
                        // A late page of a type the user has since switched away from is dropped.
                        if (type != historyType) return;

                        // Offset 0 means a fresh load (a kind change or a refresh), so the old
                        // entries are discarded. Later pages are appended.
                        if (offset == 0) {
                            items.clear();
                        }
                        items.addAll(result.histories);

                        adapter.notifyDataSetChanged();

                        // A full page (e.g. 50 of 50) means more may exist. A short page (e.g. 17)
                        // marks the end, and scrolling stops requesting.
                        if (result.histories.size() >= limit) {
                            canLoadMore = true;
                        } else {
                            canLoadMore = false;
                        }

                        loadingBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(int code, String message) {
                        Toast.makeText(HistoryListActivity.this, message, Toast.LENGTH_LONG).show();
                        loadingBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        // Re-enables paging after a failure, so scrolling to the end again retries
                        // the request.
                        canLoadMore = true;
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_list);

        app = (MyApplication) getApplicationContext();

        loadBanner();

        initViews();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Spinner adapter for the kind names. It delegates dropdown theming to
     * ThemedSpinnerAdapter.Helper, so dropdown rows are inflated with the theme the Spinner sets
     * rather than the adapter context's theme.
     */
    private static class HistoryTypeAdapter extends ArrayAdapter<String>
            implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper helper;

        public HistoryTypeAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            helper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // Reuses a recycled row when one is given, so only new rows are inflated.
            if (convertView == null) {
                // Inflate the drop down using the helper's LayoutInflater
                LayoutInflater inflater = helper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return helper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            helper.setDropDownViewTheme(theme);
        }
    }
}
