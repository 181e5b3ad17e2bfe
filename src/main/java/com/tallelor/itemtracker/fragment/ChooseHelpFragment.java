/*
 * Shows the onboarding page where the user picks a path: add a device, set up phone finding with
 * Alexa, or sign in. The sign-in link shows only when there is no current user. The Alexa button
 * is hidden once a registration PIN is stored. Each choice starts its matching activity, and
 * analytics logs both setup paths and each time the page becomes visible.
 */
package com.tallelor.itemtracker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.AlexaActivity;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.login.AccountLoginActivity;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import javax.inject.Inject;

public class ChooseHelpFragment extends Fragment implements View.OnClickListener {

	@Inject AlexaRegistrationPreference alexaRegistrationPref;
	@Inject AnalyticsHelper analyticsHelper;

	private Button addDeviceButton;
	private Button findPhoneWithAlexaButton;
	private TextView signInTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Injection comes first because alexaRegistrationPref is read below while the view is
        // built.
        DaggerAndroid.inject(this);
		View view = inflater.inflate(R.layout.fragment_choose_help, container, false);
		addDeviceButton = (Button) view.findViewById(R.id.add_device_button);
		findPhoneWithAlexaButton = (Button) view.findViewById(R.id.find_with_alexa_button);
		signInTextView = (TextView) view.findViewById(R.id.sign_in_textview);

		addDeviceButton.setOnClickListener(this);
		findPhoneWithAlexaButton.setOnClickListener(this);
		signInTextView.setOnClickListener(this);

		TrackrUser user = TrackrUser.getCurrentUser(getActivity());
		if (user != null) {
			signInTextView.setVisibility(View.GONE);
		} else {
			signInTextView.setVisibility(View.VISIBLE);
		}

		// Any non-empty stored PIN removes the Alexa option. getPin() must return non-null here,
		// since isEmpty() is called on its result.
		if(!alexaRegistrationPref.getPin().isEmpty()){
			findPhoneWithAlexaButton.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// onCreateView injects analyticsHelper. A page marked visible before its view exists
			// injects here.
			if (analyticsHelper == null) DaggerAndroid.inject(this);
			analyticsHelper.addEvent("android_onboarding_1.0", "s2_choose_flow");
		}
	}

	@Override
	public void onClick(View view) {
		// Views are matched by identity against the fields set in onCreateView. The Alexa path
		// adds an onboarding flow-type extra for AlexaActivity to read.
		if (view == addDeviceButton) {
			analyticsHelper.addEvent("Onboarding", "Device Setup", "device");
			startActivity(new Intent(getContext(), ChooseDeviceActivity.class));
		} else if (view == findPhoneWithAlexaButton) {
			analyticsHelper.addEvent("Onboarding", "Device Setup", "alexa");
			Intent intent = new Intent(view.getContext(), AlexaActivity.class);
			intent.putExtra("com.tallelor.itemtracker.activity.AlexaActivity.extra.flowtype", "onboarding");
			startActivity(intent);
		} else if (view == signInTextView) {
			startActivity(new Intent(getActivity(), AccountLoginActivity.class));
		}
	}
	
}
