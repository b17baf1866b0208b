// Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Play services GCM, not served here;
// its client only talks to the Play services app). The host hands each message to the app's service that
// has the intent-filter com.google.android.c2dm.intent.RECEIVE; deliver() plays that host part.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The host's part (not a member of the real library): finds the app's GcmListenerService by its
     * RECEIVE intent-filter in the manifest, creates it and hands it the message, as Play services does
     * when a push arrives.
     */
    public static void deliver(Context context, String from, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        intent.putExtra("from", from);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
        if (services.isEmpty()) {
            throw new IllegalStateException("no service with the " + ACTION_RECEIVE + " intent-filter in the manifest");
        }
        try {
            GcmListenerService service = (GcmListenerService) Class.forName(services.get(0).serviceInfo.name).newInstance();
            service.attachBaseContext(context.getApplicationContext());
            service.onCreate();
            service.onStartCommand(intent, 0, 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            final String from = data.getString("from");
            data.remove("from");
            for (String key : new ArrayList<>(data.keySet())) {
                if (key.startsWith("google.")) data.remove(key);
            }
            // like the library: messages are handled one at a time on a worker thread
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(from, data);
                    stopSelf(startId);
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
