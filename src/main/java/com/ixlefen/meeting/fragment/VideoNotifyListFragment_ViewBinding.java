/*
 * Connects VideoNotifyListFragment to its layout. The constructor looks up the swipe-refresh
 * layout and the recycler view by id and stores them in the fragment's fields. It then gives the
 * close, background, read-all and delete-all views click listeners that call the matching fragment
 * methods. It keeps the target and those four views so unbind can detach everything; the fragment
 * binds in onCreateView and unbinds in onDestroyView.
 */
package com.ixlefen.meeting.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class VideoNotifyListFragment_ViewBinding implements Unbinder {
    private VideoNotifyListFragment target;

    private View closeView;
    private View fragmentView;
    private View readAllView;
    private View deleteAllView;

    public VideoNotifyListFragment_ViewBinding(final VideoNotifyListFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType fails if the id is absent or the view has another type; the
        // quoted text names the field in that error.
        target.m_srLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'm_srLayout'", SwipeRefreshLayout.class);
        target.m_rvVideoNotify = Utils.findRequiredViewAsType(source, R.id.rvVideoNotify, "field 'm_rvVideoNotify'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.ivClose, "method 'onClose'");
        closeView = view;
        // DebouncingOnClickListener ignores repeated clicks in quick succession, so a double tap
        // does not run onClose twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClose();
            }
        });
        view = Utils.findRequiredView(source, R.id.vwFragment, "method 'onViewClick'");
        fragmentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btReadAll, "method 'onReadAll'");
        readAllView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReadAll();
            }
        });
        view = Utils.findRequiredView(source, R.id.btDeleteAll, "method 'onDeleteAll'");
        deleteAllView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDeleteAll();
            }
        });
    }

    @Override
    public void unbind() {
        VideoNotifyListFragment target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_srLayout = null;
        target.m_rvVideoNotify = null;

        // The listeners are removed so the views no longer refer to the fragment.
        closeView.setOnClickListener(null);
        closeView = null;
        fragmentView.setOnClickListener(null);
        fragmentView = null;
        readAllView.setOnClickListener(null);
        readAllView = null;
        deleteAllView.setOnClickListener(null);
        deleteAllView = null;
    }
}
