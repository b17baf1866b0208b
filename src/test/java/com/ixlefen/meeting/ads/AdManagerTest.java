/*
 * Checks that leaving a moment screen with Back first shows an interstitial ad, and finishes the
 * activity only once that ad closes. The moment is created through the test API and read back from
 * its list, so the id and creation date handed to the screen match the server's.
 */
package com.ixlefen.meeting.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixlefen.meeting.activity.MomentViewActivity;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.fragment.Fixtures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void closingTheInterstitialRunsTheCodeAfterIt() throws Exception {
        int me = Fixtures.register("Mina", 1, "kr");
        Fixtures.login(me);
        Fixtures.call("moment/create", "uid", String.valueOf(me), "category", "1", "title", "Sunset",
                "desc", "from the hill", "image_urls", "http://127.0.0.1/s.jpg");
        // The new moment is this user's only one, so it is row 0. Its id and create_date are
        // copied into the MomentInfo passed to the screen.
        JSONObject row = ((JSONArray) Fixtures.call("moment/getList", "uid", String.valueOf(me),
                "sort", "0", "offset", "0", "limit", "10")).getJSONObject(0);
        MomentInfo moment = new MomentInfo();
        moment.id = row.getInt("id");
        moment.title = "Sunset";
        moment.desc = "from the hill";
        moment.imageUrls = new String[]{"http://127.0.0.1/s.jpg"};
        moment.createDate = row.getString("create_date");
        moment.user = Fixtures.user(me);

        // refreshAds in onCreate and BaseActivity.onResume load the interstitial
        final MomentViewActivity a = Robolectric.buildActivity(MomentViewActivity.class,
                new Intent().putExtra("moment_info", moment)).setup().get();
        // Back shows the ad; the screen closes only when the ad does
        a.onBackPressed();
        // Right after Back the activity is still open; it finishes only when the ad closes.
        assertFalse(a.isFinishing());
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertTrue(a.isFinishing());
    }
}
