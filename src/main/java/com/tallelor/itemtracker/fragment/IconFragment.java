package com.tallelor.itemtracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallelor.itemtracker.R;
import com.tallelor.trackr.DefaultIcon;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link IconFragment#newInstance(int)} factory method to
 * create an instance of this fragment.
 */
public class IconFragment extends Fragment {
    public static final String FRAGMENT_TAG = "IconFragment";
    /**
     * Page indexes are positions in this array. Its order must match the array in
     * IconViewPagerFragment.
     */
    private static final DefaultIcon[] ITEM_ICONS = DefaultIcon.values();

    public IconFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments the first icon is shown.
        int iconPage = 0;
        Bundle b = getArguments();
        if (b != null) {
            // The key must match newInstance. A missing key also gives 0.
            iconPage = b.getInt("iconPage");
        }

        View rootView = inflater.inflate(R.layout.fragment_icon, container, false);
        ImageView iconImageView = (ImageView) rootView.findViewById(R.id.choose_icon_imageview);
        TextView iconTextView = (TextView) rootView.findViewById(R.id.choose_icon_textview);

        // iconPage must lie in 0 to length - 1, or the array access throws.
        iconImageView.setImageResource(ITEM_ICONS[iconPage].getResourceIdWhite());
        iconTextView.setText(ITEM_ICONS[iconPage].getDefaultName(getActivity()));

        return rootView;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param position The position of the {@link DefaultIcon} array.
     *
     * @return A new instance of fragment IconFragment.
     */
    public static IconFragment newInstance(final int position) {
        IconFragment fragment = new IconFragment();
        final Bundle b = new Bundle();
        b.putInt("iconPage", position);
        fragment.setArguments(b);
        return fragment;
    }
}
