/*
 * Two-page introduction screen built on a ViewPager, with a next link and one selector view per
 * page. Page changes, whether from swiping, the next link or back, all pass through goToIndex,
 * which keeps the next link and the selector highlight in step with the current page. onCreate may
 * also open PermissionActivity on a first launch and start GCM token registration when the
 * injected preference says the device is not registered.
 */
package com.tallelor.itemtracker.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.utilities.ServiceUtils;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.fragment.AboutTrackrFragment;
import com.tallelor.itemtracker.fragment.ChooseHelpFragment;
import com.tallelor.itemtracker.service.GCM.GCMIntentService;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.utility.SparseArrayMap;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * This activity links several instructional fragments together using a view pager.
 */
public class TourActivity extends FragmentActivity implements View.OnClickListener {
    private static final String LOG_TAG = "TourActivity";

    private ViewPager viewPager;
    private TextView next;
    private FragmentPageAdapter pagerAdapter;
    /**
     * Holds the selector view ids in page order, so page index i highlights selectors.get(i); the
     * list must have one entry per adapter page.
     */
    private static ArrayList<Integer> selectors = new ArrayList<>();

    static {
        selectors.add(R.id.first_selector);
        selectors.add(R.id.second_selector);
    }

    @Inject
    AnalyticsHelper analyticsHelper;
    @Inject
    GCMRegistrationPreference gcmRegistration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs after super.onCreate but before analyticsHelper and gcmRegistration are
        // first used below.
        DaggerAndroid.inject(this);
        setContentView(R.layout.activity_tour);

        viewPager = (ViewPager) findViewById(R.id.introduction_pager);
        next = (TextView) findViewById(R.id.next_textview);
        Intent intent = getIntent();
        // Only on a fresh start, not on recreation, and only when the first-time extra is set on
        // API 23 or higher, is PermissionActivity opened on top of the tour.
        if (intent!=null && savedInstanceState == null) {
            if (intent.getBooleanExtra(LaunchActivity.Companion.getEXTRA_IS_FIRST_TIME(), false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(this, PermissionActivity.class));
            }
        }
        // The event is logged on every onCreate call, including recreation.
        analyticsHelper.addEvent("Instruction Screen", "Origin", "First Time App Opened");
        
        // A limit of 2 covers both pages, so neither fragment is torn down while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Every page change, including ones made by the next link and the back key, ends
                // up here.
                goToIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        next.setOnClickListener(this);

        findViewById(R.id.first_selector).setSelected(true);
        // Registration starts only when the preference reports unregistered and Play Services is
        // available; otherwise nothing is started.
        if (gcmRegistration != null && !gcmRegistration.isRegistered()) {
            if (checkPlayServices()) {
                Intent gcmService = new Intent(this, GCMIntentService.class);
                gcmService.setAction("com.tallelor.itemtracker.service.action.registerGcmToken");
                ServiceUtils.Companion.startService(this, gcmService);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Moves to the screen specified by the index
     *
     * @param index Current screen position
     */
    public void goToIndex(int index) {
        viewPager.setCurrentItem(index);

        // On page 0 the next link is visible; on page 1, the last page, it is hidden, so onClick
        // cannot advance past the end.
        switch (index) {
            case 0:
                next.setVisibility(View.VISIBLE);
                next.setText(getResources().getString(R.string.next));
                break;
            case 1:
                next.setVisibility(View.INVISIBLE);
                next.setText(getResources().getString(R.string.next));
                break;
        }

        for (Integer selector : selectors) {
            findViewById(selector).setSelected(false);
        }
        // All selectors are cleared first so exactly one stays highlighted; index must be below
        // selectors.size(), which holds for the two pages.
        findViewById(selectors.get(index)).setSelected(true);
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, go to previous step.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Any other result is logged as either a
     * resolvable or an unsupported case, and the method returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Log.i(LOG_TAG, "API Version not supported.");
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == next) {
            // Advances one page, and goToIndex then runs through the page-change listener.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Adapter for the view pager
     */
    private class FragmentPageAdapter extends FragmentStatePagerAdapter {
        /**
         * Caches the created fragments by position, so a repeated getItem call for a position
         * returns the same instance.
         */
        private SparseArrayMap<Fragment> fragments = new SparseArrayMap<>();

        FragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                switch (position) {
                    case 0:
                        fragment = new AboutTrackrFragment();
                        break;
                    case 1:
                        fragment = new ChooseHelpFragment();
                        break;
                    default:
                        break;
                }
                // For a position outside 0 and 1, null is cached and returned.
                fragments.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two selector ids and the cases in getItem.
            return 2;
        }
    }

}
