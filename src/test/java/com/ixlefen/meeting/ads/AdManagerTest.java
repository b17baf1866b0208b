package com.ixlefen.meeting.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void closingTheInterstitialRunsTheCodeAfterIt() throws Exception {
        // as BaseActivity joins it: refreshAds, then onResume loads the interstitial
        AdManager adManager = new AdManager(RuntimeEnvironment.getApplication());
        adManager.initInterstitial();
        adManager.onResume();
        shadowOf(Looper.getMainLooper()).idle();

        final boolean[] finished = {false};
        boolean shown = adManager.showInterstitial(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finished[0] = true;
            }
        });
        assertTrue(shown);
        for (int i = 0; i < 1000 && !finished[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(finished[0]);
    }
}
