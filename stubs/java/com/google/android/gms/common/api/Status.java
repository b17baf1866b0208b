// Stand-in for com.google.android.gms.common.api.Status (Google Play services base): a call's status code
// (0 success, 6 resolution required, 8502 settings change unavailable). The stand-ins never ask for a
// resolution, so a Status here carries none to start.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
