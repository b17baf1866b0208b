package com.ixlefen.meeting.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.MyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void theInstallReferrerIsStored() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // the referrer a Kakao share link carries (MainActivity.shareKakao), as the store hands it over
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.setPackage(app.getPackageName());
        intent.putExtra("referrer", "kakaolink#42#");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        MyInfo saved = MyInfo.load(app);
        assertEquals("kakaolink", saved.referrerCode);
        assertEquals("42", saved.referrerCampaign);
    }
}
