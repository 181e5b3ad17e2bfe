/*
 * Shows one DeviceControllerFragment page per tracked item in a swipeable pager, or a no-items
 * view with add and order buttons, and tells the rest of the app which item is selected. On resume
 * it binds the service client, starts an ItemLoader and watches the item-order preference. Each
 * load result builds a fresh adapter and restores the last page index; a preference change or a
 * reload broadcast triggers such a load. Page changes move the indicator, record selectedTrackrId
 * and send ACTION_DEVICE_SELECTED locally. A local receiver lets other components ask for the
 * selection to be re-sent or for a given item to be shown.
 */
package com.tallelor.itemtracker.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.tallelor.common.FixedViewPager;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.itemtracker.dialog.LowBatteryPopupDialog;
import com.tallelor.itemtracker.fragment.MainMenuFragment;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.ItemOrderPreference;
import com.tallelor.trackr.data.preferences.Preference;
import com.tallelor.trackr.data.preferences.PreferenceObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The "front page" of the app.
 * It is a viewpager with one DeviceControllerFragment page per item.
 */
public class DeviceSelectorFragment extends Fragment implements
        Preference.ChangeListener<ItemOrderPreference>,
        ViewPager.OnPageChangeListener,
        View.OnClickListener {

    public static final String LOG_TAG = "DeviceSelectorFrag";
    public static final String ACTION_REQUEST_SELECT_DEVICE = "com.tallelor.itemtracker.action.requestselectitem";
    public static final String ACTION_REQUEST_DEVICE_SELECTED = "com.tallelor.itemtracker.action.requestitemselected";
    public static final String ACTION_DEVICE_SELECTED = "com.tallelor.itemtracker.action.itemselected";
    public static final String ACTION_STOP_ANIMATION = "com.tallelor.itemtracker.action.stopanimation";
    public static final String EXTRA_ITEM = "com.tallelor.itemtracker.extra.item";
    private static final String KEY_SAVED_INDEX = "deviceSelectorFragment.savedIndex";

    private FixedViewPager itemPager;

    private DevicePagerIndicatorFragment pagerIndicatorFragment;

    private View noItemsView;
    private View itemsView;
    private Button buttonAddDevice;
    private Button buttonOrderMore;

    private ItemFragmentStatePagerAdapter itemPageAdapter;

    private final TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
    private PreferenceObserver<ItemOrderPreference> prefObserver;

    private final RequestReceiver requestReceiver = new RequestReceiver();

    private ItemLoader itemLoader;

    /**
     * Item asked for through ACTION_REQUEST_SELECT_DEVICE. setIndex and onPause clear it; the
     * first load after a resume selects it if it is still set.
     */
    private TrackrItem requestedItem;
    private TrackrItem currentItem;

    /**
     * Page to show after the next load. It is filled from saved state, from onPause, or from the
     * pager itself when a load replaces an existing adapter.
     */
    private int savedIndex;

    /**
     * Ensures only the first load after each resume applies requestedItem; onPause resets it.
     */
    private boolean hasLaunched = false;

    @Override
    public void onPreferenceChange(ItemOrderPreference preference) {
        // Any running load is cancelled before a fresh one starts, so the pager is rebuilt from
        // the new item order.
        if (itemLoader != null) itemLoader.cancel(true);
        itemLoader = new ItemLoader();
        itemLoader.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null bundle means a first creation, so paging starts at page 0.
        if (savedInstanceState == null) {
            Log.d(LOG_TAG, "onActivityCreated, no savedInstanceState");
            savedIndex = 0;
        } else {
            savedIndex = savedInstanceState.getInt(KEY_SAVED_INDEX);
            Log.d(LOG_TAG, "onActivityCreated, savedIndex = " + savedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_selector, container, false);
        buttonAddDevice = view.findViewById(R.id.addDevice);
        buttonOrderMore = view.findViewById(R.id.orderMore);
        itemPager = (FixedViewPager) view.findViewById(R.id.item_pager);
        noItemsView = view.findViewById(R.id.no_items_view);
        itemsView = view.findViewById(R.id.items_view);
        // Registered here and unregistered in onDestroy, so requests keep arriving while the
        // fragment is paused.
        requestReceiver.register(getActivity());
        itemPager.addOnPageChangeListener(this);
        buttonAddDevice.setOnClickListener(this);
        buttonOrderMore.setOnClickListener(this);
        // The no-items view starts visible. onResume hides it, and the loader shows itemsView once
        // items arrive.
        noItemsView.setVisibility(View.VISIBLE);
        itemsView.setVisibility(View.GONE);
        return view;
    }

    /**
     * Looks up the pager indicator among the child fragments first, then falls back to the
     * activity's fragment manager. The indicator starts out hidden.
     */
    @Override
    public void onStart() {
        super.onStart();
        pagerIndicatorFragment = (DevicePagerIndicatorFragment) getChildFragmentManager().findFragmentById(R.id.device_pager_indicator_fragment);
        if (pagerIndicatorFragment == null) {
            pagerIndicatorFragment =
                    (DevicePagerIndicatorFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.device_pager_indicator_fragment);
        }
        if (pagerIndicatorFragment != null) {
            // The hide goes through the indicator's own fragment manager, because the indicator
            // may belong to either the child or the activity manager. commitAllowingStateLoss lets
            // the hide run even after state has been saved.
            FragmentTransaction transaction = pagerIndicatorFragment.getFragmentManager().beginTransaction();
            transaction.hide(pagerIndicatorFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");
        noItemsView.setVisibility(View.GONE);
        // The loader is built with this client, so the client is bound before the load starts.
        trackrServiceClient.bind(getActivity());
        itemLoader = new ItemLoader();
        itemLoader.execute();
        // The old observer's listener is dropped before a new observer is registered, so repeated
        // resumes leave one listener.
        if (prefObserver != null) prefObserver.unregisterListener(this);
        prefObserver = new PreferenceObserver<>(new ItemOrderPreference(getContext()), new Handler());
        prefObserver.registerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause()");
        if (prefObserver != null) prefObserver.unregisterListener(this);
        if (itemLoader != null) {
            itemLoader.cancel(true);
            itemLoader = null;
        }
        trackrServiceClient.unbind(getActivity());
        if (itemPager != null) {
            // Remembers the page so that the load on the next resume reopens it.
            savedIndex = itemPager.getCurrentItem();
        }
        hasLaunched = false;
        requestedItem = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (itemPager != null) {
            Log.d(LOG_TAG, "onSaveInstanceState, currentItem: " + itemPager.getCurrentItem());
            outState.putInt(KEY_SAVED_INDEX, itemPager.getCurrentItem());
        } else {
            Log.d(LOG_TAG, "onSaveInstanceState, no itemPager");
            outState.putInt(KEY_SAVED_INDEX, savedIndex);
        }

        // Cancel pending input events on the content view once its state is saved.
        if (getActivity() != null) {
            View decorView = getActivity().findViewById(android.R.id.content);
            if (decorView != null) {
                decorView.cancelPendingInputEvents();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreateView; the receiver's flag turns a repeated call
        // into a no-op.
        requestReceiver.unregister(getActivity());
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPageSelected(" + position + ")");
        }
        // The adapter exists only after a load. The indicator moves for any position, but a
        // broadcast goes out only when the position maps to an item; the single page shown for an
        // empty or null list has no item.
        if (itemPageAdapter != null) {
            if (pagerIndicatorFragment != null) {
                pagerIndicatorFragment.setIndex(position);
            }
            TrackrItem item = itemPageAdapter.getTrackrItem(position);
            if (item != null) {
                currentItem = item;
                broadcastSelectedItem();
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "onPageSelected, but no itemPageAdapter");
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void selectItem(TrackrItem item) {
        if (itemPageAdapter != null && itemPager != null) {
            // The lookup uses the item's equals; -1 means the item is not in the list, which is
            // logged instead of paged to.
            int index = itemPageAdapter.getIndexOf(item);
            if (index >= 0) {
                setIndex(index);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG,
                            "Item requested isn't in the list: " + item);
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Item: " + item
                        + " requested to be selected, but no adapter or pager yet.");
            }
        }
    }

    private void broadcastSelectedItem() {
        if (currentItem != null) {
            // The id is stored statically so getSelectedTrackrId works without a fragment
            // reference. The page at the pager's current index is refreshed before the broadcast
            // goes out.
            selectedTrackrId = currentItem.getTrackrId();
            DeviceControllerFragment dcf =(DeviceControllerFragment) itemPageAdapter.getItem(getIndex());
            dcf.updateUi();
            Intent intent = new Intent(ACTION_DEVICE_SELECTED);
            intent.putExtra(EXTRA_ITEM, currentItem);
            TrackrApp.sendLocalBroadcast(intent);
            // The low-battery check runs only when isOwner reports the current user as the item's
            // owner.
            if (currentItem.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext()))) {
                LowBatteryPopupDialog.checkAndShowLowBatteryPopup((AppCompatActivity) getActivity(), currentItem, (DeviceControllerFragment) itemPageAdapter.getItem(getIndex()));
            }
        }
    }

    public int getIndex() {
        return itemPager.getCurrentItem();
    }

    /**
     * Smooth-scrolls the pager, which then reports the page through onPageSelected. Clearing
     * requestedItem means a pending request cannot override this explicit choice on a later load.
     */
    public void setIndex(int index) {
        itemPager.setCurrentItem(index, true);
        requestedItem = null;
    }

    public Fragment getCurrentPage() {
        if (itemPageAdapter == null) return null;
        // Returns the adapter's cached page, or creates it when none is held.
        return itemPageAdapter.getItem(getIndex());
    }

    @Override
    public void onClick(View view) {
        if (view == buttonAddDevice) {
            startActivity(new Intent(getActivity().getApplicationContext(), ChooseDeviceActivity.class));
        } else if (view == buttonOrderMore) {
            startActivity(new Intent(Intent.ACTION_VIEW, MainMenuFragment.URI_ORDER_MORE));
        }
    }

    public void onNext() {
        if (itemPager != null) {
            // Moves one page without the smooth flag; onBack does the same in the other direction.
            itemPager.setCurrentItem(itemPager.getCurrentItem() + 1);
        }
    }

    public void onBack() {
        if (itemPager != null) {
            itemPager.setCurrentItem(itemPager.getCurrentItem() - 1);
        }
    }

    /**
     * Builds pages on demand and keeps them through weak references indexed by position, so a
     * collected page is recreated on the next request.
     */
    private class ItemFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        private List<TrackrItem> items;
        private List<WeakReference<Fragment>> pages = new ArrayList<>();

        ItemFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public synchronized void setItems(List<TrackrItem> items) {
            this.items = items;
            // One empty slot per item lets getItem fill slots by position. The indicator then gets
            // one dot per page, matching getCount.
            pages = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                pages.add(null);
            }
            notifyDataSetChanged();
            if (pagerIndicatorFragment != null) {
                pagerIndicatorFragment.setCount(getCount());
            }
        }

        @Override
        public synchronized Fragment getItem(int position) {
            // A page is made when its slot is empty or its fragment has been collected. A position
            // with no matching item gets a blank Fragment.
            if (pages.get(position) == null || pages.get(position).get() == null) {
                if (items != null && items.size() > position) {
                    pages.set(position, new WeakReference<Fragment>(
                            DeviceControllerFragment.newInstance(items.get(position))));
                } else {
                    pages.set(position, new WeakReference<Fragment>(new Fragment()));
                }
            }
            return pages.get(position).get();
        }

        public synchronized TrackrItem getTrackrItem(int position) {
            if (items != null && items.size() > position) {
                return items.get(position);
            }
            return null;
        }

        /**
         * Returns -1 for an item that is not in the list, and 0 while no items are set.
         */
        synchronized int getIndexOf(TrackrItem item) {
            if (items != null) {
                return items.indexOf(item);
            }
            return 0;
        }

        @Override
        public synchronized int getCount() {
            if (items != null) {
                // An empty list still counts as one page
                return (items.size() == 0) ? 1 : items.size();
            }
            // With no list set, the pager still shows a single page.
            return 1;
        }

    }

    /*
     * Loads the items and rebuilds the pager once they are available.
     */
    public class ItemLoader extends com.tallelor.itemtracker.utility.ItemLoader {

        ItemLoader() {
            // The loader uses this fragment's service client and log tag.
            super(DeviceSelectorFragment.this.trackrServiceClient, DeviceSelectorFragment.LOG_TAG);
        }

        @Override
        protected void onPostExecute(final List<TrackrItem> items) {
            if (items != null) {
                if (Log.isLoggable(DeviceSelectorFragment.LOG_TAG, Log.DEBUG)) {
                    Log.d(DeviceSelectorFragment.LOG_TAG, "ItemLoader.onPostExecute " + items.size() + " items.");
                }
                // A non-empty result rebuilds the pager; an empty result hands over to
                // LaunchActivity; a null result changes nothing.
                if (items.size() > 0) {

                    if (pagerIndicatorFragment != null) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // The dots are shown only for two or more items: one item hides them,
                        // three items shows them.
                        if (items.size() <= 1) {
                            transaction.hide(pagerIndicatorFragment);
                            transaction.commitAllowingStateLoss();
                        } else {
                            transaction.show(pagerIndicatorFragment);
                            transaction.commitAllowingStateLoss();
                        }
                    }

                    // When an adapter already exists, the page showing now replaces savedIndex, so
                    // a reload keeps the user on the same page.
                    if (itemPager != null && itemPageAdapter != null) {
                        savedIndex = getIndex();
                    }
                    itemPageAdapter = new ItemFragmentStatePagerAdapter(getChildFragmentManager());
                    // Items are set before the adapter is attached, so the pager reads the final
                    // count. The offscreen limit keeps up to three pages on each side of the
                    // current page alive.
                    itemPageAdapter.setItems(items);
                    itemPager.setAdapter(itemPageAdapter);
                    itemPageAdapter.notifyDataSetChanged();
                    itemPager.setOffscreenPageLimit(3);
                    itemsView.setVisibility(View.VISIBLE);
                    noItemsView.setVisibility(View.GONE);

                    int index = savedIndex;
                    // Out-of-range indexes fall back to 0: a saved index of 4 with 3 items gives
                    // page 0.
                    if (index >= itemPageAdapter.getCount() || index < 0) {
                        index = 0;
                        Log.w(DeviceSelectorFragment.LOG_TAG, "index to which to page is out of range of the number of items");
                    }
                    // currentItem is set and broadcast directly, so the selection is announced
                    // even when the pager reports no page change.
                    currentItem = itemPageAdapter.getTrackrItem(index);
                    itemPager.setCurrentItem(index);

                    broadcastSelectedItem();

                    // Only the first load after a resume applies a pending request; later reloads
                    // keep the page restored above.
                    if (!hasLaunched) {
                        hasLaunched = true;
                        if (requestedItem != null) {
                            selectItem(requestedItem);
                        }
                    }
                } else {
                    // With no items, the host activity is replaced by LaunchActivity and finished.
                    getActivity().startActivity(new Intent(DeviceSelectorFragment.this.getActivity(), LaunchActivity.class));
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * The synchronized flag makes register and unregister idempotent, so the receiver is added to
     * the local broadcast registry at most once at a time.
     */
    private class RequestReceiver extends BroadcastReceiver {
        private boolean isRegistered = false;

        public synchronized void register(Context context) {
            if (!isRegistered) {
                isRegistered = true;
                IntentFilter intentFilter = new IntentFilter(ACTION_REQUEST_DEVICE_SELECTED);
                intentFilter.addAction(ACTION_REQUEST_SELECT_DEVICE);
                intentFilter.addAction("com.tallelor.trackr.action.onalerting");
                intentFilter.addAction("com.tallelor.itemtrackr.reload_items");

                TrackrApp.registerLocalReceiver(this, intentFilter);
            }
        }

        public synchronized void unregister(Context context) {
            if (isRegistered) {
                isRegistered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (ACTION_REQUEST_DEVICE_SELECTED.equals(intent.getAction())) {
                    Log.d(LOG_TAG, "onReceive(ACTION_REQUEST_DEVICE_SELECTED)");
                    // Re-sends the current selection for a component that wants it, and does
                    // nothing while currentItem is null.
                    broadcastSelectedItem();
                } else if (ACTION_REQUEST_SELECT_DEVICE.equals(intent.getAction())) {
                    // The item is kept in requestedItem as well, so if the pager is not ready yet,
                    // the first load after a resume can still select it.
                    requestedItem = intent.getParcelableExtra(EXTRA_ITEM);
                    Log.d(LOG_TAG,
                            "onReceive(ACTION_REQUEST_SELECT_DEVICE) for item "
                                    + ((requestedItem != null) ? requestedItem.getName() : "null"));
                    selectItem(requestedItem);
                } else if ("com.tallelor.trackr.action.onalerting".equals(intent.getAction())) {
                    Log.d(LOG_TAG, "onReceive(ACTION_ON_ITEM_ALERTING)");
                    // An alerting item is paged to, and then ACTION_STOP_ANIMATION is broadcast
                    // carrying the same item.
                    TrackrItem trackrItem = intent.getParcelableExtra("com.tallelor.trackr.extra.trackritem");
                    if (trackrItem != null) {
                        selectItem(trackrItem);
                        Intent stopAnimationIntent = new Intent();
                        stopAnimationIntent.putExtra(EXTRA_ITEM, trackrItem);
                        stopAnimationIntent.setAction(ACTION_STOP_ANIMATION);
                        TrackrApp.sendLocalBroadcast(stopAnimationIntent);
                    }
                }
                else if("com.tallelor.itemtrackr.reload_items".equals(intent.getAction())) {
                    Log.d(LOG_TAG, "onReceive(ACTION_RELOAD_ITEMS)");
                    // Restarts loading in the same way as a preference change: the running load is
                    // cancelled and a fresh one rebuilds the pager.
                    if (itemLoader != null) itemLoader.cancel(true); itemLoader = new ItemLoader(); itemLoader.execute();

                }
            }
        }
    }

    /**
     * Holds an empty string until the first selection is broadcast. It is written by
     * broadcastSelectedItem and read through the static getter.
     */
    private static volatile String selectedTrackrId = "";

    /**
     * Use this if you need a way to get the current selected tracker item ID from anywhere without having to rely on the device selector fragment
     */
    public static synchronized String getSelectedTrackrId() {
        return selectedTrackrId;
    }

    public void setSwipeAbility(boolean swipeAbility){
      // itemPager is assigned in onCreateView, so this must be called after the view exists.
      itemPager.setSwipeAbility(swipeAbility);
    }

}
