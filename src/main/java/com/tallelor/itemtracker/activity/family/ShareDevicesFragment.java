/*
 * Shows a checkable list of the tracked items that the current user owns, and reports which of
 * them were checked. onCreateView inflates the binding, shows the loading child and starts a
 * PopulateDevicesTask. That task's background step fills the shared itemCheckboxList, and
 * onPostExecute then wires a RecyclerListAdapter to the RecyclerView and switches to the content
 * child. The adapter reads itemCheckboxList directly, and each row's checkbox writes its state
 * back into the matching ItemWithCheckbox, which getTrackerids later scans. onPause cancels a
 * running load, and onResume restarts it only while the loading child is still displayed.
 */
package com.tallelor.itemtracker.activity.family;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.databinding.FragmentShareDevicesBinding;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShareDevicesFragment extends Fragment {
    private static final String LOG_TAG = "ShareDevicesFrag";
    /**
     * Child indexes passed to setDisplayedChild on shareDevicesRoot; onResume treats VIEW_LOADING
     * as the sign that the load has not finished.
     */
    private static final int VIEW_LOADING = 0;
    private static final int VIEW_CONTENT = 1;
    private RecyclerListAdapter adapter;
    private PopulateDevicesTask populateDevicesTask;
    /**
     * Written on the background thread by PopulateDevicesTask, then read by the adapter and
     * getTrackerids; it stays null until the first load runs, which is why the adapter is only
     * built in onPostExecute.
     */
    List<ItemWithCheckbox> itemCheckboxList;

    /**
     * Set in onCreateView, so onResume checks it for null before reading the displayed child.
     */
    @Nullable
    FragmentShareDevicesBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerAndroid.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_share_devices, container, false);
        binding.shareDevicesRoot.setDisplayedChild(VIEW_LOADING);
        // Cancels any earlier task so that its onPostExecute skips setup; only the newest task
        // fills the list and builds the adapter.
        if (populateDevicesTask != null) {
            populateDevicesTask.cancel(true);
        }
        populateDevicesTask = new PopulateDevicesTask();
        populateDevicesTask.execute();
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        // Nulling the field lets the next onCreateView start a fresh load. onResume restarts the
        // load only while the loading view still shows.
        if (populateDevicesTask != null) {
            populateDevicesTask.cancel(true);
            populateDevicesTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, if the user leaves during the load, onPause nulls the task and the switcher
        // still shows VIEW_LOADING, so the load restarts here. After a finished load, VIEW_CONTENT
        // is showing and nothing reloads.
        if (populateDevicesTask == null && binding != null
                && binding.shareDevicesRoot.getDisplayedChild() == VIEW_LOADING) {
            populateDevicesTask = new PopulateDevicesTask();
            populateDevicesTask.execute();
        }
    }

    /**
     * Runs on the main thread from onPostExecute and needs both binding and itemCheckboxList to be
     * non-null; each call builds a new adapter instance.
     */
    private void setupDevicesArrayAdapter() {
        adapter = new RecyclerListAdapter();
        binding.rvDeviceList.setHasFixedSize(true);
        binding.rvDeviceList.setAdapter(adapter);

        LinearLayoutManager currentLinearLayoutManager = new LinearLayoutManager(getActivity());
        // The divider uses the same orientation as the layout manager (vertical by default), so it
        // draws lines between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(binding.rvDeviceList.getContext(),
                currentLinearLayoutManager.getOrientation());
        binding.rvDeviceList.addItemDecoration(dividerItemDecoration);
        binding.rvDeviceList.setLayoutManager(currentLinearLayoutManager);

        // The adapter holds no data of its own, so itemCount is the current size of
        // itemCheckboxList; clear sends a removal notice for that range, and a matching insert
        // notice follows only when the list has rows.
        int itemCount = adapter.getItemCount();
        adapter.clear();
        adapter.notifyItemRangeRemoved(0, itemCount);
        if (itemCheckboxList.size() > 0)
            adapter.notifyItemRangeInserted(0, itemCheckboxList.size());
    }

    /**
     * The Params and Progress types are unused; the result is the same list object that is stored
     * in itemCheckboxList.
     */
    private class PopulateDevicesTask extends AsyncTask<Object, Object, Collection<ItemWithCheckbox>> {
        @Override
        protected Collection<ItemWithCheckbox> doInBackground(Object... objects) {
            if (!isCancelled()) {
                // A fresh list replaces the field on each load, so rows from an earlier run are
                // not carried over.
                itemCheckboxList = new ArrayList<>();
                for (String trackrId : TrackrItem.getTrackedPeripherals()) {
                    TrackrItem trackrItem = TrackrItem.getTrackrItem(trackrId);
                    // An id is kept only when its item and the current user both resolve and
                    // isOwner passes. For example, three tracked ids with one owned by someone
                    // else give two rows.
                    TrackrUser currentTrackrUser = TrackrUser.getCurrentUser(getActivity());
                    if (trackrItem != null && currentTrackrUser != null && trackrItem.isOwner(currentTrackrUser)) {
                        itemCheckboxList.add(new ItemWithCheckbox(TrackrItem.getTrackrItem(trackrId)));
                    }
                }
            }
            // If the task was already cancelled, this returns whatever the field held before;
            // onPostExecute ignores the result and reads the field instead.
            return itemCheckboxList;
        }

        @Override
        protected void onPostExecute(Collection<ItemWithCheckbox> result) {
            if (!isCancelled()) {
                // Sets up the adapter before switching to the content child, so the list is
                // populated when it becomes visible.
                setupDevicesArrayAdapter();
                binding.shareDevicesRoot.setDisplayedChild(VIEW_CONTENT);
            }
        }
    }

    /**
     * Keeps the checked state on the data rather than on the view, so it survives row recycling
     * and can be read back by getTrackerids.
     */
    class ItemWithCheckbox {
        private TrackrItem item;
        private boolean isChecked;

        ItemWithCheckbox(TrackrItem trackrItem) {
            item = trackrItem;
        }

        public TrackrItem getItem() {
            return item;
        }

        public void setIsChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }
    }

    /**
     * Positions index straight into the fragment's itemCheckboxList.
     */
    class RecyclerListAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        // Create new view (invoked by the layout manager)
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View relView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_choose_items, parent, false);
            return new ItemViewHolder(relView);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
            // The name falls back to the icon's default name only when the item has no name and
            // has an icon. An item with no icon keeps its own name, which may be null, and the
            // generic green drawable.
            final ItemWithCheckbox itemWithCheckbox = itemCheckboxList.get(position);
            String filteredName = itemWithCheckbox.getItem().getName();
            int filteredResourceId = R.drawable.icon_trackr_green_small;
            if (itemWithCheckbox.getItem().getIcon() != null) {
                DefaultIcon icon = itemWithCheckbox.getItem().getIcon();
                if (filteredName == null) {
                    filteredName = icon.getDefaultName(getActivity());
                }

                filteredResourceId = icon.getResourceIdGreenSmall();
            }

            // INVISIBLE rather than GONE keeps the checkbox's space, so titles stay aligned across
            // rows.
            if (itemWithCheckbox.getItem().isOwner(TrackrUser.getCurrentUser(getActivity()))) {
                holder.compatCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.compatCheckBox.setVisibility(View.INVISIBLE);
            }

            holder.deviceNameTitle.setText(filteredName);
            holder.avatar.setImageResource(filteredResourceId);
            // The old listener is detached first because a recycled holder still carries the
            // previous row's listener; setChecked would otherwise write this row's state into that
            // earlier item.
            holder.compatCheckBox.setOnCheckedChangeListener(null);
            holder.compatCheckBox.setChecked(itemWithCheckbox.isChecked());

            holder.compatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    itemWithCheckbox.setIsChecked(isChecked);
                }
            });

            // Tapping anywhere on the cell toggles the checkbox, which fires the listener above
            // and updates the item.
            holder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.compatCheckBox.toggle();
                }
            });
        }


        // Return the size of your data set (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return itemCheckboxList.size();
        }

        ItemWithCheckbox getViewItem(int position) {
            return itemCheckboxList.get(position);
        }

        /**
         * Removes no data; it only tells the RecyclerView that the current range is gone.
         */
        public void clear() {
            notifyItemRangeRemoved(0, itemCheckboxList.size());
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        final View cell;
        final ImageView avatar;
        final TextView deviceNameTitle;
        final AppCompatCheckBox compatCheckBox;

        ItemViewHolder(View cell) {
            super(cell);
            this.cell = cell;
            this.avatar = cell.findViewById(R.id.main_icon);
            this.deviceNameTitle = cell.findViewById(R.id.title);
            this.compatCheckBox = cell.findViewById(R.id.check_box);
        }
    }

    /**
     * Walks the adapter positions in list order and collects the trackrIds of checked entries,
     * giving an empty list if none are checked; adapter is only set once a load has finished.
     */
    public ArrayList<String> getTrackerids() {
        ArrayList<String> checkedTrackrids = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            if (adapter.getViewItem(i).isChecked()) {
                checkedTrackrids.add(adapter.getViewItem(i).getItem().getTrackrId());
            }
        }
        return checkedTrackrids;
    }

}
