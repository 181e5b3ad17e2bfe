/*
 * Gives the introduction's pager an on/off switch for paging, which forwards the flag to
 * FixedViewPager's swipe ability.
 */
package com.tallelor.utility;

import android.content.Context;
import android.util.AttributeSet;

import com.tallelor.common.FixedViewPager;

/**
 * The introduction's pager; paging is switched through FixedViewPager's swipe ability.
 */
public class IntroductionViewPager extends FixedViewPager {

    public IntroductionViewPager(Context context) {
        super(context);
    }

    /**
     * This is the constructor that layout inflation calls.
     */
    public IntroductionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        setSwipeAbility(enabled);
    }
}
