/*
 * Shows the members of one group and, when the user owns it, lets them uncheck members to remove
 * and add new ones picked from contacts. onResume starts GroupFetcher, which loads the group for
 * the signed-in user; its result refreshes the menu and starts PopulateMembersTask, which refills
 * the list adapter. GroupObserver change callbacks for this group's uuid rerun the same fetch.
 * Finishing edit mode sends the kept members to the server through SaveMembersTask, which then
 * refetches the group. onPause stops the observer and cancels the fetch, populate and save tasks,
 * whose onPostExecute methods do nothing once cancelled.
 */
package com.tallelor.itemtracker.activity.family;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.GroupService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.GroupObserver;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ManageGroupMembersActivity extends AppCompatActivity implements GroupObserver.Listener {

    public static final String LOG_TAG = "ManageGroupMembers";

    /**
     * Read from the launching intent; stays null when the intent has no extras.
     */
    private String groupUuid;

    /**
     * Only created when the intent has extras. It is started in onResume and stopped in onPause.
     */
    private GroupObserver groupObserver;

    /**
     * Not private, because the inject adapter assigns it directly; it is set by
     * DaggerAndroid.inject in onCreate.
     */
    @Inject
    Persistor persistor;
    /**
     * Null until the first GroupFetcher result arrives; the menu is rebuilt at that point to
     * recheck ownership.
     */
    Group group;

    /**
     * Task references are kept so a newer run can cancel the older one and onPause can cancel
     * whatever is still running.
     */
    private GroupFetcher groupFetcher;
    private PopulateMembersTask populateMembersTask = null;

    private ProgressBar progressBar;

    private MembersArrayAdapter membersArrayAdapter;
    private ListView membersListView;

    /**
     * Non-null only while the edit action mode is showing; isInEditMode reads it and
     * onDestroyActionMode clears it.
     */
    ActionMode editMode;

    /**
     * The two request codes differ so the permission callback and the activity-result callback can
     * be told apart.
     */
    private static final int REQUEST_CONTACT_PERMISSION = 2789;

    private static final int REQUEST_CONTACT_EMAIL = 2790;

    /**
     * Holds the group it was built with, so a later reassignment of the activity's field does not
     * change what this run loads.
     */
    private class PopulateMembersTask extends AsyncTask<Object, Void, Collection<GroupMember>> {
        private final Group group;

        PopulateMembersTask(Group group) {
            this.group = group;
        }

        @Override
        protected Collection<GroupMember> doInBackground(Object... params) {
            // Null is returned both when the task was cancelled first and when the Persistor read
            // fails.
            Collection<GroupMember> members = null;
            if (!isCancelled()) {
                try {
                    members = group.getGroupMembers(persistor);
                } catch (PersistenceException e) {
                    Log.w(LOG_TAG, "Error getting group members.", e);
                }
            }
            return members;
        }

        @Override
        protected void onPostExecute(Collection<GroupMember> groupMembers) {
            if (!isCancelled()) {
                // clearAllPersisted runs before the null check, so it is still called when the
                // load failed, and then nothing is re-added.
                membersArrayAdapter.clearAllPersisted();
                if (groupMembers != null) {
                    for (GroupMember groupMember : groupMembers) {
                        membersArrayAdapter.add(new MembersArrayAdapter.MemberWithCheckBox(groupMember));
                    }
                }
            }
        }
    }

    /**
     * Returns null when no user is signed in or the read fails; onPostExecute then leaves the
     * current group and list as they are.
     */
    private class GroupFetcher extends AsyncTask<Void, Void, Group> {

        @Override
        protected Group doInBackground(Void... params) {
            Group group = null;
            try {
                TrackrUser user = TrackrUser.getCurrentUser(ManageGroupMembersActivity.this);
                if (user != null) {
                    group = Group.get(groupUuid, persistor, user.getName());
                }
            } catch (PersistenceException e) {
                Log.w(LOG_TAG, "Error getting group", e);
            }
            return group;
        }

        @Override
        protected void onPostExecute(Group result) {
            if (!isCancelled() && result != null) {
                // Assigns the activity's group field. invalidateOptionsMenu makes
                // onCreateOptionsMenu run again against the loaded group.
                group = result;
                invalidateOptionsMenu();
                // An older populate run is cancelled so its stale result cannot land after the new
                // one.
                if (populateMembersTask != null) {
                    populateMembersTask.cancel(true);
                }
                populateMembersTask = new PopulateMembersTask(ManageGroupMembersActivity.this.group);
                populateMembersTask.execute();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before onResume, which passes persistor to the observer and the
        // fetch.
        DaggerAndroid.inject(this);
        // Without extras both groupUuid and groupObserver stay null, but onResume still starts a
        // fetch with the null uuid.
        if (getIntent().getExtras() != null) {
            groupUuid = getIntent().getStringExtra("com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid");
            groupObserver = new GroupObserver(groupUuid);
            groupObserver.setListener(this);
        }

        setContentView(R.layout.activity_manage_group_members);
        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.members));
        }

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // setup members adapter which will be attached to the list view
        membersArrayAdapter = new MembersArrayAdapter(this);

        membersListView = (ListView)findViewById(R.id.manage_group_members_listview);
        if (membersListView != null) {
            membersListView.setAdapter(membersArrayAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        boolean isGroupOwner = FamilyUtility.isOwnerOfGroup(group);
        if (isGroupOwner) {
            getMenuInflater().inflate(R.menu.edit, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A save task cancelled in onPause never reaches its onPostExecute to hide the bar, so it
        // is hidden here.
        progressBar.setVisibility(View.GONE);
        if (groupObserver != null) {
            groupObserver.start(persistor, null);
        }
        // Cancels any fetch still running before a fresh one is started, so only the newest result
        // is applied.
        if (groupFetcher != null) {
            groupFetcher.cancel(true);
        }
        groupFetcher = new GroupFetcher();
        groupFetcher.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // Passes the uuid under the same extra key that onCreate reads.
                upIntent.putExtra("com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid", groupUuid);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            case R.id.edit:
                // Returns false when edit mode is already active.
                handled = onSelectEditOption();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Cancelling and nulling the tasks keeps their results from touching views after pause;
        // onResume starts a new fetch.
        super.onPause();
        if (groupObserver != null) {
            groupObserver.stop();
        }
        if (groupFetcher != null) {
            groupFetcher.cancel(true);
            groupFetcher = null;
        }
        if (populateMembersTask != null) {
            populateMembersTask.cancel(true);
            populateMembersTask = null;
        }
        if (saveMembersTask != null) {
            saveMembersTask.cancel(true);
            saveMembersTask = null;
        }
    }

    boolean onSelectEditOption() {
        Log.d(LOG_TAG, "onSelectEditOption");
        boolean handled;
        // Returns false while editing, so a repeated tap does not start a second action mode.
        if (isInEditMode()) {
            // already in edit mode
            handled = false;
        } else {
            // start edit mode
            editMode = startSupportActionMode(new EditModeCallback());
            // Redraws the rows once editMode is set.
            membersArrayAdapter.notifyDataSetChanged();
            handled = true;
        }
        return handled;
    }

    /**
     * Checked rows mark members to remove, so each list keeps only unchecked emails. Example:
     * pending a and b with b checked, confirmed c and d with none checked, sends pending [a] and
     * confirmed [c, d].
     */
    void onDoneInEditMode() {
        Log.d(LOG_TAG, "onDoneInEditMode");
        if (membersArrayAdapter != null) {
            // determine updated members lists
            ArrayList<String> pendingMembers = new ArrayList<>();
            ArrayList<String> confirmedMembers = new ArrayList<>();

            for (MembersArrayAdapter.MemberWithCheckBox member : membersArrayAdapter.getPendingMembers()) {
                if (!member.isChecked()) {
                    pendingMembers.add(member.getGroupMember().getEmailAddress());
                }
            }
            for (MembersArrayAdapter.MemberWithCheckBox member : membersArrayAdapter.getConfirmedMembers()) {
                if (!member.isChecked()) {
                    confirmedMembers.add(member.getGroupMember().getEmailAddress());
                }
            }
            // Local rows are marked before the save starts; the refetch after the save rebuilds
            // them from stored data.
            membersArrayAdapter.markAllPersisted();
            // will write updated members lists to the server and re-fetch group
            if (saveMembersTask != null) {
                saveMembersTask.cancel(true);
            }
            saveMembersTask = new SaveMembersTask(group, pendingMembers, confirmedMembers);
            saveMembersTask.execute();
        }
    }

    boolean isInEditMode() {
        return editMode != null;
    }

    @Override
    public void onGroupChange(String groupUuid) {
        Log.d(LOG_TAG, "onGroupChange(" + groupUuid + "), groupUuid: " + this.groupUuid);
        // Callbacks for other groups are ignored, and a matching change cancels any fetch in
        // flight before starting a new one.
        if (groupUuid.equals(this.groupUuid)) {
            if (groupFetcher != null) {
                groupFetcher.cancel(true);
            }
            groupFetcher = new GroupFetcher();
            groupFetcher.execute();
        }
    }

    private SaveMembersTask saveMembersTask = null;

    /**
     * Sends the complete kept lists, not additions or removals, and then triggers a refetch.
     */
    private class SaveMembersTask extends AsyncTask<Void, Void, Boolean> {
        private final Group group;
        private final ArrayList<String> pendingMembers;
        private final ArrayList<String> confirmedMembers;

        private SaveMembersTask(Group group, ArrayList<String> pendingMembers, ArrayList<String> confirmedMembers) {
            this.group = group;
            this.pendingMembers = pendingMembers;
            this.confirmedMembers = confirmedMembers;
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(LOG_TAG, "Updating group members.");
            boolean success = false;
            if (!isCancelled()) {
                TrackrUser user = TrackrUser.getCurrentUser(ManageGroupMembersActivity.this);
                String authToken = null;
                if (user != null) {
                    // The token is requested with a 10-second limit. A null token skips the server
                    // call, so success stays false.
                    authToken = user.getAuthToken(ManageGroupMembersActivity.this, 10L, TimeUnit.SECONDS);
                }
                if (authToken != null) {
                    Log.d(LOG_TAG, "Got auth token");
                    // The confirmed list comes before the pending list here, the reverse of this
                    // task's constructor order.
                    int response = CrowdClient.updateGroup(authToken, group.getName(),
                            confirmedMembers, pendingMembers, group.getUuid());
                    // Only HTTP 200 counts as success. Any other code, including other 2xx codes,
                    // is logged as a failure and GroupService is not started.
                    switch (response) {
                        case HttpURLConnection.HTTP_OK:
                            Log.d(LOG_TAG, "Successfully updated group members.");
                            Intent groupServiceIntent = new Intent(ManageGroupMembersActivity.this, GroupService.class);
                            startService(groupServiceIntent);
                            success = true;
                            break;
                        default:
                            Log.d(LOG_TAG, "Failed to update group members, " + response);
                            break;
                    }
                } else {
                    Log.w(LOG_TAG, "Failed to get auth token - won't update.");
                }
            } else {
                Log.d(LOG_TAG, "Updating group members canceled.");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Refetches whether or not the update succeeded, so the list is rebuilt from stored
            // data instead of the edited rows.
            if (!isCancelled()) {
                progressBar.setVisibility(View.GONE);
                if (groupFetcher != null) {
                    groupFetcher.cancel(true);
                }
                groupFetcher = new GroupFetcher();
                groupFetcher.execute();
            }
        }
    }

    private class EditModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getString(R.string.edit_members));
            mode.getMenuInflater().inflate(R.menu.done, menu);
            // Redraws the visible rows as the action mode opens.
            membersListView.invalidateViews();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d(LOG_TAG, "onActionItemClicked");
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.done:
                    // When a view has focus, the soft keyboard is hidden before saving.
                    View view = ManageGroupMembersActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) ManageGroupMembersActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Saving comes before mode.finish, because finishing runs onDestroyActionMode,
                    // which clears editMode and redraws the rows.
                    onDoneInEditMode();
                    mode.finish();
                    handled = true;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing editMode makes isInEditMode false, so a later edit tap can start a new
            // action mode.
            editMode = null;
            membersArrayAdapter.notifyDataSetChanged();
            membersListView.invalidateViews();
        }
    }

    /**
     * Without permission this only asks for it; onRequestPermissionsResult calls this method again
     * after a grant, and the second pass opens the picker.
     */
    void onTapAddMemberFromContact() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // ask for permission to read contacts
            String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CONTACT_PERMISSION);
        } else {
            // start an activity that returns contacts info
            Intent getContactEmailIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            startActivityForResult(getContactEmailIntent, REQUEST_CONTACT_EMAIL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONTACT_EMAIL:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(LOG_TAG, "Got a contact result: " + data.getData());
                    if (data.getData() != null) {
                        ContactEmailLoader emailLoader = new ContactEmailLoader();
                        emailLoader.execute(data.getData());
                    }
                } else {
                    Log.d(LOG_TAG, "onActivityResult, result not ok");
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CONTACT_PERMISSION:
                // An interrupted request gives an empty grantResults, and a denial does nothing,
                // so the picker opens only after a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onTapAddMemberFromContact();
                }
                break;
        }
    }

    /**
     * Reads the address of the picked email row on a background thread and hands it to the adapter
     * as a potential member.
     */
    private class ContactEmailLoader extends AsyncTask<Uri, Void, String> {

        @Override
        protected String doInBackground(Uri... params) {
            String email = null;
            if (!isCancelled()) {
                Uri contactUri = params[0];
                ContentResolver cr = ManageGroupMembersActivity.this.getContentResolver();
                // Try-with-resources accepts a null cursor and skips close. Only the first row's
                // DATA column is read, so email stays null when there is no row.
                try (Cursor c = cr.query(contactUri, new String[]{ContactsContract.CommonDataKinds.Email.DATA}, null, null, null)) {
                    if (c != null) {
                        if (c.moveToFirst()) {
                            email = c.getString(0);
                        }
                    }
                }
            }
            return email;
        }

        @Override
        protected void onPostExecute(String emailAddress) {
            if (!isCancelled()) {
                // A null address is dropped.
                if (emailAddress != null && membersArrayAdapter != null) {
                    membersArrayAdapter.addPotentialMember(emailAddress);
                }
            }
        }
    }
}
