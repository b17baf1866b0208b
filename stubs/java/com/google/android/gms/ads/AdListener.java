// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, see AdView): told when an
// interstitial the user saw is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
