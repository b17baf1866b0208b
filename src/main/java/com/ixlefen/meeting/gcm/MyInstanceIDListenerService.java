package com.ixlefen.meeting.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A token refresh hands off to RegistrationIntentService, which fetches the new token and
 * registers it again.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and send it to the app's server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
