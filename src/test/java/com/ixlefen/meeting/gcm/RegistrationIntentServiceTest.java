/*
 * Checks that the registration service fetches a push token and gets it to three places: the "GCM"
 * shared preferences, the application's gcmToken field, and the stub API server's gcmTokens map
 * under this device's id. The test calls onHandleIntent directly on a service built by
 * Robolectric, then polls until the server holds the token.
 */
package com.ixlefen.meeting.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void thePushTokenIsFetchedAndRegisteredWithTheServer() throws Exception {
        ApiServer api = TestServer.api();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String deviceId = AppUtils.getDeviceId(app);

        // MainActivity.registerGcmToken starts the service; its worker runs onHandleIntent
        RegistrationIntentService service = Robolectric.setupService(RegistrationIntentService.class);
        service.onHandleIntent(new Intent(app, RegistrationIntentService.class));
        // Polls at most 1000 times, about 10 s of sleeps. Each pass idles the main looper so
        // posted work runs. There is no failure inside the loop, so a token that never arrives
        // shows up as the null or mismatch assertions below.
        for (int i = 0; i < 1000 && !api.store().gcmTokens.containsKey(deviceId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        String token = app.getSharedPreferences("GCM", Context.MODE_PRIVATE).getString("gcm_token", null);
        assertNotNull(token);
        assertEquals(token, app.gcmToken);
        assertEquals(token, api.store().gcmTokens.get(deviceId));
    }
}
