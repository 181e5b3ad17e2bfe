/*
 * Shows the first onboarding page and logs an analytics event each time the page becomes visible
 * to the user.
 */
package com.tallelor.itemtracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.utility.analytics.AnalyticsHelper;

import javax.inject.Inject;

public class AboutTrackrFragment extends Fragment {

	@Inject AnalyticsHelper analyticsHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_trackr, container, false);
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        // Injecting here rather than in onCreateView sets analyticsHelper before the event call,
        // even when the visibility hint arrives before the view exists.
        DaggerAndroid.inject(this);
		if (isVisibleToUser) {
			analyticsHelper.addEvent("android_onboarding_1.0", "s1_lander");
		}
	}
}
