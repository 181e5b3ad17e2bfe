package com.tallelor.itemtracker.activity.family.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.tallelor.common.FixedViewPager;

/**
 * The group screen's pager; paging is switched through FixedViewPager's swipe ability.
 */
public class CustomViewPager extends FixedViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        setSwipeAbility(enabled);
    }
}
