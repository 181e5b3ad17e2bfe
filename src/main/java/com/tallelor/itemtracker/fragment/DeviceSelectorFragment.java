/*
 * Hosts a ViewPager with one DeviceControllerFragment page per tracked item and keeps the rest of
 * the app told which item is showing. Each onResume binds the service client and starts an
 * ItemLoader; its onPostExecute builds a fresh adapter, sizes the dot indicator, picks the start
 * page and broadcasts ACTION_DEVICE_SELECTED, or returns to LaunchActivity when the list is empty.
 * Swipes, indicator taps and select broadcasts all end in onPageSelected, which updates
 * currentItem and rebroadcasts. A receiver registered from onCreateView to onDestroy answers
 * requests to report, select or preselect an item, plus alert and reload events.
 */
package com.tallelor.itemtracker.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.common.Log;

import java.util.List;

public class DeviceSelectorFragment extends Fragment implements ViewPager.OnPageChangeListener {
	public static final String LOG_TAG = "DeviceSelectorFrag";
	
	public static final String ACTION_DEVICE_SELECTED = "com.tallelor.itemtracker.action.itemselected";
	public static final String ACTION_REQUEST_DEVICE_SELECTED = "com.tallelor.itemtracker.action.requestitemselected";
	public static final String ACTION_REQUEST_SELECT_DEVICE = "com.tallelor.itemtracker.action.requestselectitem";
	public static final String ACTION_REQUEST_SELECT_AFTER_LOAD = "com.tallelor.itemtracker.action.requestselectedafterload";
	public static final String ACTION_STOP_ANIMATION = "com.tallelor.itemtracker.action.stopanimation";

	public static final String EXTRA_ITEM = "com.tallelor.itemtracker.extra.item";
	
	private static final String KEY_SAVED_INDEX = "deviceSelectorFragment.savedIndex";
	
