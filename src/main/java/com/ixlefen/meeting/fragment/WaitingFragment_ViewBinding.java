/*
 * Connects WaitingFragment to its layout: it stores the country spinner in mSpCountries and wires
 * the close button to onClose through a debouncing listener. unbind clears both and throws if it
 * is called twice.
 */
package com.ixlefen.meeting.fragment;

import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class WaitingFragment_ViewBinding implements Unbinder {
    private WaitingFragment target;

    private View closeView;

    public WaitingFragment_ViewBinding(final WaitingFragment target, View source) {
        this.target = target;

        View view;
        // Fails with the quoted field name if the layout has no spinner with this id.
        target.mSpCountries = Utils.findRequiredViewAsType(source, R.id.spCountry, "field 'mSpCountries'", Spinner.class);
        view = Utils.findRequiredView(source, R.id.btClose, "method 'onClose'");
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClose();
            }
        });
    }

    @Override
    public void unbind() {
        WaitingFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSpCountries = null;

        closeView.setOnClickListener(null);
        closeView = null;
    }
}
