package com.tallelor.itemtracker.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tallelor.itemtracker.R;

/**
 * Onboarding page showing that the app can ring a tracker. The ringing picture (R.id.ring_image)
 * animates only while the pager shows this page.
 */
public class RingDeviceFragment extends Fragment {

    public RingDeviceFragment() {
        this(R.layout.fragment_ring_device);
    }

    /**
     * For pages that show the same ringing picture in another layout.
     */
    RingDeviceFragment(@LayoutRes int layoutId) {
        super(layoutId);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        animateRinging(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists; onViewCreated then applies it.
        animateRinging(isVisibleToUser);
    }

    private void animateRinging(boolean ringing) {
        if (getView() == null) {
            return;
        }
        ImageView ringImage = getView().findViewById(R.id.ring_image);
        AnimationDrawable animation = (AnimationDrawable) ringImage.getDrawable();
        if (ringing) {
            animation.start();
        } else {
            animation.stop();
        }
    }
}
