/*
 * Checks that an install-referrer broadcast is split into a referrer code and campaign, saved in
 * MyInfo, and later sent to the API server when XmppEndPointService logs in. The test delivers the
 * broadcast, reads MyInfo back, then starts the service and polls the API server's user store
 * until this device appears.
 */
package com.ixlefen.meeting.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.TestServer;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.xmpp.XmppEndPointService;
import com.ixlefen.stub.ApiServer;
import com.ixlefen.stub.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    /**
     * Scans the stored users under the store's own monitor and gives null until a login has
     * registered this device id.
     */
    private static Store.User user(ApiServer api, String deviceId) {
        synchronized (api.store()) {
            for (Store.User u : api.store().users) {
                if (u.deviceId.equals(deviceId)) return u;
            }
        }
        return null;
    }

    @Test
    public void theInstallReferrerIsStoredAndSentWithLogin() throws Exception {
        ApiServer api = TestServer.api();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // a new install: a device the server has not seen in this run
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("referrer-" + System.nanoTime());
        // the referrer a Kakao share link carries (MainActivity.shareKakao), as the store hands it over
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.setPackage(app.getPackageName());
        // "kakaolink#42#" must come out as code "kakaolink" and campaign "42", as the assertions
        // below expect.
        intent.putExtra("referrer", "kakaolink#42#");
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast and runs the receiver before MyInfo is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        MyInfo saved = MyInfo.load(app);
        assertEquals("kakaolink", saved.referrerCode);
        assertEquals("42", saved.referrerCampaign);

        // MainActivity starts the chat service, which logs in first
        ServiceController<XmppEndPointService> service =
                Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1);
        String deviceId = AppUtils.getDeviceId(app);
        // Login runs away from the test thread, so this polls up to 1000 times at 10 ms (about 10
        // s plus idle time), idling the main looper so posted callbacks can run.
        for (int i = 0; i < 1000 && user(api, deviceId) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Store.User user = user(api, deviceId);
        assertNotNull(user);
        // The server keeps the referrer code as path and the campaign as partner.
        assertEquals("kakaolink", user.path);
        assertEquals("42", user.partner);
        service.destroy();
    }
}
