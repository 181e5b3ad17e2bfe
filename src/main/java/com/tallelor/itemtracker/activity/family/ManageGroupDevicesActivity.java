/*
 * Screen that lists the tracker items shared in one group and lets a permitted user mark some of
 * them to stop sharing. onCreate reads the group UUID from the intent extras. Each onResume starts
 * a GroupObserver and a GroupFetcher. The fetcher loads the Group in the background and stores it
 * in the shared group field, then chains a PopulateDevicesTask. That task turns each tracker ID
 * into an address, looks up the TrackrItem and fills the adapter with ItemWithTrashcan wrappers.
 * The Edit menu starts an action mode held in editMode, during which taps toggle marks. Done sends
 * the marked IDs through StopSharingTask, and onPause stops the observer and cancels all three
 * tasks.
 */
package com.tallelor.itemtracker.activity.family;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.GroupService;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupObserver;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class ManageGroupDevicesActivity extends AppCompatActivity
        implements GroupObserver.Listener {

    public static final String LOG_TAG = "ManageGroupDevicesActivity";
    /**
     * Null when the intent carried no extras; every use is guarded by a null check.
     */
    private GroupObserver groupObserver;
    private String groupUuid;
    private ProgressBar progressBar;
    private ListView devicesListView;
    private ManageGroupDevicesActivity.DevicesArrayAdapter devicesArrayAdapter;
    /**
     * Non-null only while the edit action mode is active. getView and row click handlers read it
     * to decide whether trashcans show and taps count, and onDestroyActionMode clears it.
     */
    private ActionMode editMode;
    /**
     * Set only by GroupFetcher.onPostExecute. PopulateDevicesTask, StopSharingTask and the owner
     * check in getView all read it.
     */
    private Group group;
    private GroupFetcher groupFetcher;
    private PopulateDevicesTask populateDevicesTask;
    private StopSharingTask stopSharingTask;
    /**
     * Accepts four literal zeros, two hex byte pairs, a dash, then four hex byte pairs, 17
     * characters in all, with hex in either case.
     */
    private static final Pattern PATTERN_TRACKR_ID =
            Pattern.compile("^[0]{4}([0-9A-Fa-f]{2}){2}[-]([0-9A-Fa-f]{2}){4}$");
    @Inject Persistor persistor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onResume, whose tasks use the injected persistor.
        DaggerAndroid.inject(this);

        // Without extras, groupUuid and groupObserver stay null, yet onResume still starts a
        // GroupFetcher with that null UUID.
        if (getIntent().getExtras() != null) {
            groupUuid = getIntent().getStringExtra(
                    "com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid");
            groupObserver = new GroupObserver(groupUuid);
            groupObserver.setListener(this);
        }

        setContentView(R.layout.activity_manage_group_devices);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.groups));
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        devicesListView = (ListView) findViewById(R.id.manage_group_devices_listview);
        devicesArrayAdapter = new DevicesArrayAdapter(this, R.layout.adapter_devices);
        devicesListView.setAdapter(devicesArrayAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // Passes the group id back so the parent screen can reopen the same group.
                upIntent.putExtra("com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid",
                        groupUuid);

                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                handled = true;
                break;

            case R.id.edit:
                handled = onSelectEditOption();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A StopSharingTask cancelled in onPause never reaches onPostExecute, which is where it
        // would hide the bar, so the bar is reset here.
        progressBar.setVisibility(View.GONE);

        if (groupObserver != null) {
            groupObserver.start(persistor, null);
        }

        // Cancel any existing async task and restart the fetch
        if (groupFetcher != null) {
            // Cancelling the previous fetch before replacing it means only the newest fetch
            // updates group and starts a repopulate.
            groupFetcher.cancel(true);
        }
        groupFetcher = new GroupFetcher();
        groupFetcher.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (groupObserver != null) {
            groupObserver.stop();
        }

        // Tasks are cancelled and nulled so the next onResume starts clean. Only the fetch is
        // restarted there, and it chains a repopulate. A cancelled stop-sharing request is not
        // retried.
        if (groupFetcher != null) {
            groupFetcher.cancel(true);
            groupFetcher = null;
        }

        if (populateDevicesTask != null) {
            populateDevicesTask.cancel(true);
            populateDevicesTask = null;
        }

        if (stopSharingTask != null) {
            stopSharingTask.cancel(true);
            stopSharingTask = null;
        }
    }

    /**
     * Returns false when edit mode is already active. Otherwise it starts the action mode and
     * redraws the rows, so getView runs again with editMode set and shows the trashcans.
     */
    boolean onSelectEditOption() {
        boolean handled;

        if (editMode != null) {
            handled = false;
        } else {
            editMode = startSupportActionMode(new EditModeCallback());
            devicesListView.invalidateViews();
            devicesArrayAdapter.notifyDataSetChanged();
            handled = true;
        }

        return handled;
    }

    /**
     * Collects the Trackr IDs of every row marked for deletion when Done is pressed. No request is
     * sent when nothing is marked. The marks stay on the wrappers until the next
     * PopulateDevicesTask rebuilds the list.
     */
    void onDoneInEditMode() {
        devicesListView.invalidateViews();

        ArrayList<String> trackerIds = new ArrayList<>();

        for (int i = 0; i < devicesArrayAdapter.getCount(); i++) {
            if (devicesArrayAdapter.getItem(i).isMarkedAsDeleted()) {
                trackerIds.add(devicesArrayAdapter.getItem(i).getItem().getTrackrId());
            }
        }

        if (!trackerIds.isEmpty()) {
            stopSharingTask = new StopSharingTask();
            stopSharingTask.execute(trackerIds);
        }
    }

    @Override
    public void onGroupChange(String groupUuid) {
        // Changes to other groups are ignored. A match restarts the fetch, which in turn
        // repopulates the list.
        if (groupUuid.equals(this.groupUuid)) {
            // Cancel any existing async task and restart the fetch
            if (groupFetcher != null) {
                groupFetcher.cancel(true);
            }
            groupFetcher = new GroupFetcher();
            groupFetcher.execute();
        }
    }

    /**
     * Uses OR and AND-NOT on the paint flags, so only the strike-through bit changes and the other
     * text flags are kept. Marked rows get struck-through names and the inactive trash icon;
     * unmarked rows get plain names and the active icon.
     */
    void updateTrashcan(ManageGroupDevicesActivity.ViewHolder holder, ItemWithTrashcan itemWithTrashcan) {
        if (itemWithTrashcan.isMarkedAsDeleted()) {
            holder.name.setPaintFlags(holder.name.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.trashCan.setImageResource(R.drawable.ic_delete_inactive_24dp);
        } else {
            holder.name.setPaintFlags(holder.name.getPaintFlags()
                    & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.trashCan.setImageResource(R.drawable.ic_delete_active_24dp);
        }
    }

    private class DevicesArrayAdapter extends ArrayAdapter<ItemWithTrashcan> {
        public DevicesArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemWithTrashcan itemWithTrashcan = getItem(position);
            ManageGroupDevicesActivity.ViewHolder holder;

            // A recycled row reuses the ViewHolder stored in its tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adapter_manage_devices, null);
                holder = new ManageGroupDevicesActivity.ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.device_name);
                holder.trashCan = (ImageView) convertView.findViewById(R.id.devices_trash_can);
                convertView.setTag(holder);
            } else {
                holder = (ManageGroupDevicesActivity.ViewHolder) convertView.getTag();
            }

            // An item with no name falls back to its icon's default name.
            if (itemWithTrashcan.getItem().getName() != null) {
                holder.name.setText(itemWithTrashcan.getItem().getName());
            } else {
                holder.name.setText(itemWithTrashcan.getItem().getIcon().getDefaultName(holder.name.getContext()));
            }
            holder.name.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            itemWithTrashcan.getItem().getIcon().getResourceIdGreenSmall(), 0, 0, 0);
            holder.trashCan.setActivated(itemWithTrashcan.isMarkedAsDeleted());
            updateTrashcan(holder, itemWithTrashcan);

            // In edit mode the trashcan shows only if isOwnerOfGroup(group) is true, or if the
            // item's owner email equals the current user's name. For example, a non-owner viewing
            // another member's item sees no trashcan.
            if (editMode != null) {
                // Only the group owner or the item's owner may stop sharing the item
                TrackrUser user = TrackrUser.getCurrentUser(ManageGroupDevicesActivity.this);
                if (FamilyUtility.isOwnerOfGroup(group) ||
                        (user != null && itemWithTrashcan.getItem().getOwnersEmail().equals(user.getName()))) {
                    holder.trashCan.setVisibility(View.VISIBLE);
                } else {
                    holder.trashCan.setVisibility(View.GONE);
                }
                // A final copy is needed so the anonymous click listener can capture the holder.
                final ManageGroupDevicesActivity.ViewHolder clickHolder = holder;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener stays on the row view after edit mode ends, because the
                        // else branch does not remove it. This check makes later taps do nothing.
                        if (editMode != null) {
                            itemWithTrashcan.markAsDeleted(!itemWithTrashcan.shouldDelete);
                            clickHolder.trashCan.setActivated(itemWithTrashcan.isMarkedAsDeleted());
                            updateTrashcan(clickHolder, itemWithTrashcan);
                        }
                    }
                });
            } else {
                holder.trashCan.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    private static class ViewHolder {
        TextView name;
        ImageView trashCan;
    }

    private class EditModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getString(R.string.edit_devices));
            mode.getMenuInflater().inflate(R.menu.done, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the action menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled;

            switch (item.getItemId()) {
                case R.id.done:
                    // Marks are gathered before finish, which triggers onDestroyActionMode and
                    // ends edit mode.
                    onDoneInEditMode();
                    mode.finish();
                    handled = true;
                    break;

                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Requests a redraw of the rows so they drop their trashcans once editMode has been
            // cleared.
            devicesArrayAdapter.notifyDataSetChanged();
            editMode = null;
        }
    }

    private class PopulateDevicesTask extends AsyncTask<Object, Void, Collection<String>> {
        @Override
        protected Collection<String> doInBackground(Object... params) {
            // Stays null if the task is cancelled or the persistor fails, and onPostExecute then
            // leaves the list empty.
            Collection<String> groupTrackerIds = null;

            if (!isCancelled()) {
                try {
                    groupTrackerIds = group.getTrackrIds(persistor);
                } catch (PersistenceException e) {
                    Log.w(LOG_TAG, "Error getting group tracker IDs.", e);
                }
            }

            return groupTrackerIds;
        }

        @Override
        protected void onPostExecute(Collection<String> groupTrackerIds) {
            if (!isCancelled()) {
                // The list is fully rebuilt, which discards any deletion marks the user had set.
                devicesArrayAdapter.clear();

                if (groupTrackerIds != null) {
                    for (String groupTrackerId : groupTrackerIds) {
                        // Convert trackerIds to mac address
                        TrackrItem item = TrackrItem.getTrackrItem(convertTrackrIdToAddress(groupTrackerId));
                        if (item != null) {
                            devicesArrayAdapter.add(new ItemWithTrashcan(item));
                        }
                        devicesArrayAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private class GroupFetcher extends AsyncTask<Void, Void, Group> {
        @Override
        protected Group doInBackground(Void... params) {
            // Stays null if there is no current user, the task is cancelled, or loading fails.
            // onPostExecute then keeps the previous group and list.
            Group group = null;

            TrackrUser user = TrackrUser.getCurrentUser(ManageGroupDevicesActivity.this);
            if (!isCancelled() && user != null) {
                try {
                    group = Group.get(groupUuid, persistor, user.getName());
                } catch (PersistenceException e) {
                    Log.w(LOG_TAG, "Error getting group", e);
                }
            }

            return group;
        }

        @Override
        protected void onPostExecute(Group result) {
            if (!isCancelled() && result != null) {
                group = result;
                invalidateOptionsMenu();
                // Each loaded group replaces any running populate task, so the list reflects only
                // the latest group.
                if (populateDevicesTask != null) {
                    populateDevicesTask.cancel(true);
                }
                populateDevicesTask = new PopulateDevicesTask();
                populateDevicesTask.execute();
            }
        }
    }

    private class StopSharingTask extends AsyncTask<ArrayList<String>, Void, Integer> {
        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(ArrayList<String>... params) {
            // Stays 0 when no request was made, because the task was cancelled or there was no
            // user or token. Like any code other than 200, it leads only to hiding the progress
            // bar.
            int responseCode = 0;

            if (!isCancelled()) {
                ArrayList<String> trackerIds = params[0];

                TrackrUser user = TrackrUser.getCurrentUser(ManageGroupDevicesActivity.this);
                if (user != null) {
                    String authToken = user.getAuthToken(ManageGroupDevicesActivity.this);
                    if (authToken != null) {
                        responseCode = CrowdClient.stopSharingItemsWithGroup(authToken, group.getUuid(),
                                trackerIds);
                    }
                }
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            if (!isCancelled()) {
                progressBar.setVisibility(View.GONE);

                switch (responseCode) {
                    // Only a 200 response starts GroupService. Every other code just hides the
                    // progress bar.
                    case 200:
                        // Start the group service to refresh local group data
                        startService(new Intent(ManageGroupDevicesActivity.this, GroupService.class));
                        break;
                }
            }
        }
    }

    /**
     * Returns an empty string for IDs that fail the pattern. For example, "0000AABB-CCDDEEFF"
     * becomes "0000AABBCCDDEEFF" once the dash is removed. The pairs from index 4 onward are then
     * prepended one by one: ":AA", ":BB:AA", up to ":FF:EE:DD:CC:BB:AA". Dropping the leading
     * colon gives "FF:EE:DD:CC:BB:AA".
     */
    public String convertTrackrIdToAddress(String itemId) {
        String address = "";
        Matcher trackrIdMatch = PATTERN_TRACKR_ID.matcher(itemId);
        // Check for valid trackrId string
        if (trackrIdMatch.matches()) {
            // Remove the dash
            String id = itemId.replace("-", "");
            String tempAddress = "";
            /* Start at the 5th element to skip the leading zero digits;
             * the remaining pairs are joined in reverse order */
            for (int i = 4; i < id.length() - 1; i += 2) {
                tempAddress = ":" + id.charAt(i) + id.charAt(i + 1) + tempAddress;
            }
            // A matched ID always yields six pairs, so tempAddress is never empty here and
            // substring(1) just strips the leading colon.
            address = tempAddress.substring(1, tempAddress.length()).toUpperCase();
        }
        return address;
    }

    /**
     * Couples a TrackrItem with its deletion mark, which starts out false.
     */
    private class ItemWithTrashcan {
        // each item shows a trashcan icon (enabled in edit mode); clicking it in edit mode
        // toggles whether the item is marked as deleted
        private boolean shouldDelete;
        private TrackrItem item;

        public ItemWithTrashcan(TrackrItem item) {
            this.item = item;
        }

        public TrackrItem getItem() {
            return item;
        }

        public void markAsDeleted(boolean shouldDelete) {
            this.shouldDelete = shouldDelete;
        }

        public boolean isMarkedAsDeleted() {
            return shouldDelete;
        }
    }
}
