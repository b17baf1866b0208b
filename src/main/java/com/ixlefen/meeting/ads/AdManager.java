package com.ixlefen.meeting.ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.everytalk.v01.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager extends AdBase
{
	private AdView bannerView = null;
	private InterstitialAd interstitialAd = null;

	public AdManager(Context context)
	{
		super(context);
	}

	@Override
	public void onResume() {
		if (bannerView != null)
			bannerView.resume();

		// Reloads on resume only when an interstitial exists and isLoaded() reports false, so a loaded ad
		// is not requested again.
		if (interstitialAd != null && !interstitialAd.isLoaded())
			loadInterstitial();
	}

	@Override
	public void showBanner(LinearLayout adLayout) {
		// Removes and destroys the old banner before building a new one, so repeated calls leave one
		// banner in the layout.
		if (bannerView != null) {
			adLayout.removeView(bannerView);
			bannerView.destroy();
			bannerView = null;
		}

		AdRequest adRequest = new AdRequest.Builder().build();
		bannerView = new AdView(context);
		bannerView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
		bannerView.setAdSize(AdSize.BANNER);
		bannerView.loadAd(adRequest);
		adLayout.addView(bannerView);
	}

	@Override
	public boolean showInterstitial(AdListener listener) {
		if (listener != null) {
			interstitialAd.setAdListener(listener);
		}
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		if (bannerView != null)
			bannerView.pause();
	}

	@Override
	public void onDestroy() {
		if (bannerView != null)
			bannerView.destroy();
	}

	@Override
	public void reloadInterstitial() {
		// Same guard as onResume: reload only when an interstitial exists and isLoaded() is false.
		if (interstitialAd != null && !interstitialAd.isLoaded()) {
			loadInterstitial();
		}
	}

	/**
	 * Must run before loadInterstitial or showInterstitial, which use interstitialAd without a
	 * null check.
	 */
	@Override
	public void initInterstitial() {
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
	}

	@Override
	public void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
		        .build();
		interstitialAd.loadAd(adRequest);
	}
}
