/*
 * Shows a row of tappable dots, one per page of the device selector's pager, and highlights the
 * dot for the current page. The selector calls setCount after each item load, which rebuilds the
 * row and resets the highlight to the first dot. It calls setIndex on each page change, and the
 * dots are redrawn only when the index actually changes. Tapping a dot reads its position from the
 * view tag and asks the selector fragment, found in onStart, to page there; the highlight then
 * follows through the selector's page-change callback.
 */
package com.tallelor.itemtracker.fragment;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallelor.itemtracker.R;
import com.tallelor.common.Log;

import java.util.ArrayList;

public class DevicePagerIndicatorFragment extends Fragment implements View.OnClickListener {
	public static final String LOG_TAG = "DevicePgrIndicFrag";
	
	/**
	 * Position in indicators of the highlighted dot; setCount resets it to 0.
	 */
	private int currentIndex = 0;
	private ArrayList<ImageView> indicators = new ArrayList<ImageView>();
	private LinearLayout indicatorContainer;
	private Drawable activeIndicator;
	private Drawable inactiveIndicator;
	private DeviceSelectorFragment selectorFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_device_pager_indicator, container, false);
		indicatorContainer = (LinearLayout)v.findViewById(R.id.indicators);
		return v;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();
		// Loaded here, not in onCreateView; updateSelected reads both, so it relies on onStart
		// having run.
		activeIndicator = getResources().getDrawable(R.drawable.pager_indicator_active);
		inactiveIndicator = getResources().getDrawable(R.drawable.pager_indicator_inactive);
		
		// When nested as a child fragment the parent is the selector; otherwise it is searched for
		// by id in this fragment's own manager.
		selectorFragment = (DeviceSelectorFragment)getParentFragment();
		if (selectorFragment == null) {
			if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "Couldn't get selectorFragment as parent.");
			selectorFragment = (DeviceSelectorFragment)getFragmentManager().findFragmentById(R.id.device_selector_fragment);
			if (selectorFragment == null) Log.e(LOG_TAG, "selectorFragment is still null");
		}
	}

	public void setCount(int count) {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "setCount(" + count + ")");
		// Views and list are cleared together so child i, indicators[i] and tag i always refer to
		// the same dot.
		indicatorContainer.removeAllViews();
		indicators.clear();
		currentIndex = 0;
		
		for (int i = 0; i < count; i++) {
			ImageView v = new ImageView(getActivity());
			v.setTag(i);
			v.setOnClickListener(this);
			// The view is added before reading its layout params because LinearLayout.addView
			// fills in default LinearLayout.LayoutParams; width 0 with weight 1 splits the row
			// equally, e.g. four dots each get a quarter.
			indicatorContainer.addView(v);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
			params.width = 0;
			params.weight = 1;
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			indicators.add(v);
		}
		
		updateSelected();
	}
	
	public void setIndex(int index) {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "setIndex(" + index + ")");
		// Skipping the redraw is safe because updateSelected depends only on currentIndex and the
		// list.
		if (index != currentIndex) {
			currentIndex = index;
			updateSelected();
		}
	}
	
	private void updateSelected() {
		for (int i = 0; i < indicators.size(); i++) {
			ImageView v = indicators.get(i);
			if (i == currentIndex) {
				v.setImageDrawable(activeIndicator);
			} else {
				v.setImageDrawable(inactiveIndicator);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int idx = (Integer)v.getTag();
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "onClick view " + idx);
		// The highlight is not changed here; the selector's pager reports the new page back
		// through setIndex.
		selectorFragment.setIndex(idx);
	}
}
