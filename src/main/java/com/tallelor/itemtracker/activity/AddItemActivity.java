package com.tallelor.itemtracker.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel;
import com.tallelor.itemtracker.databinding.ActivityAddItemBinding;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItemConnectionStateListener;
import com.tallelor.trackr.TrackrItemDiscoveryListener;
import com.tallelor.trackr.TrackrServiceClient;

/**
 * Second step of adding a tracker. It searches for an untracked tracker, tracks the first one
 * found under the name and type from OnboardingNameItemActivity, and shows the connected view once
 * the tracker connects. From there Done opens HomeActivity, and the picture opens
 * IconSelectorActivity, which goes on to HomeActivity.
 */
public class AddItemActivity extends AppCompatActivity
        implements TrackrItemDiscoveryListener, TrackrItemConnectionStateListener {

    public static final String EXTRA_ITEM_NAME = AddItemActivity.class.getCanonicalName() + ".itemname";
    private static final String LOG_TAG = "AddItemActivity";

    private final TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
    private ActivityAddItemBinding binding;
    private TrackrItem.DeviceType deviceType;
    private String itemName;
    /**
     * The discovered item asked to be tracked. Null while searching.
     */
    private TrackrItem trackedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_item);
        binding.setOnboardingViewModel(new OnboardingViewModel());

        deviceType = TrackrItem.DeviceType.fromInt(
                getIntent().getIntExtra(ChooseDeviceActivity.EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.STICKER.toInt()));
        itemName = getIntent().getStringExtra(EXTRA_ITEM_NAME);

        int iconId = iconFor(deviceType).getResourceIdWhite();
        binding.deviceTypeView.setImageResource(iconId);
        binding.connectedViewDeviceIcon.setImageResource(iconId);
        binding.textTitle.setText(R.string.searching_for_device);
        binding.textDescription.setText(R.string.add_item_searching_hint);
        binding.exitAddItemActivityButton.setOnClickListener(v -> goHome(false));
        binding.connectedViewFab.setOnClickListener(v -> goHome(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackrServiceClient.setDiscoveryListener(this);
        trackrServiceClient.setItemConnectionStateListener(this);
        // Binding also registers the listeners for the service's broadcasts.
        trackrServiceClient.bind(this);
        if (trackedItem == null) {
            TrackrServiceClient.requestDiscoverDevices(this);
        }
    }

    @Override
    protected void onPause() {
        if (trackedItem == null) {
            TrackrServiceClient.requestCancelDiscoverDevices(this);
        }
        trackrServiceClient.unbind(this);
        super.onPause();
    }

    /**
     * The service reports only trackers it does not track yet. The first one is taken.
     */
    @Override
    public void onDeviceDiscovered(TrackrItem item, int rssi) {
        if (trackedItem != null) {
            return;
        }
        Log.d(LOG_TAG, "Tracking " + item.getBluetoothAddress() + ", rssi " + rssi);
        TrackrServiceClient.requestCancelDiscoverDevices(this);
        item.setName(itemName);
        item.setDeviceType(deviceType);
        item.setIcon(iconFor(deviceType));
        trackedItem = item;
        TrackrServiceClient.requestTrackItem(this, item);
        binding.textTitle.setText(R.string.connecting);
    }

    @Override
    public void onConnectionStateUpdate(TrackrItem item, TrackrItem.ConnectionState state) {
        if (item.equals(trackedItem) && state == TrackrItem.ConnectionState.CONNECTED) {
            binding.connectedViewTextHeader1.setText(getString(R.string.add_item_connected, trackedItem.getName()));
            binding.connectedViewTextHeader2.setText(R.string.add_item_choose_icon);
            binding.viewFlipper.setDisplayedChild(binding.viewFlipper.indexOfChild(binding.connectedView));
        }
    }

    /**
     * HomeActivity replaces the add flow's screens. With chooseIcon, IconSelectorActivity opens on
     * top of it and returns to it once an icon is picked.
     */
    private void goHome(boolean chooseIcon) {
        Intent home = new Intent(this, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (chooseIcon) {
            Intent iconSelector = new Intent(this, IconSelectorActivity.class)
                    .setAction(IconSelectorActivity.ACTION_REDIRECT_TO_HOME)
                    .putExtra(TrackrItem.EXTRA_ITEM, trackedItem);
            startActivities(new Intent[]{home, iconSelector});
        } else {
            startActivity(home);
        }
        finish();
    }

    /**
     * The icon that pictures a device type: partner products have their own, trackers the default.
     */
    static DefaultIcon iconFor(TrackrItem.DeviceType deviceType) {
        switch (deviceType) {
            case WALLET_GEN_1:
            case WALLET_GEN_2:
                return DefaultIcon.WALLET;
            case PIXEL_GEN_1:
                return DefaultIcon.PIXEL_GEN_1;
            case WWTKR_ULTION_KEY_RING:
                return DefaultIcon.ULTION_KEYRING;
            case WWTKR_CROSS_PEN:
                return DefaultIcon.CROSS_PEN;
            case WWTKR_EKSTER_WALLET:
                return DefaultIcon.EKSTER_WALLET;
            case WWTKR_KEYPORT:
                return DefaultIcon.KEYPORT;
            case WWTKR_ISSARA:
                return DefaultIcon.ISSARA;
            case WWTKR_PROTECA:
                return DefaultIcon.PROTECA;
            case WWTKR_BARC:
                return DefaultIcon.BARC;
            default:
                return DefaultIcon.TRACKR;
        }
    }
}
