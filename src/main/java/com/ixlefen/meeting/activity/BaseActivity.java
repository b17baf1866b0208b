/*
 * Forbids screen capture and creates an ad controller in onCreate, then passes the activity's
 * pause, resume and destroy events on to that controller. Subclasses use the protected helpers to
 * show or reload interstitials and to place a banner. adController exists only after this onCreate
 * runs, so every helper must be called after super.onCreate.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.everytalk.v01.R;
import com.google.android.gms.ads.AdListener;
import com.ixlefen.meeting.ads.AdBase;
import com.ixlefen.meeting.ads.AdManager;

public class BaseActivity extends AppCompatActivity{

    protected boolean isKorean;

    AdBase adController;

    protected boolean showInterstitial(AdListener adListener) {
        return adController.showInterstitial(adListener);
    }

    protected void loadInterstitial() {
        adController.reloadInterstitial();
    }

    protected void loadBanner() {
        // Needs a LinearLayout with id adView in the current layout, so call this after
        // setContentView.
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        adController.showBanner(adView);
    }

    protected void refreshAds() {
        adController.initInterstitial();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of every screen built on this class.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // True only when the server_lang string resource equals "korean", ignoring case;
        // subclasses can read it.
        isKorean = "korean".equalsIgnoreCase(getString(R.string.server_lang));

        if (isKorean) {
            adController = new AdManager(this);
        } else {
            adController = new AdManager(this);
        }
    }

    @Override
    protected void onDestroy() {

        // The ad controller is released before the activity's own teardown runs.
        adController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adController.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        adController.onResume();
    }

}
