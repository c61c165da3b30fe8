/*
 * Gates both touch entry points of a ViewPager on isEnabled(), so while it is disabled it neither
 * intercepts nor handles touches and cannot be swiped.
 */
package com.cyrolor.e.helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores touches, and so swipes, while it is disabled with setEnabled(false).
 */
public class DeactivatableViewPager extends ViewPager {

    public DeactivatableViewPager(Context context) {
        super(context);
    }

    public DeactivatableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits before calling super, so a disabled pager never starts a drag, and its
        // children still receive the touch.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }
}
