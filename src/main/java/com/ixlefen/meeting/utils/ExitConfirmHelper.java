/*
 * Implements a two-press exit: the first back press starts a 2000 ms window and shows a toast, and
 * a second press inside that window returns true and dismisses the toast.
 */
package com.ixlefen.meeting.utils;

import android.app.Activity;
import android.widget.Toast;

import com.everytalk.v01.R;

public class ExitConfirmHelper {

    private Activity activity;
    private long lastBackPressTime = 0;
    private Toast toast;

    public ExitConfirmHelper(Activity activity) {
        this.activity = activity;
    }

    private void showExitToast() {
        toast = Toast.makeText(activity, activity.getString(R.string.exit_confirm), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Handle same as back button click event.
     */
    public boolean handleBackPress() {
        boolean quit = false;
        // lastBackPressTime starts at 0, so the first call takes this branch and creates the toast
        // before any cancel can run.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showExitToast();
        } else {
            quit = true;
            if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
                toast.cancel();
            }
        }

        return quit;
    }
}
