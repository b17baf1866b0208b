package com.ixlefen.meeting.utils.looppager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that can turn its pages by itself, going back to the first page after the last.
 */
public class LoopViewPager extends ViewPager {
    private final Handler handler = new Handler();
    private int interval;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 0)
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            handler.postDelayed(this, interval);
        }
    };

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns to the next page every intervalMs milliseconds. */
    public void startAutoScroll(int intervalMs) {
        interval = intervalMs;
        handler.removeCallbacks(next);
        handler.postDelayed(next, interval);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
