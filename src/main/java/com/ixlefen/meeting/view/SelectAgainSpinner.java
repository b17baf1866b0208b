/*
 * Both setSelection forms work the same way: they note whether the position is already selected,
 * let the base spinner apply it, and only in that case call the listener themselves with the
 * selected view and item id, since the base spinner reports only changes.
 */
package com.ixlefen.meeting.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner that reports a selection to its OnItemSelectedListener even when the item picked is
 * the one already selected.
 */
public class SelectAgainSpinner extends AppCompatSpinner {
    public SelectAgainSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Must be read before super.setSelection, which makes the new position the current one.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        // A changed position is already reported by super, so calling here too would report it
        // twice.
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
