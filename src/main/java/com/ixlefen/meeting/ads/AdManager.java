package com.ixlefen.meeting.ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.everytalk.v01.R;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e;
import com.google.android.gms.ads.h;

public class AdManager extends AdBase
{
	private e bannerView = null;
	private h interstitialAd = null;

	public AdManager(Context context)
	{
		super(context);
	}

	@Override
	public void onResume() {
		if (bannerView != null)
			bannerView.a();

		// Reloads on resume only when an interstitial exists and a() reports false, so a loaded ad
		// is not requested again.
		if (interstitialAd != null && !interstitialAd.a())
			loadInterstitial();
	}

	@Override
	public void showBanner(LinearLayout adLayout) {
		// Removes the old banner before building a new one, so repeated calls leave one banner in
		// the layout.
		if (bannerView != null) {
			adLayout.removeView(bannerView);
			bannerView = null;
		}

		c_2 adRequest = new c_2.a_2().a();
		bannerView = new e(context);
		bannerView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
		bannerView.setAdSize(d_2.a);
		bannerView.a(adRequest);
		adLayout.addView(bannerView);
	}

	@Override
	public boolean showInterstitial(com.google.android.gms.ads.a_2 listener) {
		if (listener != null) {
			interstitialAd.a(listener);
		}
		if (interstitialAd.a()) {
			interstitialAd.b();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		if (bannerView != null)
			bannerView.b();
	}

	@Override
	public void onDestroy() {
		if (bannerView != null)
			bannerView.c();
	}

	@Override
	public void reloadInterstitial() {
		// Same guard as onResume: reload only when an interstitial exists and a() is false.
		if (interstitialAd != null && !interstitialAd.a()) {
			loadInterstitial();
		}
	}

	/**
	 * Must run before loadInterstitial or showInterstitial, which use interstitialAd without a
	 * null check.
	 */
	@Override
	public void initInterstitial() {
		interstitialAd = new h(context);
		interstitialAd.a(context.getString(R.string.interstitial_ad_unit_id));
	}

	@Override
	public void loadInterstitial() {
		c_2 adRequest = new c_2.a_2()
		        .a();
		interstitialAd.a(adRequest);
	}
}
