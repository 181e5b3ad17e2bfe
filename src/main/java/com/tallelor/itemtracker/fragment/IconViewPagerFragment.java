/*
 * Lets the user page through every DefaultIcon, one IconFragment per page, and pick one for the
 * host activity. A page indicator shows the current page and the total. Left and right arrows step
 * one page and wrap around at the ends. The position field mirrors the selected page and is read
 * by the arrows and by the select button. The host activity must implement iIconViewpagerFragment:
 * it supplies the starting page and receives the chosen icon.
 */
package com.tallelor.itemtracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tallelor.itemtracker.R;
import com.tallelor.trackr.DefaultIcon;

import java.text.MessageFormat;

/**
 * Fragment to contain {@link IconFragment} used for choosing icons for items.
 */
public class IconViewPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {
    public static final String LOG_TAG = "IconViewPagerFragment";
    public static final DefaultIcon[] ITEM_ICONS = DefaultIcon.values();
    private ViewPager iconViewPager;
    private ChooseIconStatePageAdapter chooseIconStatePageAdapter;
    /**
     * Updated only in onPageSelected; getIcon and both arrow buttons read it, so it must match the
     * page shown.
     */
    private int position = 0;
    private TextView pageIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_icon_viewpager, container, false);
        pageIndicator = (TextView) rootView.findViewById(R.id.page_indicator);
        chooseIconStatePageAdapter = new ChooseIconStatePageAdapter(getChildFragmentManager());
        iconViewPager = (ViewPager) rootView.findViewById(R.id.choose_icon_viewpager);
        // With 10 icons and position 0, the format receives the arguments 1 and 10, so page
        // numbers shown are one-based.
        pageIndicator.setText(MessageFormat.format(getString(R.string.icon_page_indicator), (position + 1), chooseIconStatePageAdapter.getCount()));
        iconViewPager.setAdapter(chooseIconStatePageAdapter);
        iconViewPager.setOnPageChangeListener(this);
        iconViewPager.setCurrentItem(position);

        View chooseIconButton = rootView.findViewById(R.id.choose_icon_select_button);
        // The cast throws ClassCastException if the host activity does not implement
        // iIconViewpagerFragment.
        chooseIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((iIconViewpagerFragment) getActivity()).onIconChosen(chooseIconStatePageAdapter.getIcon());
            }
        });

        View leftButton = rootView.findViewById(R.id.left_arrow);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around: with 10 icons, pressing left on page 0 jumps to page 9.
                if (iconViewPager.getCurrentItem() == 0) {
                    iconViewPager.setCurrentItem(ITEM_ICONS.length - 1);
                } else {
                    iconViewPager.setCurrentItem(position - 1);
                }
            }
        });

        View rightButton = rootView.findViewById(R.id.right_arrow);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing right on the last page, index 9 of 10, wraps to page 0.
                if (iconViewPager.getCurrentItem() == ITEM_ICONS.length - 1) {
                    iconViewPager.setCurrentItem(0);
                } else {
                    iconViewPager.setCurrentItem(position + 1);
                }
            }
        });

        // Replaces the earlier setCurrentItem(position) with the page index the host activity
        // chooses for these icons.
        iconViewPager.setCurrentItem(((iIconViewpagerFragment) getActivity()).getIndex(ITEM_ICONS));
        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Called by the ViewPager after each page change, including changes made by the arrow buttons.
     */
    @Override
    public void onPageSelected(int position) {
        this.position = position;
        pageIndicator.setText(MessageFormat.format(getString(R.string.icon_page_indicator), (this.position + 1), chooseIconStatePageAdapter.getCount()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class ChooseIconStatePageAdapter extends FragmentPagerAdapter {
        /**
         * Fixed at the number of DefaultIcon values, so the pager has one page per icon.
         */
        private final int SIZE = ITEM_ICONS.length;

        public ChooseIconStatePageAdapter(FragmentManager fm) {
            super(fm);
        }

        public DefaultIcon getIcon() {
            // Uses the outer fragment's position field, meaning the page last reported by
            // onPageSelected.
            return ITEM_ICONS[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Here the position parameter is the page index requested by the pager, not the outer
            // field it shadows.
            return IconFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return SIZE;
        }
    }

    /**
     * The host activity returns the starting page from getIndex and receives the selected icon
     * through onIconChosen.
     */
    public interface iIconViewpagerFragment {
        void onIconChosen(DefaultIcon icon);

        int getIndex(final DefaultIcon[] icons);
    }
}
