/*
 * ViewPager that catches IllegalArgumentException thrown while deciding whether to intercept a
 * touch, logs it and returns false, so the event goes on to the child views.
 */
package com.ixlefen.meeting.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {
	
	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			result = super.onInterceptTouchEvent(ev);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	    return result;
	}

}
