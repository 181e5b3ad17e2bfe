package com.tallelor.itemtracker.fragment;

import com.tallelor.itemtracker.R;

/**
 * Onboarding page showing that a tracker's button rings the phone.
 */
public class RingPhoneFragment extends RingDeviceFragment {

    public RingPhoneFragment() {
        super(R.layout.fragment_ring_phone);
    }
}
