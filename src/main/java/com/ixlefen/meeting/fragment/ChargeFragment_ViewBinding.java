/*
 * Connects ChargeFragment's annotated fields and click method to the inflated layout. The
 * constructor looks up the two TextViews and nine clickable items, giving each item a debounced
 * listener. Each listener forwards the clicked view to target.onClick, which switches on its id.
 * Every item view is kept in a field so unbind can detach the listeners and drop the references.
 */
package com.ixlefen.meeting.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.everytalk.v01.R;

public class ChargeFragment_ViewBinding implements Unbinder {
	private ChargeFragment target;

	private View viewItem2;
	private View viewItem3;
	private View viewItem4;
	private View viewItem5;
	private View viewItem6;
	private View viewItem7;
    private View viewItemFbLike;
    private View viewItemAdSync;
    private View viewItemTnk;

	/**
	 * Uses the required lookups, so a layout missing any of these ids fails here at bind time with
	 * a message naming the field or method, rather than later with a null view.
	 */
	public ChargeFragment_ViewBinding(final ChargeFragment target, View source) {
		this.target = target;

		View view;
		target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'm_tvTitle'", TextView.class);
		target.m_tvMyPoint = Utils.findRequiredViewAsType(source, R.id.tvMyPoint, "field 'm_tvMyPoint'", TextView.class);
		view = Utils.findRequiredView(source, R.id.llItem2, "method 'onClick'");
		viewItem2 = view;
		// The debouncing listener collapses rapid repeated taps into one call. The clicked view is
		// passed through so the fragment can tell the items apart by id.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.llItem3, "method 'onClick'");
		viewItem3 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.llItem4, "method 'onClick'");
		viewItem4 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.llItem5, "method 'onClick'");
		viewItem5 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.llItem6, "method 'onClick'");
		viewItem6 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.llItem7, "method 'onClick'");
		viewItem7 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});

        view = Utils.findRequiredView(source, R.id.llItemFbLike, "method 'onClick'");
        viewItemFbLike = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });

		view = Utils.findRequiredView(source, R.id.llItemAdSync, "method 'onClick'");
		viewItemAdSync = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});

        view = Utils.findRequiredView(source, R.id.llItemTnk, "method 'onClick'");
        viewItemTnk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
	}

	/**
	 * Can run only once: the first call clears target, and a second call throws. It nulls the
	 * fragment's bound fields and removes each stored listener, so the views no longer reference
	 * the fragment.
	 */
	@Override
	public void unbind() {
		ChargeFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.m_tvTitle = null;
		target.m_tvMyPoint = null;

		viewItem2.setOnClickListener(null);
		viewItem2 = null;
		viewItem3.setOnClickListener(null);
		viewItem3 = null;
		viewItem4.setOnClickListener(null);
		viewItem4 = null;
		viewItem5.setOnClickListener(null);
		viewItem5 = null;
		viewItem6.setOnClickListener(null);
		viewItem6 = null;
		viewItem7.setOnClickListener(null);
		viewItem7 = null;
        viewItemFbLike.setOnClickListener(null);
        viewItemFbLike = null;
		viewItemAdSync.setOnClickListener(null);
		viewItemAdSync = null;
        viewItemTnk.setOnClickListener(null);
        viewItemTnk = null;
	}
}
