/*
 * Shows a group's members in a selectable list and saves membership changes to the server. The
 * host activity supplies the group through setData, which reloads it from the Persistor on a
 * background thread and splits its members into confirmed and pending lists.
 * refreshMembersArrayAdapter rebuilds the rows from those lists, with section headers and
 * selectable rows only for the group owner. Long-clicking starts an action mode whose menu removes
 * the selected rows through an UndoHelper. Once a removal is committed, SaveMembersTask sends
 * every remaining tagged row to CrowdClient.updateGroup and reports back to the listener.
 */
package com.tallelor.itemtracker.activity.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter_extensions.ActionModeHelper;
import com.mikepenz.fastadapter_extensions.UndoHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.family.items.SimpleItem;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.databinding.FragmentManageGroupMembersBinding;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.utility.CollectionsUtil;
import com.tallelor.utility.EventRegistrar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class ManageGroupMembersFragment extends Fragment {

    public static final String LOG_TAG = "ManageGroupMembers";

    /**
     * Inflated in onCreateView; setupMembersArrayAdapter reads binding.rvDeviceList, so it must be
     * set before that call.
     */
    FragmentManageGroupMembersBinding binding;
    private PopulateMembersTask populateMembersTask;
    private SaveMembersTask saveMembersTask;
    Group group;
    /**
     * Both lists are replaced as a whole by populateAdapter, and refreshMembersArrayAdapter reads
     * them, so they must be filled before a redraw.
     */
    private ArrayList<GroupMember> confirmedMembers;
    private ArrayList<GroupMember> pendingMembers;

    /**
     * The two request codes differ by one (2789 and 2790), so permission results and
     * contact-picker results can be told apart.
     */
    private static final int REQUEST_CONTACT_PERMISSION = 2789;
    private static final int REQUEST_CONTACT_EMAIL = REQUEST_CONTACT_PERMISSION + 1;
    private FastAdapter<SimpleItem> fastAdapter;
    private ItemAdapter<SimpleItem> itemAdapter;
    private UndoHelper<SimpleItem> undoHelper;
    /**
     * Row tags used by commitRemove to sort the remaining rows back into confirmed and pending
     * emails; header rows carry no tag and are skipped there.
     */
    private String CONFIRMED_MEMBER_TAG = "confirmed";
    private String PENDING_MEMBER_TAG = "pending";
    /**
     * Adapter index of the first confirmed row: 1 when an owner's header occupies index 0,
     * otherwise 0.
     */
    int confirmedMembersStartingPosition = 0;
    int pendingMembersStartingPosition = 0;
    private ActionModeHelper mActionModeHelper;
    GroupsAndDevicesListener listener;

    @Inject
    Persistor persistor;


    /**
     * The host context must implement GroupsAndDevicesListener; otherwise the cast failure is
     * rethrown with a message naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (GroupsAndDevicesListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement GroupsAndDevicesListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @Inject persistor field before any task reads it.
        DaggerAndroid.inject(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.binding = DataBindingUtil.inflate(inflater, R.layout.fragment_manage_group_members, container, false);
        // The adapter setup runs after inflation because it attaches to the inflated RecyclerView
        // and writes a hint message through the listener set in onAttach.
        EventRegistrar.register(getActivity(), this);

        setupMembersArrayAdapter(savedInstanceState);

        return binding.getRoot();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hands this fragment to the listener's refreshData on every resume.
        requestRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The load is dropped when the fragment pauses. A cancelled populate task never touches
        // the adapter.
        if (this.populateMembersTask != null) {
            this.populateMembersTask.cancel(true);
            this.populateMembersTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A committed removal still reaches the server when the user leaves the screen, so the
        // save is only cancelled once the fragment is destroyed.
        if (this.saveMembersTask != null) {
            this.saveMembersTask.cancel(true);
            this.saveMembersTask = null;
        }
    }

    /**
     * Sets the group and loads its members in the background.
     **/
    public void setData(Group group) {
        this.group = group;
        // A null group is stored but starts no load, and any running load keeps going.
        if (this.group != null) {
            Log.d(LOG_TAG, "onSetData");

            // Cancelling the older task leaves only the newest load able to populate the adapter,
            // because onPostExecute returns early once a task is cancelled.
            if (this.populateMembersTask != null) {
                this.populateMembersTask.cancel(true);
            }

            this.populateMembersTask = new PopulateMembersTask();
            this.populateMembersTask.execute(this.group);
        }
    }

    public void requestRefresh() {
        listener.refreshData(this);
    }

    private void setupMembersArrayAdapter(Bundle savedInstanceState) {
        fastAdapter = new FastAdapter<SimpleItem>().withSelectable(true);

        // commitRemove runs after the removal has taken effect. It rebuilds both email lists from
        // the rows still in itemAdapter and sends them as the group's full membership.
        undoHelper = new UndoHelper<>(fastAdapter, new UndoHelper.UndoListener<SimpleItem>() {
            @Override
            public void commitRemove(Set<Integer> positions, ArrayList<FastAdapter.RelativeInfo<SimpleItem>> removed) {
                ArrayList<String> confirmedMembers = new ArrayList<>();
                ArrayList<String> pendingMembers = new ArrayList<>();

                for (SimpleItem item : itemAdapter.getAdapterItems()) {
                    if (item.getTag() != null && item.getTag().equals(CONFIRMED_MEMBER_TAG)) {
                        confirmedMembers.add(item.getName().toString());
                    } else if (item.getTag() != null && item.getTag().equals(PENDING_MEMBER_TAG)) {
                        pendingMembers.add(item.getName().toString());
                    }
                }

                // Only the latest save runs; an earlier one still in flight is cancelled so the
                // older list cannot be sent after the newer one.
                if (saveMembersTask != null) {
                    saveMembersTask.cancel(true);
                }

                saveMembersTask = new SaveMembersTask(group, pendingMembers, confirmedMembers);
                saveMembersTask.execute();
            }
        });

        mActionModeHelper = new ActionModeHelper(fastAdapter, R.menu.cab, new ActionBarCallBack());

        itemAdapter = new ItemAdapter<>();

        //configure our fastAdapter
        //as we provide id's for the items we want the hasStableIds enabled to speed up things
        fastAdapter.setHasStableIds(true);
        fastAdapter.withMultiSelect(true);
        fastAdapter.withSelectOnLongClick(true);

        fastAdapter.withOnPreClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<SimpleItem>() {
            @Override
            public boolean onClick(View v, IAdapter<SimpleItem> adapter, SimpleItem item, int position) {
                // A null answer from the helper is mapped to false.
                Boolean res = mActionModeHelper.onClick(item);

                return res != null ? res : false;
            }
        });

        fastAdapter.withOnPreLongClickListener(new com.mikepenz.fastadapter.listeners.OnLongClickListener<SimpleItem>() {
            @Override
            public boolean onLongClick(View v, IAdapter<SimpleItem> adapter, SimpleItem item, int position) {
                // getActivity() is cast to ManageGroupActivity, so this fragment needs that host
                // for long-click selection. The click counts as handled only when an action mode
                // was returned.
                ActionMode actionMode = mActionModeHelper.onLongClick((ManageGroupActivity) getActivity(), position);

                return actionMode != null;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(binding.rvDeviceList.getContext(), layoutManager.getOrientation());
        binding.rvDeviceList.addItemDecoration(dividerItemDecoration);

        //attach the adapter
        binding.rvDeviceList.setLayoutManager(layoutManager);
        binding.rvDeviceList.setItemAnimator(new SlideInUpAnimator());
        binding.rvDeviceList.getItemAnimator().setAddDuration(400);
        // addAdapter places itemAdapter at order 0 as the only sub-adapter, so
        // fastAdapter.getItemCount() equals the number of rows in itemAdapter, which
        // refreshMembersArrayAdapter relies on.
        binding.rvDeviceList.setAdapter(fastAdapter.addAdapter(0, itemAdapter));

        listener.setMessage(getString(R.string.long_click_to_enable));

        //the method to let the fastAdapter handle the SavedInstance
        fastAdapter.withSavedInstanceState(savedInstanceState);
    }

    private void refreshMembersArrayAdapter() {
        // Returns early when the view has not been built yet.
        if (itemAdapter == null) {
            return;
        }

        itemAdapter.clear();
        // Only the group owner gets headers, the pending section and selectable confirmed rows;
        // other users see confirmed members only, and those rows cannot be selected.
        boolean authorizedView = group.isOwner(TrackrUser.getCurrentUser(getActivity()));
        confirmedMembersStartingPosition = authorizedView ? 1 : 0;

        if (authorizedView) {
            SimpleItem item = new SimpleItem();
            // Headers use identifiers 1 and 2, confirmed rows 100 plus their index and pending
            // rows 200 plus their index, keeping the stable ids distinct.
            item.asHeader(true).withName(R.string.confirmed_members).withIdentifier(1).withSelectable(false);
            itemAdapter.add(0, item);
        }


        // A null member is skipped, but the index i still advances, so the position and identifier
        // of each following row stay tied to its place in confirmedMembers.
        for (int i = 0; i < confirmedMembers.size(); i++) {
            if (confirmedMembers.get(i) == null) {
                continue;
            }

            SimpleItem item = new SimpleItem();
            item.withIcon(R.drawable.ic_person_active_24dp)
                    .withName(confirmedMembers.get(i).getEmailAddress())
                    .withSelectable(authorizedView)
                    .withTag(CONFIRMED_MEMBER_TAG)
                    .withIdentifier(100 + i);

            itemAdapter.add(confirmedMembersStartingPosition + i, item);
        }

        if (authorizedView) {
            // For example, with a header and three confirmed rows the count is 4: the pending
            // header goes to index 4 and pending rows start at 5.
            pendingMembersStartingPosition = fastAdapter.getItemCount() + 1;

            SimpleItem item = new SimpleItem();
            item.asHeader(true).withName(R.string.pending_members).withIdentifier(2).withSelectable(false);
            itemAdapter.add(fastAdapter.getItemCount(), item);

            for (int i = 0; i < pendingMembers.size(); i++) {
                if (pendingMembers.get(i) == null) {
                    continue;
                }

                SimpleItem itemPending = new SimpleItem();
                itemPending.withIcon(R.drawable.ic_person_in_active_24dp)
                        .withName(pendingMembers.get(i).getEmailAddress())
                        .withSelectable(true)
                        .withTag(PENDING_MEMBER_TAG)
                        .withIdentifier(200 + i);

                itemAdapter.add(pendingMembersStartingPosition + i, itemPending);
            }

        }
    }

    /**
     * Callbacks for the contextual action mode used to remove selected members
     */
    class ActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            binding.rvDeviceList.setNestedScrollingEnabled(false);
            listener.enableEditMode(true);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Any menu item removes all current selections; the snackbar is shown in
            // R.id.main_content with an undo action. The server save is only started from
            // commitRemove.
            undoHelper.remove(getActivity().findViewById(R.id.main_content), getString(R.string.removed_successfully), getString(R.string.undo), -1, fastAdapter.getSelections());
            mode.finish();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Reverses what onCreateActionMode changed: edit mode is turned off and nested
            // scrolling is re-enabled.
            listener.enableEditMode(false);
            binding.rvDeviceList.setNestedScrollingEnabled(true);
        }
    }

    void onTapAddMemberFromContact() {
        // Without READ_CONTACTS the permission is requested first; onRequestPermissionsResult
        // calls this method again once the permission is granted, which then opens the picker.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT_PERMISSION);
        } else {
            // The picker lists email entries, so the returned URI points at an email row.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            startActivityForResult(contactPickerIntent, REQUEST_CONTACT_EMAIL);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONTACT_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(LOG_TAG, "Got a contact result: " + data.getData());
                // A result without a URI is dropped after logging.
                if (data.getData() != null) {
                    new ContactEmailLoader().execute(data.getData());
                }
            } else {
                Log.d(LOG_TAG, "onActivityResult, result not ok");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, an empty result array or a denial does nothing.
        if (requestCode == REQUEST_CONTACT_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onTapAddMemberFromContact();
        }
    }

    private Group getGroupFromUuid() {
        Group current = group;
        try {
            // Reloads the group by uuid for the current user's name. On a PersistenceException the
            // warning is logged and the group held in memory is returned instead.
            current = Group.get(current.getUuid(), persistor, TrackrUser.getCurrentUser(getContext()).getName());
        } catch (PersistenceException e) {
            Log.w(LOG_TAG, "Error getting group", e);
        }

        return current;
    }

    public void populateAdapter(Collection<GroupMember> members) {
        confirmedMembers = new ArrayList<>();
        pendingMembers = new ArrayList<>();

        // Members are split by isPending alone; a member not marked pending goes into the
        // confirmed list.
        for (GroupMember member : members) {
            if (!member.isPending()) {
                confirmedMembers.add(member);
            } else {
                pendingMembers.add(member);
            }
        }

        refreshMembersArrayAdapter();
    }

    private class PopulateMembersTask extends AsyncTask<Object, Void, Collection<GroupMember>> {

        @Override
        protected Collection<GroupMember> doInBackground(Object... params) {
            // A task cancelled before starting skips the database read.
            if (isCancelled()) {
                return null;
            }

            Collection<GroupMember> members = null;

            try {
                // A PersistenceException leaves members null, and onPostExecute turns that into an
                // empty collection.
                members = getGroupFromUuid().getGroupMembers(persistor);
            } catch (PersistenceException e) {
                Log.w(LOG_TAG, "Error getting group members.", e);
            }

            return members;
        }

        @Override
        protected void onPostExecute(Collection<GroupMember> groupMembers) {
            if (isCancelled()) {
                return;
            }

            if (groupMembers != null) {
                Log.d(LOG_TAG, "Retrieved: " + groupMembers.size() + " group members");
            }

            // An empty collection still redraws the list: an owner sees only the two headers and
            // everyone else sees no rows.
            populateAdapter(CollectionsUtil.emptyIfNull(groupMembers));
        }

    }

    private class SaveMembersTask extends AsyncTask<Void, Void, Boolean> {

        private final Group group;
        private final ArrayList<String> pendingMembers;
        private final ArrayList<String> confirmedMembers;
        private final FragmentActivity activity;

        private SaveMembersTask(Group group, ArrayList<String> pendingMembers, ArrayList<String> confirmedMembers) {
            this.group = group;
            this.pendingMembers = pendingMembers;
            this.confirmedMembers = confirmedMembers;
            // The activity is captured on the calling thread when the task is created, and
            // doInBackground uses that reference for the token and the sync.
            this.activity = getActivity();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(LOG_TAG, "Updating group members.");

            if (isCancelled()) {
                Log.d(LOG_TAG, "Updating group members canceled.");
                return false;
            }

            TrackrUser user = TrackrUser.getCurrentUser(activity.getApplicationContext());
            String authToken = null;
            if (user != null) {
                // Fetching the token waits up to 10 seconds; a null user or a null token skips the
                // server call and the save counts as failed.
                authToken = user.getAuthToken(activity, 10, TimeUnit.SECONDS);
            }
            if (authToken != null) {
                Log.d(LOG_TAG, "Got auth token");

                int resultCode = CrowdClient.updateGroup(
                        authToken,
                        this.group.getName(),
                        confirmedMembers,
                        pendingMembers,
                        this.group.getUuid());

                // Only status 200 counts as success; on success an immediate sync is started so
                // the local copy picks up the change.
                if (resultCode == 200) {
                    Log.d(LOG_TAG, "Successfully updated group members.");

                    PhSyncService.syncImmediatelyForUi(activity);

                    return true;
                } else {
                    Log.d(LOG_TAG, "Failed to update group members, " + resultCode);
                }
            } else {
                Log.w(LOG_TAG, "Failed to get auth token - won't update.");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // On success the listener's refresh indicator is turned on.
                listener.setSwipeRefreshing(true);
            } else {
                // The removed rows are still members, so the user is told and the list reloads them.
                listener.setMessage(getString(R.string.error));
                requestRefresh();
            }
        }
    }

    private class ContactEmailLoader extends AsyncTask<Uri, Void, String> {

        @Override
        protected String doInBackground(Uri... params) {
            Uri contactUri = params[0];
            if (isCancelled()) {
                return null;
            }

            String email = null;

            // try-with-resources closes the cursor even if reading it throws.
            try (Cursor cursor = getActivity().getContentResolver().query(contactUri,
                    new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                    null, null, null)) {
                // Only the first row's email column is read; a null cursor or an empty result
                // leaves the email null.
                if (cursor != null && cursor.moveToFirst()) {
                    email = cursor.getString(0);
                }
            }

            return email;
        }

        @Override
        protected void onPostExecute(String contactEmail) {
            if (isCancelled()) {
                return;
            }

            if (contactEmail != null) {
                ArrayList<GroupMember> members = pendingMembers;
            }
        }
    }

}
