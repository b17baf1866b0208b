package com.brabelor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.api.BaseResult;

/**
 * The error toast of the offerwall screens, and the "app command" a detail page sends as a JS alert:
 * a market link ("market://details?id=<package>"), which opens the app when it is installed and its
 * store page otherwise.
 */
public class Utils {
    private static final String APP_COMMAND = "market://details?id=";

    private Activity mActivity;
    private PackageManager mPackageManager;
    private String mCommand;

    public Utils(Activity activity, PackageManager packageManager, WebView webView) {
        mActivity = activity;
        mPackageManager = packageManager;
    }

    public static void showErrorToast(Context context, BaseResult result) {
        String message = result.getResultMesg();
        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.err_network);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True for an app command; it is kept for doAlert.
     */
    public boolean isAppCommand(String message) {
        if (message != null && message.startsWith(APP_COMMAND)) {
            mCommand = message;
            return true;
        }
        return false;
    }

    public void doAlert() {
        Intent intent = mPackageManager.getLaunchIntentForPackage(mCommand.substring(APP_COMMAND.length()));
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCommand));
        }
        mActivity.startActivity(intent);
    }
}
