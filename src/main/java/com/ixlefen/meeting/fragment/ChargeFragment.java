/*
 * Point-charging screen that shows the user's point balance, six purchase items, a Facebook-like
 * reward and two offer-wall entries. onCreateView binds the views and fills them from app.myInfo.
 * It then asks the server for the current point, cash and like status, initialises the ad SDK and
 * subscribes to point events; onDestroyView unsubscribes. Purchases are delegated to MainActivity,
 * and each PointEvent refreshes the balance text from app.myInfo.
 */
package com.ixlefen.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.everytalk.v01.R;
import com.brabelor.lib.BrabelorSession;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.dialog.FacebookLikeDialog;
import com.ixlefen.meeting.net.Net;
import com.tnkfactory.ad.TnkSession;

import java.text.NumberFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChargeFragment extends Fragment {
    @BindView(R.id.tvTitle)
    TextView m_tvTitle;
    @BindView(R.id.tvMyPoint)
    TextView m_tvMyPoint;

    private MainActivity activity;
    private MyApplication app;
    private boolean chargeDone;
    private LinearLayout fbLikeLayout;
    private TextView fbLikeText;

    /**
     * The server result overwrites app.myInfo.point and cash, and its fbLiked flag decides the
     * like item. Once liked, the label switches to charge_01 and the item stays disabled;
     * otherwise the item becomes clickable. On error nothing changes, so the item keeps the
     * disabled state set in setupViews. The callback uses fbLikeLayout and fbLikeText, so
     * setupViews must have run first.
     */
    private void loadChargeStatus() {
        if (activity == null)
            return;

        // 적립된 포인트와 충전완료 여부를 읽어온다
        app.net.getChargeInfo(activity,
                app.myInfo.userId,
                new Net.ResultCallback() {
                    @Override
                    public void onError(int code, String error) {

                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        Net.ChargeInfoResult chargeInfo = (Net.ChargeInfoResult)result;
                        app.myInfo.point = chargeInfo.point;
                        app.myInfo.cash = chargeInfo.cash;

                        chargeDone = chargeInfo.fbLiked;
                        if (chargeDone) {
                            fbLikeText.setText(R.string.charge_01);
                            fbLikeLayout.setEnabled(false);
                        } else
                            fbLikeLayout.setEnabled(true);
                    }
                });
    }

    private void showAdSyncList() {
        BrabelorSession.setUserId(String.valueOf(app.myInfo.userId));
        BrabelorSession.showAdsyncList(getActivity(), getString(R.string.charge_05));
    }

    private void showTnkAdList() {
        TnkSession.setUserName(getActivity(), String.valueOf(app.myInfo.userId));
        TnkSession.showAdList(getActivity());
    }

    private void initAdSdk() {
        BrabelorSession.init(getActivity());
        BrabelorSession.setMarket("google");
    }

    private void setupViews(View parentView) {
        // The offer walls appear only when the server_lang string is korean, ignoring case.
        // Otherwise they are made INVISIBLE, which still keeps their space in the layout.
        if (!"korean".equalsIgnoreCase(getString(R.string.server_lang))) {
            parentView.findViewById(R.id.llItemAdSync).setVisibility(View.INVISIBLE);
            parentView.findViewById(R.id.llItemTnk).setVisibility(View.INVISIBLE);
        }

        fbLikeLayout = (LinearLayout)parentView.findViewById(R.id.llItemFbLike);
        fbLikeLayout.setVisibility(View.VISIBLE);
        // Disabled until loadChargeStatus confirms the user has not liked yet, so the item cannot
        // be tapped before the status is known. The label shows the reward formatted for the
        // locale; for example, 1000 becomes 1,000P where commas group digits.
        fbLikeLayout.setEnabled(false);
        fbLikeText = (TextView)parentView.findViewById(R.id.tvItemFbLike);
        fbLikeText.setText(NumberFormat.getNumberInstance().format(app.myInfo.fbLikePoint) + "P");

	    m_tvMyPoint.setText(NumberFormat.getNumberInstance().format(app.myInfo.point));

        // 텍스트에 그림자 표시
        final float shadowRadius = 2.f;
        final float shadowDx = 2.f;
        final float shadowDy = 2.f;
        final int shadowColor = 0xFF888888;
        m_tvTitle.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call at the end of onCreateView, so point events are no longer
        // delivered to this fragment once its view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_charge, container, false);
		ButterKnife.bind(this, view);

		// activity and app must be set before setupViews and loadChargeStatus, which both read
		// app.myInfo. ButterKnife.bind above must come before setupViews, since it fills
		// m_tvMyPoint and m_tvTitle.
		activity = (MainActivity) getActivity();
		activity.getSupportActionBar().hide();
		app = (MyApplication)activity.getApplicationContext();

        setupViews(view);
        loadChargeStatus();
        initAdSdk();

        EventBus.getDefault().register(this);

		return view;
	}

	@OnClick({R.id.llItem2, R.id.llItem3, R.id.llItem4, R.id.llItem5, R.id.llItem6, R.id.llItem7, R.id.llItemAdSync, R.id.llItemFbLike, R.id.llItemTnk})
	public void onClick(View view) {
		// Item views map to product numbers offset by one: llItem2 buys product 1, and so on up to
		// llItem7, which buys product 6.
		switch (view.getId()) {
			case R.id.llItem2:
				activity.purchaseProduct(1);
				break;

			case R.id.llItem3:
			    activity.purchaseProduct(2);
				break;

			case R.id.llItem4:
				activity.purchaseProduct(3);
				break;

			case R.id.llItem5:
				activity.purchaseProduct(4);
				break;

			case R.id.llItem6:
				activity.purchaseProduct(5);
				break;

			case R.id.llItem7:
				activity.purchaseProduct(6);
				break;

            case R.id.llItemAdSync:
                showAdSyncList();
                break;

            case R.id.llItemFbLike:
                FacebookLikeDialog.create(getContext());
                break;

            case R.id.llItemTnk:
                showTnkAdList();
                break;
		}
	}

    /**
     * Runs on the main thread. The event object is not read; the balance is re-read from
     * app.myInfo.point.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyPointUpdated(AppEvents.PointEvent event) {
        m_tvMyPoint.setText(NumberFormat.getNumberInstance().format(app.myInfo.point));
    }
}
