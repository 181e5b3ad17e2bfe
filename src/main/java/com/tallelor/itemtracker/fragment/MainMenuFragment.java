/*
 * Wires each drawer menu entry to one click handler, which turns the clicked view's id into an
 * intent and starts it. onViewCreated first injects the Alexa registration preference, then sets
 * this fragment as the listener of every id in ENTRIES. onClick maps that id to an activity class
 * of this app or to a web address. The injection has to happen before any click can arrive,
 * because the Alexa case reads the injected preference.
 */
package com.tallelor.itemtracker.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.AccountSettingsActivity;
import com.tallelor.itemtracker.activity.AlexaActivity;
import com.tallelor.itemtracker.activity.AlexaSettingsActivity;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.NestSettingsActivity;
import com.tallelor.itemtracker.activity.WifiSafeZonesActivity;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;

import javax.inject.Inject;

/**
 * The menu in the home screen's left drawer. Each entry opens a screen or a web page.
 */
public class MainMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Store page for ordering more trackers.
     */
    public static final Uri URI_ORDER_MORE = ItemtrackerApplication.URI_ORDER_MORE;

    /**
     * Every id here must exist in fragment_main_menu, because findViewById's result is used
     * without a null check. An id left out of this array gets no listener and so never reaches
     * onClick.
     */
    private static final int[] ENTRIES = {R.id.menu_add_device, R.id.menu_account, R.id.menu_safe_zones,
            R.id.menu_alexa, R.id.menu_nest, R.id.menu_help, R.id.menu_order_more};

    /**
     * Filled by DaggerAndroid.inject in onViewCreated, and read only when the Alexa entry is
     * clicked.
     */
    @Inject AlexaRegistrationPreference alexaRegistrationPref;

    public MainMenuFragment() {
        super(R.layout.fragment_main_menu);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection runs before any listener is set, so no click can find the preference still
        // unset.
        DaggerAndroid.inject(this);
        for (int id : ENTRIES) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.menu_add_device:
                intent = new Intent(getContext(), ChooseDeviceActivity.class);
                break;
            case R.id.menu_account:
                intent = new Intent(getContext(), AccountSettingsActivity.class);
                break;
            case R.id.menu_safe_zones:
                intent = new Intent(getContext(), WifiSafeZonesActivity.class);
                break;
            case R.id.menu_alexa:
                // A stored pin means Alexa is paired: offer its settings instead of pairing again.
                intent = new Intent(getContext(), alexaRegistrationPref.getPin().isEmpty()
                        ? AlexaActivity.class : AlexaSettingsActivity.class);
                break;
            case R.id.menu_nest:
                // Without a Nest account this screen forwards to the Nest sign-up.
                intent = new Intent(getContext(), NestSettingsActivity.class);
                break;
            case R.id.menu_help:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ItemtrackerApplication.Companion.getURL_FAQ()));
                break;
            // Every id not matched above ends here; among ENTRIES that is only menu_order_more. An
            // entry added to ENTRIES without its own case would therefore open the store page too.
            default:
                intent = new Intent(Intent.ACTION_VIEW, URI_ORDER_MORE);
                break;
        }
        // Every branch assigns intent, so each click starts exactly one activity.
        startActivity(intent);
    }
}
