/*
 * A ViewPager whose swiping can be switched off at runtime through setSwipeAbility. While swiping
 * is off, touches are neither handled nor intercepted by the pager, so they reach its child views
 * instead.
 */
package com.tallelor.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FixedViewPager extends ViewPager {
    private boolean canSwipe = true;

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is also refused while on item 0 with no child views, as in an empty pager. super
        // runs only when both checks pass, so no drag can start in those cases.
        return canSwipe && (getCurrentItem() != 0 || getChildCount() != 0) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canSwipe && (getCurrentItem() != 0 || getChildCount() != 0) && super.onInterceptTouchEvent(event);
    }

    public void setSwipeAbility(boolean canSwipeFlag) {
        canSwipe = canSwipeFlag;
    }
}