	private ViewPager itemPager;
	private ItemFragmentStatePagerAdapter itemPageAdapter;
	/**
	 * One client for the fragment's life: bound on each resume, unbound on each pause, and handed
	 * to every loader.
	 */
	private final TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
	private ItemLoader itemLoader;
	private final RequestReceiver requestReceiver = new RequestReceiver();
	private View noItemsView;
	private View itemsView;
	/**
	 * Item on the visible page; this is what broadcastSelectedItem sends.
	 */
	private TrackrItem currentItem;
	/**
	 * Item to page to after the next load, set by ACTION_REQUEST_SELECT_AFTER_LOAD and cleared
	 * once a load uses it.
	 */
	private TrackrItem selectedItem;
	private DevicePagerIndicatorFragment pagerIndicatorFragment;
	/**
	 * Page to restore after a reload; read from the saved bundle and refreshed in onPause.
	 */
	private int savedIndex;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState == null) {
			Log.d(LOG_TAG, "onActivityCreated, no savedInstanceState");
			savedIndex = 0;
		}
		else {
			// Bundle.getInt yields 0 when the key is absent.
			savedIndex = savedInstanceState.getInt(KEY_SAVED_INDEX);
			Log.d(LOG_TAG, "onActivityCreated, savedIndex = " + savedIndex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_device_selector, container, false);
		
		// Registration lives from view creation to onDestroy, so requests still arrive while
		// paused; the receiver's own flag stops a second onCreateView from registering twice.
		requestReceiver.register(getActivity());
		
		itemPager = (ViewPager)v.findViewById(R.id.item_pager);
		itemPager.setOnPageChangeListener(this);
		
		noItemsView = v.findViewById(R.id.no_items_view);
		itemsView = v.findViewById(R.id.items_view);
		// No-items view starts visible; onResume hides it until the loader decides.
		noItemsView.setVisibility(View.VISIBLE);
		itemsView.setVisibility(View.GONE);
		
		v.findViewById(R.id.addDevice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity().getApplicationContext(), ChooseDeviceActivity.class));
			}
		});
		v.findViewById(R.id.orderMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, MainMenuFragment.URI_ORDER_MORE));
			}
		});

		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The indicator is looked up first as a child fragment, then in this fragment's manager,
		// and kept hidden until onPostExecute shows it for any count other than one.
		pagerIndicatorFragment = (DevicePagerIndicatorFragment)getChildFragmentManager().findFragmentById(R.id.device_pager_indicator_fragment);
		if (pagerIndicatorFragment == null) {
			pagerIndicatorFragment = (DevicePagerIndicatorFragment)getFragmentManager().findFragmentById(R.id.device_pager_indicator_fragment);
		}
		if (pagerIndicatorFragment != null) {
			FragmentTransaction ftx = pagerIndicatorFragment.getFragmentManager().beginTransaction();
			// commitAllowingStateLoss lets the hide go through even after state has been saved, at
			// the cost of it possibly not surviving a restore.
			ftx.hide(pagerIndicatorFragment).commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume()");

		// Don't show the no items view while we wait for the itemLoader to complete.
		noItemsView.setVisibility(View.GONE);

		trackrServiceClient.bind(getActivity());

		// A new loader per resume; onPause cancels the previous one before the next resume starts
		// another.
		itemLoader = new ItemLoader();
		itemLoader.execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause()");
		if (itemLoader != null) {
			itemLoader.cancel(true);
		}
		trackrServiceClient.unbind(getActivity());
		if (itemPager != null) {
			// Recorded so the reload started by the next onResume returns to the same page.
			savedIndex = itemPager.getCurrentItem();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without a view, the last index recorded in onPause or restored from the bundle is saved
		// instead.
		if (null != itemPager) {
			Log.d(LOG_TAG, "onSaveInstanceState, currentItem: " + itemPager.getCurrentItem());
			outState.putInt(KEY_SAVED_INDEX, itemPager.getCurrentItem());
		}
		else {
			Log.d(LOG_TAG, "onSaveInstanceState, no itemPager");
			outState.putInt(KEY_SAVED_INDEX, savedIndex);
		}
	}
	
	@Override
	public void onDestroy() {
		// Matches the registration in onCreateView; unregister does nothing if already
		// unregistered.
		requestReceiver.unregister(getActivity());
		super.onDestroy();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "onPageSelected(" + position + ")");
		// The adapter is null until the first load completes, so early page events are only
		// logged.
		if (itemPageAdapter != null) {
			if (pagerIndicatorFragment != null) {
				pagerIndicatorFragment.setIndex(position);
			}
			// getTrackrItem indexes the list directly, so position must be within the current item
			// count.
			TrackrItem selectedItem = itemPageAdapter.getTrackrItem(position);
			if (selectedItem != null) {
				currentItem = selectedItem;
				broadcastSelectedItem();
			}
		}
		else {
			if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "onPageSelected, but no itemPageAdapter");
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Animated paging; when position differs from the current page the pager calls onPageSelected,
	 * which syncs the indicator and broadcasts. Requires onCreateView to have run.
	 */
	public void setIndex(int position) {
		itemPager.setCurrentItem(position, true);
	}
	
	private void selectItem(TrackrItem selectedItem) {
		if ((itemPageAdapter != null) && (itemPager != null)) {
			// -1 when the item is not in the list.
			int idx = itemPageAdapter.getIndexOf(selectedItem);
			if (idx >= 0) {
				setIndex(idx);
			}
			else if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "Item requested isn't in the list: " + selectedItem);
		}
		else if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "Item requested to be selected, but no adapter or pager yet.");
	}

	/**
	 * Limited to this app's package by setPackage; nothing is sent before the first load sets
	 * currentItem.
	 */
	private void broadcastSelectedItem() {
		if (currentItem != null) {
			Intent i = new Intent(ACTION_DEVICE_SELECTED);
			i.setPackage(getActivity().getPackageName());
			i.putExtra(EXTRA_ITEM, currentItem);
			getActivity().sendBroadcast(i);
		}
	}
	
	public int getIndex() {
		return itemPager.getCurrentItem();
	}

	/**
	 * All methods synchronize on the adapter so the items reference is read and replaced under one
	 * lock.
	 */
	private class ItemFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
		private List<TrackrItem> items;

		public ItemFragmentStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * The indicator is resized after the pager is notified; setCount also moves its highlight
		 * back to the first dot.
		 */
		public synchronized void setItems(List<TrackrItem> items) {
			this.items = items;
			notifyDataSetChanged();
			if (pagerIndicatorFragment != null) pagerIndicatorFragment.setCount(getCount());
		}
		
		@Override
		public synchronized Fragment getItem(int position) {
			// Each position gets a new controller fragment for its item; the state adapter manages
			// their saving and removal.
			return DeviceControllerFragment.newInstance(items.get(position));
		}
		
		public synchronized TrackrItem getTrackrItem(int position) {
			return (items != null) ? items.get(position) : null;
		}
		
		public synchronized int getIndexOf(TrackrItem item) {
			return (items != null) ? items.indexOf(item) : -1;
		}

		@Override
		public synchronized int getCount() {
			return (items != null) ? items.size() : 0;
		}
	}

	private class ItemLoader extends com.tallelor.itemtracker.utility.ItemLoader {
		public ItemLoader() {
			super(trackrServiceClient, LOG_TAG);
		}

		@Override
		protected void onPostExecute(List<TrackrItem> items) {
			// A null result leaves the existing pager, adapter and views as they are.
			if (items == null) {
				return;
			}
			if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "ItemLoader.onPostExecute " + items.size() + " items.");
			// Create our custom paging adapter and add the items in
			itemPageAdapter = new ItemFragmentStatePagerAdapter(getChildFragmentManager());
			itemPager.setAdapter(itemPageAdapter);
			itemPageAdapter.setItems(items);
			if (pagerIndicatorFragment != null) {
				FragmentTransaction ftx = pagerIndicatorFragment.getFragmentManager().beginTransaction();
				// A single item hides the dots; any other count shows them.
				if (itemPageAdapter.getCount() == 1) ftx.hide(pagerIndicatorFragment).commitAllowingStateLoss();
				else ftx.show(pagerIndicatorFragment).commitAllowingStateLoss();
			}

			if (items.size() > 0) {
				// A limit equal to the item count keeps every page alive, e.g. three items with
				// limit 3 means no page is ever destroyed while swiping.
				itemPager.setOffscreenPageLimit(items.size());
				itemsView.setVisibility(View.VISIBLE);
				noItemsView.setVisibility(View.GONE);

				// Example: savedIndex 2 and a pending item at position 0 gives 0; a pending item
				// not in the list falls back to 2; if only two items loaded, 2 is out of range and
				// becomes 0.
				int index = savedIndex;
				if (selectedItem != null) {
					index = itemPageAdapter.getIndexOf(selectedItem);
					if (index < 0) {
						Log.w(LOG_TAG, "selectedItem was not found in the item list");
						index = savedIndex;
					}
					// Cleared so a preselect request affects only one load.
					selectedItem = null;
				}
				if (index >= itemPageAdapter.getCount() || index < 0) {
					index = 0;
					Log.w(LOG_TAG, "index to which to page is out of range of the number of items");
				}
				// Set and broadcast here directly, since setCurrentItem does not call
				// onPageSelected when the pager is already on that index.
				currentItem = itemPageAdapter.getTrackrItem(index);
				itemPager.setCurrentItem(index);
				broadcastSelectedItem();
				
			} else {
				// No items: go back to the launch screen
				getActivity().startActivity(new Intent(getActivity(), LaunchActivity.class));
				// Finishing removes this screen so the launch screen stands alone.
				getActivity().finish();
			}
		}		
	}
	
	private class RequestReceiver extends BroadcastReceiver {
		/**
		 * Guards against double registration and against unregistering a receiver that is not
		 * registered, which Context.unregisterReceiver rejects with an exception.
		 */
		private boolean isRegistered = false;
		
		public synchronized void register(Context context) {
			if (!isRegistered) {
				isRegistered = true;
				
				IntentFilter f = new IntentFilter(ACTION_REQUEST_DEVICE_SELECTED);
				f.addAction(ACTION_REQUEST_SELECT_DEVICE);
				f.addAction(ACTION_REQUEST_SELECT_AFTER_LOAD);
				f.addAction("com.tallelor.trackr.action.onalerting");
				f.addAction("com.tallelor.itemtrackr.reload_items");
				context.registerReceiver(this, f);
			}
		}
		
		public synchronized void unregister(Context context) {
			if (isRegistered) {
				isRegistered = false;
				context.unregisterReceiver(this);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (ACTION_REQUEST_DEVICE_SELECTED.equals(intent.getAction())) {
					Log.d(LOG_TAG, "onReceive(ACTION_REQUEST_DEVICE_SELECTED)");
					// Lets a listener that missed the last broadcast ask for the current item
					// again.
					broadcastSelectedItem();
				}
				
				else if (ACTION_REQUEST_SELECT_DEVICE.equals(intent.getAction())) {
					Log.d(LOG_TAG, "onReceive(ACTION_REQUEST_SELECT_DEVICE)");
					TrackrItem selectedItem = intent.getParcelableExtra(EXTRA_ITEM);
					if (selectedItem != null) {
						selectItem(selectedItem);
					}
					else if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "Broadcast of ACTION_REQUEST_SELECT_DEVICE sent without EXTRA_ITEM");
				}
				
				else if (ACTION_REQUEST_SELECT_AFTER_LOAD.equals(intent.getAction())) {		
					// Only stored; it takes effect at the next onPostExecute, and a missing extra
					// clears any pending item.
					TrackrItem selectedItem = intent.getParcelableExtra(EXTRA_ITEM);
					
					DeviceSelectorFragment.this.selectedItem = selectedItem;	
				}
				
				else if ("com.tallelor.trackr.action.onalerting".equals(intent.getAction())) {
					Log.d(LOG_TAG, "onReceive(ACTION_ON_ITEM_ALERTING)");
					// The alerting item is paged to and then a stop-animation broadcast goes to
					// this app's package, only when the extra is present.
					TrackrItem selectedItem = intent.getParcelableExtra("com.tallelor.trackr.extra.trackritem");
					if (selectedItem != null) {
						selectItem(selectedItem);
						
						Intent stopIntent = new Intent();
						stopIntent.setAction(ACTION_STOP_ANIMATION);
						stopIntent.setPackage(context.getPackageName());
						context.sendBroadcast(stopIntent);
					}
				}
				
				else if ("com.tallelor.itemtrackr.reload_items".equals(intent.getAction())) {
					Log.d(LOG_TAG, "onReceive(ACTION_RELOAD_ITEMS)");
					
					// Replaces the running load with a fresh one, so the pager is rebuilt from the
					// latest item list.
					itemLoader.cancel(true);
					itemLoader = new ItemLoader();
					itemLoader.execute();
				}
			}
		}
	}
}
