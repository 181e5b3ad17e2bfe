/*
 * Runs a three-page onboarding pager whose pages are the ring-device, ring-phone and crowd-GPS
 * fragments, with skip and next controls that lead to the home screen. The current page lives in
 * the `position` field, which goToIndex writes when the ViewPager reports a selected page. The
 * next button and the back key change `position` and ask the pager to move, which fires that
 * callback and refreshes the button text, skip visibility and indicator dots. Skip and finishing
 * the last page both start HomeActivity with clear-top and single-top flags and then finish this
 * activity.
 */
package com.tallelor.itemtracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.fragment.CrowdGPSFragment;
import com.tallelor.itemtracker.fragment.RingDeviceFragment;
import com.tallelor.itemtracker.fragment.RingPhoneFragment;
import com.tallelor.utility.SparseArrayMap;

import java.util.ArrayList;

public class TrackrOnBoardingActivity extends FragmentActivity {
    private static final String LOG_TAG = "OnBoardingActivity";

    /**
     * Indicator view ids in page order; the index in this list matches the pager position, and its
     * size is what next compares against to decide when to leave.
     */
    private static ArrayList<Integer> selectors = new ArrayList<>();
    static {
        selectors.add(R.id.first_selector);
        selectors.add(R.id.second_selector);
        selectors.add(R.id.third_selector);
    }
    private ViewPager viewPager;
    private int position = 0;
    private FragmentPageAdapter pagerAdapter;
    private TextView skip;
    private TextView next;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackr_on_boarding);

        viewPager = (ViewPager)findViewById(R.id.onboarding_pager);
        // Three offscreen pages matches getCount, so every onboarding fragment stays alive while
        // swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Called for swipes as well as for setCurrentItem from next and back, so goToIndex
                // is the one place where the controls follow the page.
                goToIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        skip = (TextView)findViewById(R.id.skip_textview);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrackrOnBoardingActivity.this, HomeActivity.class);
                // Clear-top with single-top reuses a HomeActivity already in the task, closing
                // screens above it rather than stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
        next = (TextView)findViewById(R.id.next_textview);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Incremented before the check: from page 2 the value becomes 3, which equals
                // selectors.size(), so the else branch opens the home screen instead of moving the
                // pager.
                position++;
                if(position < selectors.size()) {
                    viewPager.setCurrentItem(position);
                } else {
                    Intent i = new Intent(TrackrOnBoardingActivity.this, HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }
            }
        });
        // Marks the first indicator so the dots match page 0 before any page change has been
        // reported.
        findViewById(R.id.first_selector).setSelected(true);
    }

    /**
     * Pages 0 and 1 show skip and a "next" label; page 2 makes skip INVISIBLE, which keeps its
     * space in the layout, and shows "done". Every indicator is then cleared and only the one at
     * newPosition is selected; a value outside 0 to 2 skips the switch and reaches selectors.get
     * out of range.
     */
    public void goToIndex(int newPosition) {
        position = newPosition;
        switch(position) {
            case 0:
                skip.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
                next.setText(getResources().getString(R.string.next));
                break;
            case 1:
                skip.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
                next.setText(getResources().getString(R.string.next));
                break;
            case 2:
                skip.setVisibility(View.INVISIBLE);
                next.setVisibility(View.VISIBLE);
                next.setText(getResources().getString(R.string.done));
                break;
        }
        for(Integer id : selectors) {
            findViewById(id).setSelected(false);
        }
        findViewById(selectors.get(position)).setSelected(true);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so on the first page the back key does nothing;
        // otherwise it steps one page back and the page-change callback updates the controls.
        if(position != 0) {
            position--;
            if(position < selectors.size()) {
                viewPager.setCurrentItem(position);
            }
        }
    }

    /**
     * Caches each created fragment by position, so repeated getItem calls for the same position
     * return the same instance.
     */
    private class FragmentPageAdapter extends FragmentStatePagerAdapter {
        private SparseArrayMap<Fragment> fragments = new SparseArrayMap<>();

        FragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            if(fragment == null) {
                switch(position) {
                    case 0:
                        fragment = new RingDeviceFragment();
                        break;
                    case 1:
                        fragment = new RingPhoneFragment();
                        break;
                    case 2:
                        fragment = new CrowdGPSFragment();
                        break;
                }

                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
