/*
 * Shows the trackers shared with a group as a selectable list and lets the user remove some of
 * them, which sends a stop-sharing request to the server. The host activity must implement
 * GroupsAndDevicesListener. onResume asks it to refresh, and setData with a Group starts
 * PopulateDevicesTask, which reads the group's tracker IDs from the persistor and resolves them
 * into TrackrItems off the main thread. trackrItems holds those items in the same order as the
 * adapter rows, so getTrackerids can turn selected positions into tracker IDs. A long click opens
 * an action mode whose menu action removes the selected rows through UndoHelper; once a removal is
 * committed, StopSharingTask calls the server and then either starts a sync or reloads the list.
 */
package com.tallelor.itemtracker.activity.family;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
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
import com.tallelor.itemtracker.databinding.FragmentManageGroupDevicesBinding;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.utility.EventRegistrar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class ManageGroupDevicesFragment extends Fragment {

    public static final String LOG_TAG = "ManageGroupDevices";
    public static final String CHOOSE_DEVICE_DIALOG = "ChooseDeviceDialog";

    /**
     * DaggerAndroid.inject in onCreate sets this field through the generated adapter, before any
     * view or task exists. Both background tasks read the group through it.
     */
    @Inject
    Persistor persistor;

    private GroupsAndDevicesListener listener;
    private PopulateDevicesTask populateDevicesTask;
    private StopSharingTask stopSharingTask;

    /**
     * Row i of itemAdapter is built from element i of this list. PopulateDevicesTask adds only
     * non-null items, so the null check in refreshDevicesArrayAdapter drops nothing and the
     * indexes stay aligned.
     */
    private List<TrackrItem> trackrItems = new ArrayList<>();

    FragmentManageGroupDevicesBinding b;
    private UndoHelper<SimpleItem> mUndoHelper;
    private ActionModeHelper mActionModeHelper;
    private FastAdapter<SimpleItem> mFastAdapter;
    private ItemAdapter<SimpleItem> itemAdapter;
    /**
     * setData sets this field, and getGroupFromUuid replaces it with a fresh copy from the
     * persistor on the background thread. The row builder and StopSharingTask read it.
     */
    private Group group;
    private static final Pattern PATTERN_TRACKR_ID = Pattern.compile("^[0]{4}([0-9A-Fa-f]{2}){2}[-]([0-9A-Fa-f]{2}){4}$");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Failing here, at attach time, means every later listener call can assume a valid
            // host. The rethrown exception names the context that lacks the interface.
            listener = (GroupsAndDevicesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement GroupsAndDevicesListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerAndroid.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        b = DataBindingUtil.inflate(inflater, R.layout.fragment_manage_group_devices, container, false);
        EventRegistrar.register(getActivity(), this);
        // Building the adapters here means itemAdapter exists before any load finishes.
        // refreshDevicesArrayAdapter still checks it for null.
        setupDevicesArrayAdapter(savedInstanceState);
        return b.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume passes this fragment to the host's refreshData. The list itself loads only
        // when setData is later called with a non-null group.
        requestRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the load here means an onPostExecute still pending sees isCancelled() and
        // skips its UI and listener calls after the fragment has paused.
        if (populateDevicesTask != null) {
            populateDevicesTask.cancel(true);
            populateDevicesTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A committed removal still reaches the server when the user leaves the screen, so the
        // stop-sharing request is only cancelled once the fragment is destroyed.
        if (stopSharingTask != null) {
            stopSharingTask.cancel(true);
            stopSharingTask = null;
        }
    }

    public void setData(Group group) {
        this.group = group;
        // A null group only clears the field. No load starts, and the swipe spinner is left as it
        // is.
        if (group != null) {
            listener.setSwipeRefreshing(true);
            populateDevicesTask = new PopulateDevicesTask();
            populateDevicesTask.execute();
        }
    }

    public void requestRefresh() {
        listener.refreshData(this);
    }

    private void setupDevicesArrayAdapter(Bundle savedInstanceState) {
        mFastAdapter = new FastAdapter<SimpleItem>().withSelectable(true);

        //undo helper
        mUndoHelper = new com.mikepenz.fastadapter_extensions.UndoHelper<>(mFastAdapter, new UndoHelper.UndoListener<SimpleItem>() {
            @Override
            public void commitRemove(Set<Integer> positions, final ArrayList<FastAdapter.RelativeInfo<SimpleItem>> removed) {
                // After cancel, the older task's onPostExecute does nothing, so only the newest
                // request updates the spinner and messages.
                if (stopSharingTask != null) {
                    stopSharingTask.cancel(true);
                }
                stopSharingTask = new StopSharingTask();
                stopSharingTask.execute(getTrackerids(positions));
                // The rows are gone from the adapter, so their items leave trackrItems too, and the
                // positions of a later removal still match.
                List<Integer> removedPositions = new ArrayList<>(positions);
                // Removing from the highest index down keeps the lower indexes valid. With {1,3}
                // over [A,B,C,D], removing index 3 and then 1 leaves [A,C]. Removing index 1 first
                // would shift D to index 2, and remove(3) would then be out of range.
                Collections.sort(removedPositions, Collections.<Integer>reverseOrder());
                for (int position : removedPositions) {
                    trackrItems.remove(position);
                }
            }
        });

        mActionModeHelper = new ActionModeHelper(mFastAdapter, R.menu.cab, new ActionBarCallBack());
        itemAdapter = new ItemAdapter<>();

        mFastAdapter.setHasStableIds(true);
        mFastAdapter.withMultiSelect(true);
        mFastAdapter.withSelectOnLongClick(true);
        mFastAdapter.withOnPreClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<SimpleItem>() {
            @Override
            public boolean onClick(View v, IAdapter<SimpleItem> adapter, SimpleItem item, int position) {
                // A null from the helper counts as not handled, so the click goes on to normal
                // selection. Returning true consumes the click.
                Boolean res = mActionModeHelper.onClick(item);
                return res != null ? res : false;
            }
        });
        mFastAdapter.withOnPreLongClickListener(new com.mikepenz.fastadapter.listeners.OnLongClickListener<SimpleItem>() {
            @Override
            public boolean onLongClick(View v, IAdapter<SimpleItem> adapter, SimpleItem item, int position) {
                // The cast requires the host to be ManageGroupActivity. The long click counts as
                // handled only when an action mode was actually started.
                ActionMode actionMode = mActionModeHelper.onLongClick((ManageGroupActivity) getActivity(), position);

                return actionMode != null;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(b.rvDeviceList.getContext(),
                layoutManager.getOrientation());
        b.rvDeviceList.addItemDecoration(dividerItemDecoration);
        b.rvDeviceList.setLayoutManager(layoutManager);
        b.rvDeviceList.setItemAnimator(new SlideInUpAnimator());
        b.rvDeviceList.getItemAnimator().setAddDuration(400);
        b.rvDeviceList.setAdapter(mFastAdapter.addAdapter(0, itemAdapter));

        // The hint tells the user that a long click enables selection, since plain clicks only act
        // once an action mode is open.
        listener.setMessage(getString(R.string.long_click_to_enable));
        //restore selections
        mFastAdapter.withSavedInstanceState(savedInstanceState);
    }

    private void refreshDevicesArrayAdapter() {
        TrackrUser user = TrackrUser.getCurrentUser(getActivity());

        if (itemAdapter != null) {
            // The rows are rebuilt from trackrItems on every refresh, so earlier removals stay
            // gone after a reload.
            itemAdapter.clear();

            List<SimpleItem> fastItems = new ArrayList<>();
            for(TrackrItem item : trackrItems) {
                if (item != null) {
                    SimpleItem listItem = new SimpleItem();
                    listItem.withIcon(item.getIcon().getResourceIdGreenSmall())
                            .withName(item.getName())
                            .withDescription(getString(R.string.shared_by, item.isOwner(user) ? getString(R.string.you) : item.getOwnersEmail()))
                            .withSelectable(true);
                    // A row can be selected only when the current user owns the group or the item.
                    // Example: in a group owned by someone else, an item the user owns is
                    // selectable and a friend's item is not. The description shows "you" for the
                    // user's own items and the owner's email otherwise.
                    if (group.isOwner(user)) {
                        listItem.withSelectable(true);
                    } else if (item.isOwner(user)){
                        listItem.withSelectable(true);
                    } else {
                        listItem.withSelectable(false);
                    }
                    fastItems.add(listItem);

                }
            }
            itemAdapter.add(fastItems);
        }
    }

    private Group getGroupFromUuid() {
        // On PersistenceException the warning is logged and the previously held group is returned,
        // so the load goes on with the older copy.
        try {
            group = Group.get(group.getUuid(), persistor, TrackrUser.getCurrentUser(getContext()).getName());
        } catch (PersistenceException e) {
            Log.w(LOG_TAG, "Error getting group", e);
        }
        return group;
    }

    class ActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Nested scrolling stays off and the host stays in edit mode while the action mode is
            // open. onDestroyActionMode restores both.
            b.rvDeviceList.setNestedScrollingEnabled(false);
            listener.enableEditMode(true);
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The snackbar anchored at main_content offers undo for the selected positions.
            // Calling finish afterwards runs onDestroyActionMode, which leaves edit mode.
            mUndoHelper.remove(getActivity().findViewById(R.id.main_content),
                    getString(R.string.removed_successfully),
                    getString(R.string.undo),
                    -1,
                    mFastAdapter.getSelections());

            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listener.enableEditMode(false);
            b.rvDeviceList.setNestedScrollingEnabled(true);
        }
    }

    /**
     * The positions must be adapter positions that are still valid for trackrItems, since each one
     * is used directly as an index. A position out of range throws IndexOutOfBoundsException. The
     * IDs come out in the set's iteration order.
     */
    public ArrayList<String> getTrackerids(Set<Integer> positions) {
        ArrayList<String> trackerids = new ArrayList<>();
        for (Integer position : positions) {
            trackerids.add(trackrItems.get(position).getTrackrId());
        }

        return trackerids;
    }

    private class PopulateDevicesTask extends AsyncTask<Object, Object, Collection<TrackrItem>> {

        @Override
        protected Collection<TrackrItem> doInBackground(Object... params) {
            // The list is built here and handed to trackrItems on the main thread, so
            // getTrackerids never reads a partly filled list.
            List<TrackrItem> items = null;
            if (!isCancelled()) {
                Collection<String> trackrIds = null;
                TrackrUser user = TrackrUser.getCurrentUser(getActivity());

                try {
                    // getGroupFromUuid reloads the group before its tracker IDs are read, so
                    // membership changes stored since setData are picked up.
                    trackrIds = getGroupFromUuid().getTrackrIds(persistor);
                } catch (PersistenceException e) {
                    android.util.Log.w(LOG_TAG, "Error getting group tracker IDs.", e);
                }
                // A failed lookup or a missing user leaves items null, and onPostExecute then
                // keeps the list that was already shown.
                if (trackrIds != null && user != null) {
                    items = new ArrayList<>();

                    if (!isCancelled()) {
                        List<String> trackrIdsSorted = new ArrayList<>(trackrIds);
                        // The case-insensitive sort gives the rows a stable order across reloads.
                        // IDs that do not resolve to an item are logged and skipped, so the list
                        // can be shorter than the group's ID set.
                        Collections.sort(trackrIdsSorted, String.CASE_INSENSITIVE_ORDER);
                        for (String trackrId : trackrIdsSorted) {
                            TrackrItem trackrItem = TrackrItem.getTrackrItem(TrackrItem.convertTrackrIdToAddress(trackrId));
                            if (trackrItem != null) {
                                items.add(trackrItem);
                            } else {
                                android.util.Log.w(LOG_TAG, "Failed to get trackrItem for trackrId: " + trackrId);
                            }
                        }
                    }
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(Collection<TrackrItem> items) {
            // A null result keeps the previous list. The adapter is rebuilt from the trackrItems
            // field.
            if (!isCancelled()) {
                if (items != null) {
                    trackrItems = new ArrayList<>(items);
                }
                refreshDevicesArrayAdapter();
                listener.setSwipeRefreshing(false);
            }
        }
    }

    private class StopSharingTask extends AsyncTask<ArrayList<String>, Void, Integer> {

        @SafeVarargs
        @Override
        protected final Integer doInBackground(ArrayList<String>... params) {
            // A status of 0 means no request was made: the task was cancelled, there was no user,
            // or there was no auth token. Because 0 is not HTTP_OK, those cases take the error
            // path in onPostExecute.
            int statusCode = 0;
            if (!isCancelled()) {
                ArrayList<String> trackrIds = params[0];
                TrackrUser user = TrackrUser.getCurrentUser(getActivity());
                if (user != null) {
                    String authToken = user.getAuthToken(getActivity());
                    if (authToken != null) {
                        // trackrIds is the list that commitRemove built from the removed
                        // positions, and it is sent together with the current group's UUID.
                        statusCode = CrowdClient.stopSharingItemsWithGroup(authToken, group.getUuid(), trackrIds);
                    }
                }
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            if (!isCancelled()) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // A successful removal starts an immediate sync, so the stored group picks up
                    // the server's change.
                    PhSyncService.syncImmediatelyForUi(getActivity());
                }
                // After a success the spinner runs until the host sees the group change.
                listener.setSwipeRefreshing(statusCode == HttpURLConnection.HTTP_OK);
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    // The rows are still shared, so the user is told and the list reloads them.
                    listener.setMessage(getString(R.string.error));
                    requestRefresh();
                }
            }
        }
    }
}
