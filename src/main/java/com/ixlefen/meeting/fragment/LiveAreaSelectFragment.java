/*
 * Overlay for choosing the live list area, either world or domestic. The caller passes a listener
 * and the current selection through newInstance. Tapping a button highlights it, notifies the
 * listener with the tapped image view and pops the overlay off the back stack; tapping the
 * background only pops it.
 */
package com.ixlefen.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;

public class LiveAreaSelectFragment extends Fragment {
	MainActivity activity;
	MyApplication app;
	View.OnClickListener listener;
	/**
	 * -1 means world; any other value is shown as domestic.
	 */
	int selectedArea = -1;

	@BindView(R.id.ivWorld)
	ImageView m_ivWorld;
	@BindView(R.id.ivDomestic)
	ImageView m_ivDomestic;

	/**
	 * The listener is optional, since both button handlers check it for null before calling it.
	 */
	public static LiveAreaSelectFragment newInstance(View.OnClickListener listener, int selectedArea) {
		LiveAreaSelectFragment fragment = new LiveAreaSelectFragment();
		fragment.listener = listener;
		fragment.selectedArea = selectedArea;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_live_area_select, container, false);
		ButterKnife.bind(this, view);

		app = (MyApplication)getContext().getApplicationContext();
		activity = (MainActivity)getActivity();

        updateFilterImages();

		return view;
	}

    void updateFilterImages() {
        if (selectedArea == -1) {
            m_ivWorld.setImageResource(R.drawable.btn_filter_select);
            m_ivDomestic.setImageResource(R.drawable.btn_filter_default);
        } else {
            m_ivWorld.setImageResource(R.drawable.btn_filter_default);
            m_ivDomestic.setImageResource(R.drawable.btn_filter_select);
        }
    }

	/**
	 * Tapping the area outside the buttons dismisses the overlay without notifying the listener.
	 */
	@OnClick(R.id.vwFragment)
	void onViewClick() {
		activity.popBackStackIfNeeded();
	}

	@OnClick(R.id.btWorld)
	void onWorld() {
		m_ivWorld.setImageResource(R.drawable.btn_filter_select);
		m_ivDomestic.setImageResource(R.drawable.btn_filter_default);

		// The listener receives m_ivWorld itself, so the caller tells world from domestic by which
		// view arrives.
		if (listener != null)
			listener.onClick(m_ivWorld);
		activity.popBackStackIfNeeded();
	}

	@OnClick(R.id.btDomestic)
	void onDomestic() {
		m_ivWorld.setImageResource(R.drawable.btn_filter_default);
		m_ivDomestic.setImageResource(R.drawable.btn_filter_select);

		if (listener != null)
			listener.onClick(m_ivDomestic);
		activity.popBackStackIfNeeded();
	}
}
