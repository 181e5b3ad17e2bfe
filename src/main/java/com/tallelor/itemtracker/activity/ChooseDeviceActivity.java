/*
 * Screen where the user picks the type of device to add. Tapping a device frame sends onClick an
 * id; it turns that id into a DeviceType int under EXTRA_DEVICE_TYPE and starts
 * OnboardingNameItemActivity with a shared-element transition, logging an analytics event for some
 * types. The wwtkr frame instead flips scrollContainer to its second child, and both back and up
 * step back from there before leaving. onResume asks for fine location once per instance, shows a
 * settings snackbar on later resumes or on denial, and resets client tracking when no user is
 * logged in.
 */
package com.tallelor.itemtracker.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.snackbar.Snackbar;
import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.PermissionChecker;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.databinding.ActivityChooseDeviceBinding;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.VersionCodePreference;
import com.tallelor.utility.EventRegistrar;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class ChooseDeviceActivity extends AppCompatActivity
        implements View.OnClickListener {


    /**
     * Extra key built from the class name, read by the started activity to learn the chosen device
     * type.
     */
    public static final String EXTRA_DEVICE_TYPE = ChooseDeviceActivity.class.getCanonicalName() + ".devicetype";
    ActivityChooseDeviceBinding binding;
    @Inject AnalyticsHelper analyticsHelper;
    @Inject AlexaRegistrationPreference alexaRegistrationPref;
    @Inject VersionCodePreference versionCodePref;
    private Snackbar snackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so the preference and analytics fields are set
        // before the checks below use them.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_choose_device);

        EventRegistrar.register(this);

        if(ApiLevelHelper.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            setupWindowTransitionAnimations();
        }

        // An empty stored pin leaves the alexa frame clickable. Any stored pin hides both the
        // frame and its separator, so that option can't be picked again.
        if(alexaRegistrationPref.getPin().isEmpty()) {
            binding.alexaFrame.setOnClickListener(this);
        } else {
            binding.alexaFrame.setVisibility(View.GONE);
            binding.alexaSeparator.setVisibility(View.GONE);
        }

        binding.bravoFrame.setOnClickListener(this);
        binding.pixelFrame.setOnClickListener(this);
        binding.stickerFrame.setOnClickListener(this);
        binding.walletFrame.setOnClickListener(this);

        // This frame bypasses onClick and only advances the switcher to the next child, where
        // further frames are shown.
        binding.wwtkrFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.scrollContainer.showNext();
            }
        });

        binding.barcFrame.setOnClickListener(this);
        binding.crossFrame.setOnClickListener(this);
        binding.eksterFrame.setOnClickListener(this);
        binding.issaraFrame.setOnClickListener(this);
        binding.keyportFrame.setOnClickListener(this);
        binding.protecaFrame.setOnClickListener(this);
        binding.ultionFrame.setOnClickListener(this);

        binding.spotFrame.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsHelper.addEvent("android_onboarding_1.0", "s3_choose_device");

        // permissionRequested lives only in this instance and is not saved. The first resume
        // without the permission opens the system request, and later resumes without it show the
        // snackbar instead.
        if (!PermissionChecker.isLocationPermissionGranted(this)) {
            if (!permissionRequested) {
                permissionRequested = true;

                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
            } else {
                showSnackbar();
            }
        }

        // Make sure the user is logged out if getCurrentUser is null
        TrackrUser currentUser = TrackrUser.getCurrentUser(getApplicationContext());
        // With no current user, the client is told to stop tracking and reset all items.
        if (currentUser == null) {
            TrackrServiceClient.requestStopTrackingAndResetAllItemsOnClient(getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        // If the wwtkr frame, go back to the root item types, otherwise leave this activity
        if(binding.scrollContainer.getDisplayedChild() == 1) {
            binding.scrollContainer.showPrevious();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // If the wwtkr frame, go back to the root item types, otherwise leave this activity
            if (binding.scrollContainer.getDisplayedChild() == 1) {
                binding.scrollContainer.showPrevious();
            } else {
                // Only up on the first page reaches the base class. Every other item, and up on
                // the second page, is reported as handled by returning true.
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();

        // This intent is the default target. The alexa case replaces it and returns early, which
        // skips both the shared analytics call and the transition.
        intent = new Intent(this, OnboardingNameItemActivity.class);
        String eventAction = null;

        switch(id) {
            case R.id.alexa_frame: {
                analyticsHelper.addEvent("Devices", "Add Device", "alexa");
                intent = new Intent(this, AlexaActivity.class);
                // The flow type extra tells AlexaActivity that it was opened to add a device.
                intent.putExtra("com.tallelor.itemtracker.activity.AlexaActivity.extra.flowtype", "add_device");
                startActivity(intent);
                return;
            }
            case R.id.bravo_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.BRAVO.toInt());
                eventAction = "bravo";
                break;
            }
            case R.id.pixel_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.PIXEL_GEN_1.toInt());
                eventAction = "pixel";
                break;
            }
            case R.id.sticker_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.STICKER.toInt());
                eventAction = "sticker";
                break;
            }
            case R.id.wallet_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WALLET_GEN_2.toInt());
                eventAction = "wallet";
                break;
            }
            // The wwtkr brand cases leave eventAction null, so no Devices event is logged for
            // them.
            case R.id.barc_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WWTKR_BARC.toInt());
                break;
            }
            case R.id.cross_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WWTKR_CROSS_PEN.toInt());
                break;
            }
            case R.id.ekster_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WWTKR_EKSTER_WALLET.toInt());
                break;
            }
            case R.id.issara_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WWTKR_ISSARA.toInt());
                break;
            }
            case R.id.keyport_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WWTKR_KEYPORT.toInt());
                break;
            }
            case R.id.proteca_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WWTKR_PROTECA.toInt());
                break;
            }
            case R.id.ultion_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.WWTKR_ULTION_KEY_RING.toInt());
                break;
            }
            case R.id.spot_frame: {
                intent.putExtra(EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.SPOT.toInt());
                eventAction = "spot";
                break;
            }
        }

        // A null eventAction means the device type carries no analytics label.
        if ((eventAction != null) && !eventAction.isEmpty()) {
            analyticsHelper.addEvent("Devices", "Add Device", eventAction);
        }

        // The button image (second child of the frame) is the shared element of the transition
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(((ViewGroup) v).getChildAt(1), getString(R.string.transition_add_device)),
                Pair.create(findViewById(R.id.scroll_container), getString(R.string.transition_background)));

        ActivityCompat.startActivity(this, intent, options.toBundle());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupWindowTransitionAnimations() {
        // Only reached on Lollipop and later. It sets the window background to dark_green behind
        // the transition animations.
        Window window = getWindow();
        window.setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.dark_green)));
    }

    /**
     * Request code that onRequestPermissionsResult matches to find the location request.
     */
    private static final int PERMISSION_REQUEST_LOCATION=1;
    private boolean permissionRequested = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which occurs when the request is cancelled, is ignored. The
        // permission's position is looked up in the array, so its result is read at the matching
        // index whatever the order.
        if(requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0) {
            List<String> permList = Arrays.asList(permissions);
            if(permList.contains(ACCESS_FINE_LOCATION)) {
                if(grantResults[permList.indexOf(ACCESS_FINE_LOCATION)] == PackageManager.PERMISSION_GRANTED) {
                    if(snackbar != null) {
                        snackbar.dismiss();
                    }
                } else {
                    showSnackbar();
                }
            }
        }
    }

    private void showSnackbar() {
        // The snackbar is indefinite and the field keeps the latest one, so a later grant can
        // dismiss it.
        snackbar = Snackbar.make(findViewById(R.id.main_choose_device_screen), R.string.need_location, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(R.string.settings_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings, where the user can grant
                // location by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        snackbar.show();
    }
}
