// Stand-in for com.blankj.utilcode.util.ScreenUtils (AndroidUtilCode, see Utils): the display's full size
// in pixels.
package com.blankj.utilcode.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public final class ScreenUtils {

    private static Point realSize() {
        // There is no null check here; the library falls back to the system display metrics when
        // the window manager is missing.
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static int getScreenWidth() {
        return realSize().x;
    }

    public static int getScreenHeight() {
        return realSize().y;
    }
}
