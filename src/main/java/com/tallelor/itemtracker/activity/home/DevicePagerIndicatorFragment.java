/*
 * Draws a row of tappable page dots for the device pager and passes taps back to the selector
 * fragment. onCreateView must run before setCount, because setCount fills the container found
 * there. onStart loads the two drawables that updateSelected applies. setCount rebuilds the dots
 * and setIndex marks one as active. A tap reads the dot's tag and calls
 * DeviceSelectorFragment.setIndex, which pages the pager; the selector's page-change callback then
 * calls setIndex here to move the highlight.
 */
package com.tallelor.itemtracker.activity.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;

import java.util.ArrayList;

public class DevicePagerIndicatorFragment extends Fragment implements View.OnClickListener {
    public static final String LOG_TAG = "DevicePgrIndicFrag";

    private LinearLayout indicatorContainer;

    /**
     * Kept parallel to the container's children: entry i is the dot tagged with i.
     */
    private ArrayList<ImageView> indicators = new ArrayList<ImageView>();

    private DeviceSelectorFragment selectorFragment;
    private Drawable activeIndicator;
    private Drawable inactiveIndicator;

    /**
     * Index of the highlighted dot; each setCount resets it to 0.
     */
    private int currentIndex = 0;

    public DevicePagerIndicatorFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_pager_indicator, container, false);
        indicatorContainer = view.findViewById(R.id.indicators);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        activeIndicator = ContextCompat.getDrawable(getContext(), R.drawable.pager_indicator_active);
        inactiveIndicator = ContextCompat.getDrawable(getContext(), R.drawable.pager_indicator_inactive);
        // The parent fragment is tried first and the activity's fragment manager second; if
        // neither finds the selector, the field stays null and a warning is logged.
        selectorFragment = (DeviceSelectorFragment) getParentFragment();
        if (selectorFragment == null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Couldn't get selectorFragment as parent.");
            }
            selectorFragment =
                    (DeviceSelectorFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.device_selector_fragment);
            if (selectorFragment == null) {
                Log.w(LOG_TAG, "selectorFragment is still null");
            }
        }
    }

    public void setCount(int count) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "setCount(" + count + ")");
        }
        indicatorContainer.removeAllViews();
        indicators.clear();
        currentIndex = 0;
        for (int i = 0; i < count; i++) {
            // Each dot is tagged with its position, so onClick knows which page to request.
            ImageView iv = new ImageView(getActivity());
            iv.setTag(i);
            iv.setOnClickListener(this);

            indicatorContainer.addView(iv);

            // The LinearLayout params exist only once the view has been added, so they are read
            // after addView. Width 0 with weight 1 splits the row evenly: four dots each take a
            // quarter.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
            params.width = 0;
            params.weight = 1f;

            params.height = (int) TrackrApp.getAppContext().getResources().getDimension(R.dimen.device_pager_indicator_height);

            indicators.add(iv);

        }
        updateSelected();
    }

    public void setIndex(int i) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "setIndex(" + i + ")");
        }
        // A repeated index skips the redraw. An index outside 0..count-1 leaves every dot
        // inactive, because updateSelected matches none.
        if (i != currentIndex) {
            currentIndex = i;
            updateSelected();
        }
    }

    private void updateSelected() {
        for (int i = 0; i < indicators.size(); i++) {
            ImageView iv = indicators.get(i);
            if (i == currentIndex) {
                iv.setImageDrawable(activeIndicator);
            } else {
                iv.setImageDrawable(inactiveIndicator);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer set in setCount, so unboxing gives the dot's position.
        int index = (Integer) view.getTag();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onClick view " + index);
        }
        selectorFragment.setIndex(index);
    }
}
