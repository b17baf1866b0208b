/*
 * Obtains a GCM registration token on the IntentService worker thread, records it and subscribes
 * it to the global topic. onHandleIntent fetches the token and passes it to storeToken, which
 * sends it to the server and saves it with the app version code in the GCM preferences. It then
 * subscribes the token to each topic, and any failure is logged and ends the attempt.
 */
package com.ixlefen.meeting.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.everytalk.v01.R;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.utils.AppUtils;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * app.gcmToken is set even to a null or empty value, but the server update and the preferences
     * write happen only for a non-empty token.
     */
    private void storeToken(String value) {
        MyApplication app = (MyApplication)getApplicationContext();
        app.gcmToken = value;

        if (value != null && !value.isEmpty()) {
            app.net.updateGcmToken(this, AppUtils.getDeviceId(app), value, null);

            SharedPreferences gcmPrefs = getSharedPreferences("GCM", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = gcmPrefs.edit();
            // The version code is saved next to the token, recording which build stored it.
            editor.putInt("version_code", AppUtils.getVersionCode(this));
            editor.putString("gcm_token", value);
            editor.commit();
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if a subscription fails
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Topic names get the /topics/ prefix, so global becomes /topics/global.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            // The token is stored before the topics are subscribed, so a failed subscription still
            // leaves it saved.
            Log.i("RegIntentService", "GCM Registration Token received");

            // Store token
            storeToken(token);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }
    }
}
