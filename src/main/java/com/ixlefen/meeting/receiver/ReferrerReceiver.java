/*
 * Saves the install referrer's code and campaign into the user's info when an INSTALL_REFERRER
 * broadcast arrives.
 */
package com.ixlefen.meeting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlefen.meeting.MyApplication;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            try {
                String referrer = intent.getStringExtra("referrer");
                Log.d("ReferrerReceiver", referrer);
                // The referrer is split on #, with the first part as the code and the second as
                // the campaign, so a#b gives code a and campaign b. Extra parts are ignored, and a
                // single part saves nothing.
                String[] referrers = referrer.split("#");
                if (referrers.length >= 2) {
                    String referrerCode = referrers[0];
                    String referrerCampaign = referrers[1];

                    MyApplication app = (MyApplication) context.getApplicationContext();
                    app.myInfo.referrerCode = referrerCode;
                    app.myInfo.referrerCampaign = referrerCampaign;
                    app.myInfo.save(app);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
