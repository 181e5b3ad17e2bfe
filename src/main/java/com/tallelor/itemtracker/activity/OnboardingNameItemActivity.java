package com.tallelor.itemtracker.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel;
import com.tallelor.itemtracker.databinding.ActivityOnBoardingPairingDeviceBinding;
import com.tallelor.trackr.TrackrItem;

/**
 * First step of adding a tracker: the user names the item for the device type chosen in
 * ChooseDeviceActivity (ChooseDeviceActivity.EXTRA_DEVICE_TYPE). Next opens AddItemActivity with
 * that type and the name (AddItemActivity.EXTRA_ITEM_NAME).
 */
public class OnboardingNameItemActivity extends AppCompatActivity {

    private ActivityOnBoardingPairingDeviceBinding binding;
    private int deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_on_boarding_pairing_device);
        binding.setOnboardingViewModel(new OnboardingViewModel());

        // A missing type falls back to STICKER, the type every advertised tracker reports.
        deviceType = getIntent().getIntExtra(ChooseDeviceActivity.EXTRA_DEVICE_TYPE, TrackrItem.DeviceType.STICKER.toInt());
        binding.deviceTypeView.setImageResource(
                AddItemActivity.iconFor(TrackrItem.DeviceType.fromInt(deviceType)).getResourceIdWhite());

        binding.exitButton.setOnClickListener(v -> finish());
        binding.onboardNameNextButton.setOnClickListener(v -> onNext());
    }

    private void onNext() {
        String name = binding.nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            binding.nameInput.setError(getString(R.string.name_item_required));
            return;
        }
        Intent intent = new Intent(this, AddItemActivity.class);
        intent.putExtra(ChooseDeviceActivity.EXTRA_DEVICE_TYPE, deviceType);
        intent.putExtra(AddItemActivity.EXTRA_ITEM_NAME, name);
        startActivity(intent);
    }
}
