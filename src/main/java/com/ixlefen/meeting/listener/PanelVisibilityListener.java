package com.ixlefen.meeting.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener that calls onHide when the list has scrolled down past a small distance and
 * onShow when it has scrolled back up as far; used to hide and show the bottom menu.
 */
public abstract class PanelVisibilityListener extends RecyclerView.OnScrollListener {
    private static final int HIDE_THRESHOLD = 20;

    private int scrolledDistance = 0;
    private boolean panelVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (scrolledDistance > HIDE_THRESHOLD && panelVisible) {
            onHide();
            panelVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -HIDE_THRESHOLD && !panelVisible) {
            onShow();
            panelVisible = true;
            scrolledDistance = 0;
        }

        if ((panelVisible && dy > 0) || (!panelVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
