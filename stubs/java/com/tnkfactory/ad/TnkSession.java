// Stand-in for com.tnkfactory.ad.TnkSession (TNK offerwall SDK, not served here). The user name is kept in
// the app's preferences as the SDK keeps it; with no offerwall service here, showAdList opens nothing.
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;

public class TnkSession {

    public static void setUserName(Context context, String userName) {
        context.getSharedPreferences("tnk_session", Context.MODE_PRIVATE).edit()
                .putString("user_name", userName).apply();
    }

    public static void showAdList(Activity activity) {
    }
}
