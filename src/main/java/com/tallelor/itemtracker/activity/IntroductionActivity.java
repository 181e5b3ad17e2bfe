/*
 * Runs a five-page introduction pager and then hands off to ChooseDeviceActivity. onCreate injects
 * dependencies, wires the pager, the Skip and Next buttons, and starts GCM registration when
 * needed. The position field is shared by the page listener, the buttons, goToNextFragment and
 * onBackPressed. Every page change passes through goToIndex, which sets button visibility, swipe
 * permission and the selected indicator for that page. A private adapter lazily creates and caches
 * one fragment per page.
 */
package com.tallelor.itemtracker.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.fragment.AboutTrackrFragment;
import com.tallelor.itemtracker.fragment.ChooseHelpFragment;
import com.tallelor.itemtracker.fragment.CrowdGPSFragment;
import com.tallelor.itemtracker.fragment.RingDeviceFragment;
import com.tallelor.itemtracker.fragment.RingPhoneFragment;
import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.itemtracker.service.GCM.GCMRegistrationIntentService;
import com.tallelor.utility.IntroductionViewPager;
import com.tallelor.utility.SparseArrayMap;
import com.tallelor.utility.analytics.AnalyticsHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;

import java.text.MessageFormat;
import java.util.ArrayList;

import javax.inject.Inject;

public class IntroductionActivity extends FragmentActivity {

    private static final String LOG_TAG = "IntroductionActivity";

    @Inject
    AnalyticsHelper analyticsHelper;

    @Inject
    Preferences.GCMRegistration gcmRegistration;

    /**
     * Indicator view ids in page order. Its size of 5 is the bound that Next and back test
     * position against, so it must match the adapter's page count.
     */
    private static ArrayList<Integer> selectors = new ArrayList<>();
    static {
        selectors.add(R.id.first_selector);
        selectors.add(R.id.second_selector);
        selectors.add(R.id.third_selector);
        selectors.add(R.id.fourth_selector);
        selectors.add(R.id.fifth_selector);
    }

    private IntroductionViewPager viewPager;
    private FragmentPageAdapter pagerAdapter;
    private TextView skip;
    private TextView next;
    /**
     * Index of the current page. goToIndex overwrites it with the selected page, and the buttons
     * and back handler step it by one.
     */
    private int position = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before the analytics event and the GCM check below, since both use
        // injected fields.
        DaggerAndroid.inject(this);
        setContentView(R.layout.activity_introduction);

        analyticsHelper.addEvent("Instruction Screen", "Origin", "First Time App Opened");

        viewPager = (IntroductionViewPager)findViewById(R.id.introduction_pager);
        // With five pages, a limit of 5 keeps every page's fragment alive while the user moves
        // between them.
        viewPager.setOffscreenPageLimit(5);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and setCurrentItem both land here, so position, buttons and indicators
                // stay in step.
                goToIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        skip = (TextView)findViewById(R.id.skip_textview);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                analyticsHelper.addEvent(
                        "Instruction Screen",
                        "Skip",
                        MessageFormat.format("From Screen {0}", position));

                //Start Choose Item Screen
                Intent intent = new Intent(getApplicationContext(),
                        ChooseDeviceActivity.class);
                startActivity(intent);
                finish();
            }
        });

        next = (TextView)findViewById(R.id.next_textview);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is incremented before the check. From the last page (4) it becomes 5,
                // which equals selectors.size(), so the else branch leaves the introduction.
                position++;
                if(position < selectors.size()) {
                    viewPager.setCurrentItem(position);
                } else {
                    //Start Choose Item Screen
                    Intent intent = new Intent(getApplicationContext(),
                            ChooseDeviceActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // Sets the starting indicator for page 0; goToIndex handles it for later pages.
        findViewById(R.id.first_selector).setSelected(true);

        // The registration service starts only when no registration is recorded and
        // checkPlayServices reports Play Services available.
        if (!gcmRegistration.isRegistered()) {
            if (checkPlayServices()) {
                // Start IntentService to register this application with GCM.
                Intent GCMService = new Intent(this, GCMRegistrationIntentService.class);
                startService(GCMService);
            }
        }
    }

    /**
     * Page 1 hides both buttons and disables swiping, so this class's only forward path from it is
     * goToNextFragment. Page 4 relabels Next as done. Skip is visible only on pages 2 and 3.
     */
    public void goToIndex(int index) {
        position = index;
        switch (position) {
            case 0:
                skip.setVisibility(View.INVISIBLE);
                next.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
                next.setText(getResources().getString(R.string.next));
                break;
            case 1:
                skip.setVisibility(View.INVISIBLE);
                next.setVisibility(View.INVISIBLE);
                viewPager.setPagingEnabled(false);
                next.setText(getResources().getString(R.string.next));
                break;
            case 2:
                skip.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
                next.setText(getResources().getString(R.string.next));
                break;
            case 3:
                skip.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
                next.setText(getResources().getString(R.string.next));
                break;
            case 4:
                skip.setVisibility(View.INVISIBLE);
                next.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
                next.setText(getResources().getString(R.string.done));
                break;
        }

        // Clears every indicator, then selects the one for index. An index of 5 or more would
        // throw from selectors.get.
        for(Integer selection :selectors) {
            findViewById(selection).setSelected(false);
        }
        findViewById(selectors.get(index)).setSelected(true);
    }

    @Override
    public void onBackPressed() {
        // On page 0 the back press is consumed and nothing happens, because super is not called.
        // On other pages it steps back one page.
        if(position != 0) {
            position--;
            if(position < selectors.size()) {
                viewPager.setCurrentItem(position);
            }
        }
    }

    /**
     * Moves forward one page. At the last page it only raises position to 5 and leaves the current
     * page unchanged.
     */
    public void goToNextFragment() {
        position++;
        if(position < selectors.size()) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. Both kinds of failure are only logged and
     * return false; no resolution dialog is shown.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.i(LOG_TAG, "API Version not supported.");
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Supplies the five fixed pages and caches each fragment by index, so repeated getItem calls
     * for a page return the same instance.
     */
    private class FragmentPageAdapter extends FragmentStatePagerAdapter {

        private SparseArrayMap<Fragment> fragments = new SparseArrayMap<Fragment>();

        public FragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            if(fragment == null) {

                switch (position) {
                    case 0:
                        fragment = new AboutTrackrFragment();
                        break;
                    case 1:
                        fragment = new ChooseHelpFragment();
                        break;
                    case 2:
                        fragment = new RingDeviceFragment();
                        break;
                    case 3:
                        fragment = new RingPhoneFragment();
                        break;
                    case 4:
                        fragment = new CrowdGPSFragment();
                        break;
                }

                // An index outside 0–4 would cache and return null; getCount keeps the pager
                // within range.
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with the size of selectors and the cases in getItem.
            return 5;
        }
    }

}
