package com.ixlefen.meeting.ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;

/**
 * The ad controller an activity holds (BaseActivity): banner and interstitial, tied to the
 * activity's lifecycle. AdManager is the AdMob one.
 */
public abstract class AdBase
{
	protected Context context;

	public AdBase(Context context)
	{
		this.context = context;
	}

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onDestroy();

	public abstract void showBanner(LinearLayout adLayout);

	/** Shows a loaded interstitial and returns true; the listener hears when it closes. */
	public abstract boolean showInterstitial(AdListener listener);

	public abstract void reloadInterstitial();

	public abstract void initInterstitial();

	public abstract void loadInterstitial();
}
