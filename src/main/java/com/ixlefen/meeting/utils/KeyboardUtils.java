/*
 * Each overload takes the focused view, or the window's decor view when nothing has focus, and
 * hands it to hideKeyboardFrom, which asks the input method manager to hide input for that view's
 * window.
 */
package com.ixlefen.meeting.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard.
 */
public class KeyboardUtils {
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is still a window token to use, taken from the decor view
        // of the same window.
        if (view == null)
            view = activity.getWindow().getDecorView();
        hideKeyboardFrom(activity, view);
    }

    public static void hideKeyboard(Dialog dialog) {
        View view = dialog.getCurrentFocus();
        if (view == null)
            view = dialog.getWindow().getDecorView();
        hideKeyboardFrom(dialog.getContext(), view);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
