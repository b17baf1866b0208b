package com.ixlefen.meeting.view;

import android.content.Context;

/**
 * Divider between list rows (the theme's listDivider); orientation 1 is vertical.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
