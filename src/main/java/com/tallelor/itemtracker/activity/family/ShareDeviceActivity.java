/*
 * Lets the user share one tracker, given by an intent extra, with any of their groups. Resuming
 * requests a sync and shows a progress view; when the local "done loading items" broadcast
 * arrives, a background task reads the user's groups and fills a checkbox list. The button then
 * reads "share", or "add new group" when there are no groups. Tapping share starts one network
 * task per checked group, and the screen finishes once every share in the batch returns 200.
 * Pausing cancels running tasks and unregisters the receiver.
 */
package com.tallelor.itemtracker.activity.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class ShareDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String LOG_TAG = "ShareDeviceActivity";
    /**
     * The tracker id of the item to share; the starter of this screen must supply it.
     */
    public static final String EXTRA_TRACKER_ID = "com.tallelor.itemtracker.activity.family.sharedeviceactivity.extra.trackerid";
    /**
     * Read once in onCreate; used by every share request and to hide the checkbox of groups that
     * already hold this tracker.
     */
    private String trackerId;
    private View shareDeviceView;
    private Button shareDeviceButton;
    private ListView shareDeviceListView;
    private ShareDeviceArrayAdapter shareDeviceArrayAdapter;
    /**
     * Only tracks share tasks so onPause can cancel them; finished tasks stay in the list until
     * onPause clears it.
     */
    private final ArrayList<ShareDeviceTask> shareDeviceTasks = new ArrayList<>();
    private PopulateGroupsTask populateGroupsTask;
    private ReloadGroupItemsReceiver reloadItemsReceiver;
    /**
     * Count of share requests still outstanding. After any code but 200 it is set to -1, so later
     * successes in the same batch never bring it to zero and the screen stays open.
     */
    private int numberOfTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        trackerId = getIntent().getStringExtra(EXTRA_TRACKER_ID);

        this.shareDeviceView = findViewById(R.id.share_device_linear_layout);
        this.shareDeviceButton = (Button) findViewById(R.id.share_device_button);
        this.shareDeviceListView = (ListView) findViewById(R.id.groups_listview);
        this.shareDeviceArrayAdapter = new ShareDeviceArrayAdapter(this, R.layout.adapter_manage_groups);

        this.shareDeviceButton.setOnClickListener(this);

        this.shareDeviceListView.setAdapter(this.shareDeviceArrayAdapter);

    }

    @Override
    protected void onResume() {
        // The group list is not loaded here; it is filled when the sync's broadcast reaches
        // reloadItemsReceiver, and until then the progress view shows and the button is hidden.
        super.onResume();
        PhSyncService.syncImmediately(this);
        this.shareDeviceListView.setAdapter(this.shareDeviceArrayAdapter);
        this.shareDeviceView.setVisibility(View.VISIBLE);
        this.shareDeviceButton.setVisibility(View.GONE);

        // A new receiver is made on each resume; onPause unregisters it, so at most one is
        // registered at a time.
        this.reloadItemsReceiver = new ReloadGroupItemsReceiver();
        this.reloadItemsReceiver.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.populateGroupsTask != null) {
            this.populateGroupsTask.cancel(true);
            this.populateGroupsTask = null;
        }

        // A cancelled batch never reports back, so the button is re-enabled to share again.
        for (ShareDeviceTask shareDeviceTask : this.shareDeviceTasks) {
            shareDeviceTask.cancel(true);
        }
        this.shareDeviceTasks.clear();
        this.shareDeviceButton.setClickable(true);

        // register ran in onResume, so the receiver is always set here.
        this.reloadItemsReceiver.unregister(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.share_device_button) {
            // The label tells the two modes apart: "add new group" means the last load found no
            // groups, so the tap opens group creation instead of sharing.
            if (!this.shareDeviceButton.getText().toString().equals(getResources().getString(R.string.add_new_group))) {
                // figure out how many shareDeviceTasks to run based off of how many groups are checked
                this.numberOfTasks = 0;
                // The count is set before any task starts, so each task's decrement in
                // onPostExecute compares against the full batch; with two checked groups, two 200
                // replies bring it from 2 to 0.
                for (int i = 0; i < this.shareDeviceArrayAdapter.getCount(); i++) {
                    GroupWithCheckBox groupWithCheckBox = this.shareDeviceArrayAdapter.getItem(i);
                    if (groupWithCheckBox.isChecked()) {
                        this.numberOfTasks++;
                    }
                }
                // With a batch to run it stays unclickable until a failed share or a pause re-enables
                // it, so one tap cannot start a second batch.
                this.shareDeviceButton.setClickable(this.numberOfTasks == 0);
                for (int i = 0; i < this.shareDeviceArrayAdapter.getCount(); i++) {
                    GroupWithCheckBox groupWithCheckBox = this.shareDeviceArrayAdapter.getItem(i);
                    if (groupWithCheckBox.isChecked()) {
                        Group group = groupWithCheckBox.getGroup();
                        ShareDeviceTask shareDeviceTask = new ShareDeviceTask();
                        this.shareDeviceTasks.add(shareDeviceTask);
                        // Each checked group gets its own task and its own request carrying just
                        // this tracker id.
                        shareDeviceTask.execute(group.getUuid());
                    }
                }
            } else {
                Intent intent = new Intent(getApplicationContext(), CreateGroupActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the HTTP-style code of one share request; 400 is returned without any request when
     * there is no user or no auth token.
     */
    private class ShareDeviceTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            String groupUuid = strings[0];
            Integer resultCode = 400;
            TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
            if (user != null) {
                String authToken = user.getAuthToken(ShareDeviceActivity.this);
                if (authToken != null) {
                    ArrayList<String> trackrIds = new ArrayList<>();
                    trackrIds.add(trackerId);
                    resultCode = CrowdClient.shareItemsWithGroup(authToken, groupUuid, trackrIds);
                }
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // The decrement runs for every code, so the 200 case sees the count after this reply
            // is taken off.
            numberOfTasks--;
            // Any code but 200 fails the batch and re-enables the button.
            switch (resultCode) {
                case 200: {
                    // Only the last reply of a fully successful batch syncs for the UI and closes
                    // the screen.
                    if (numberOfTasks == 0) {
                        PhSyncService.syncImmediatelyForUi(ShareDeviceActivity.this);
                        finish();
                    }
                    break;
                }

                case 401:
                case 400:
                default: {
                    shareDeviceButton.setClickable(true);
                    numberOfTasks = -1;
                    break;
                }
            }
        }
    }

    /**
     * Reads the current user's groups from a fresh Persistor off the main thread; null means no
     * user or a failed read.
     */
    private class PopulateGroupsTask extends AsyncTask<Object, Void, Set<Group>> {

        @Override
        protected Set<Group> doInBackground(Object... params) {
            Set<Group> result = null;
            Persistor persistor = new Persistor(getApplicationContext());
            try {
                TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
                if (user != null) {
                    result = Group.getGroups(user.getName(), persistor);
                }
            } catch (PersistenceException e) {
                Log.w(LOG_TAG, "Error getting groups from database", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Set<Group> result) {
            // Clearing first means a second broadcast rebuilds the list instead of appending
            // duplicates, though checked states are lost.
            shareDeviceArrayAdapter.clear();
            // result is null when there is no user or the database read failed
            ArrayList<Group> arrayList = result != null ? new ArrayList<>(result) : new ArrayList<Group>();
            for (Group group : arrayList) {
                shareDeviceArrayAdapter.add(new GroupWithCheckBox(group));
            }

            if (arrayList.isEmpty()) {
                shareDeviceButton.setVisibility(View.VISIBLE);
                shareDeviceButton.setText(R.string.add_new_group);
            } else {
                shareDeviceButton.setVisibility(View.VISIBLE);
                shareDeviceButton.setText(R.string.share);
            }

            // Hides the progress view shown since onResume, whatever the result.
            shareDeviceView.setVisibility(View.GONE);
        }

    }

    private class ShareDeviceArrayAdapter extends ArrayAdapter<GroupWithCheckBox> {

        ShareDeviceArrayAdapter(Context context, int id) {
            super(context, id);
        }

        /**
         * Rows are recycled through ViewHolder; each call rebinds name, icon, checkbox visibility
         * and checked state from the item at this position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final GroupWithCheckBox groupWithCheckBox = getItem(position);
            final Group itemGroup = groupWithCheckBox.getGroup();
            // A new Persistor is made on every row bind to read that group's tracker ids.
            final Persistor persistor = new Persistor(ShareDeviceActivity.this);
            final ViewHolder holder;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.adapter_share_device, null);

                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.group_name);
                holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.group_check_box);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A group with no name shows the generic "group" label.
            if (groupWithCheckBox.getGroup().getName() == null) {
                holder.name.setText(R.string.group);
            } else {
                holder.name.setText(groupWithCheckBox.getGroup().getName());
            }

            if (itemGroup != null && itemGroup.isOwner(TrackrUser.getCurrentUser(getApplicationContext()))) {
                holder.name.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.group_owned_icon, 0, 0, 0);
            } else {
                holder.name.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.group_not_owned_icon, 0, 0, 0);
            }

            Collection<String> trackers = null;
            try {
                trackers = groupWithCheckBox.getGroup().getTrackrIds(persistor);
            } catch (PersistenceException exception) {
                Log.w(LOG_TAG, "Error getting group trackers", exception);
            }

            // A group that already holds this tracker, per its stored ids, shows no checkbox; if
            // the read failed, the checkbox is shown.
            if (trackers != null && trackers.contains(trackerId)) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            // Restoring the state from the model keeps a recycled row from showing another group's
            // check.
            holder.checkBox.setChecked(groupWithCheckBox.isChecked());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // The whole row toggles the box, and the result is copied into the model that
                    // onClick counts.
                    holder.checkBox.toggle();
                    groupWithCheckBox.setIsChecked(holder.checkBox.isChecked());
                }
            });

            return view;
        }

    }

    private static class ViewHolder {
        TextView name;
        AppCompatCheckBox checkBox;
    }

    /**
     * Pairs a group with the row's checked state, which starts unchecked; this, not the view, is
     * what the share button reads.
     */
    private class GroupWithCheckBox {
        private Group group;
        private boolean isChecked;

        GroupWithCheckBox(Group group) {
            this.group = group;
        }

        public Group getGroup() {
            return this.group;
        }

        void setIsChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return this.isChecked;
        }

    }

    private class ReloadGroupItemsReceiver extends BroadcastReceiver {

        /**
         * Guards against registering or unregistering twice; the methods are synchronized so the
         * flag and the call change together.
         */
        private boolean isRegistered = false;

        public synchronized void register(Context context) {
            if (!this.isRegistered) {
                this.isRegistered = true;
                TrackrApp.registerLocalReceiver(this, new IntentFilter(
                        "com.tallelor.itemtrackr.done_loading_items"));
            }
        }

        public synchronized void unregister(Context context) {
            if (this.isRegistered) {
                this.isRegistered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast starts a new groups task, replacing the field without
            // cancelling a task that is already running.
            if (intent != null && "com.tallelor.itemtrackr.done_loading_items".equals(intent.getAction())) {
                // Items finished loading, reload the groups
                populateGroupsTask = new PopulateGroupsTask();
                populateGroupsTask.execute();
            }
        }

    }

}
