/*
 * Shows the signed-in user's groups in a swipe-to-refresh list and opens a group's detail screen,
 * passing its UUID, when a row is tapped. Each resume starts a UsersGroupsObserver for the current
 * user and a background PopulateGroupsTask that reads the groups from the Persistor. When the
 * observer reports a change for that user, a one-second delayed runnable starts a fresh task. Each
 * finished task sorts the result and rebuilds the list's items. Pausing detaches the observer and
 * cancels pending work, so no reload runs while the screen is hidden.
 */
package com.tallelor.itemtracker.activity.family;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.family.items.SimpleItem;
import com.tallelor.itemtracker.databinding.ActivityManageGroupsBinding;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.trackr.data.UsersGroupsObserver;
import com.tallelor.utility.EventRegistrar;
import com.tallelor.utility.annotations.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class ManageGroupsActivity extends AppCompatActivity implements UsersGroupsObserver.Listener {
    public static final String EXTRA_GROUP_UUID = "com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid";
    public static final String LOG_TAG = "ManageGroupsActivity";

    ActivityManageGroupsBinding binding;

    private String currentUserName;
    @Inject Persistor persistor;
    /**
     * Created in onResume and set to null in onPause; a non-null handler is what lets
     * onUsersGroupsChanged schedule reloads, so none are queued while paused.
     */
    private Handler handler;
    /**
     * Holds the latest load only; any earlier task is cancelled before a new one replaces it, and
     * a cancelled task skips its onPostExecute work.
     */
    private PopulateGroupsTask populateGroupsTask;
    private Runnable populateGroupsRunnable;
    private UsersGroupsObserver usersGroupsObserver;
    /**
     * Built with the activity and handed to the observer on every start; unlike the field above,
     * it is never cleared.
     */
    private Handler usersGroupsObserverHandler = new Handler();
    Group group;
    private ItemAdapter<SimpleItem> itemAdapter;
    /**
     * Null until the first load succeeds, then replaced by each result and sorted in place, so a
     * row's adapter position indexes the matching group here.
     */
    List<Group> databaseGroupsList = null;

    /**
     * Injection must come before onResume uses the persistor, and the binding must exist before
     * setupDevicesArrayAdapter reaches binding.rvDeviceList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerAndroid.inject(this);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_manage_groups);
        EventRegistrar.register(this);

        setupDevicesArrayAdapter(savedInstanceState);

        binding.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling only requests a sync; the list reloads later, when the observer reports
                // a change for the current user.
                refreshGroups();
            }
        });

        binding.swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.silver_tree));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no connected network, the create button stays hidden until
        // refreshDevicesArrayAdapter shows it again after a load.
        if (!isNetworkAvailable()) {
            binding.createGroupButton.setVisibility(View.GONE);
        }

        // The spinner stays on until a load finishes or the observer's callback turns it off.
        binding.swipeRefreshLayout.setRefreshing(true);

        if (handler == null) {
            handler = new Handler();
        }

        // With no signed-in user, currentUserName keeps its earlier value, which is null on the
        // first resume.
        TrackrUser currentUser = TrackrUser.getCurrentUser(getApplicationContext());
        if (currentUser != null) {
            currentUserName = currentUser.getName();
        }

        // The observer is built once, with the name known on the first resume, and is only
        // restarted after that.
        if (usersGroupsObserver == null) {
            usersGroupsObserver = new UsersGroupsObserver(currentUserName);
        }

        usersGroupsObserver.setListener(this);
        usersGroupsObserver.start(persistor, usersGroupsObserverHandler);

        // Cancelling first means a slow earlier load cannot overwrite the list after the new one
        // finishes.
        if (populateGroupsTask != null) {
            populateGroupsTask.cancel(true);
        }

        populateGroupsTask = new PopulateGroupsTask();
        populateGroupsTask.execute();
    }

    /**
     * Clearing the handler and the listener stops change callbacks from posting new loads while
     * the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(populateGroupsRunnable);
            populateGroupsRunnable = null;
            handler = null;
        }

        if (populateGroupsTask != null) {
            populateGroupsTask.cancel(true);
            populateGroupsTask = null;
        }

        if (usersGroupsObserver != null) {
            usersGroupsObserver.setListener(null);
            usersGroupsObserver.stop();
        }
    }

    public void refreshGroups() {
        PhSyncService.syncImmediately(this);
    }

    @OnClick(R.id.create_group_button)
    public void onClickCreateGroup(View view) {
        if (view.getId() == R.id.create_group_button) {
            Intent intent = new Intent(getApplicationContext(), CreateGroupActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onUsersGroupsChanged(String userName) {
        // userName must be non-null here, since equals is called on it.
        if (userName.equals(currentUserName)) {
            if (handler != null) {

                if (populateGroupsRunnable == null) {
                    populateGroupsRunnable = new PopulateGroupRunnable();
                }

                // Removing before posting makes this a debounce: three changes 300 ms apart lead
                // to a single load, one second after the last change.
                handler.removeCallbacks(populateGroupsRunnable);
                handler.postDelayed(populateGroupsRunnable, 1000);
            }
        } else {
            Log.v(LOG_TAG, "onUsersGroupsChanged(" + userName + "), but current is ");
        }
        // This runs whether or not a reload was scheduled, so a callback for another user also
        // ends the spinner.
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    private void setupDevicesArrayAdapter(Bundle savedInstanceState) {
        //create our FastAdapter which will manage everything
        FastAdapter<SimpleItem> fastAdapter = new FastAdapter<>();
        itemAdapter = new ItemAdapter<>();

        //configure our fastAdapter
        fastAdapter.setHasStableIds(true); //this requires the items to have stable ids. use .withIdentifier() for that

        // Set item click listener ...
        fastAdapter.withOnClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<SimpleItem>() {
            @Override
            public boolean onClick(View view, IAdapter<SimpleItem> simpleItemIAdapter, SimpleItem simpleItem, int i) {

                // A tap before the first load, or on a position whose group is null, is consumed
                // without opening anything.
                if (databaseGroupsList == null || databaseGroupsList.get(i) == null) {
                    return true;
                }

                Intent intent = new Intent(ManageGroupsActivity.this, ManageGroupActivity.class);
                intent.putExtra(EXTRA_GROUP_UUID, databaseGroupsList.get(i).getUuid());
                startActivity(intent);

                return true;
            }
        });

        //set our adapters to the RecyclerView
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(binding.rvDeviceList.getContext(), layoutManager.getOrientation());
        binding.rvDeviceList.addItemDecoration(mDividerItemDecoration);
        binding.rvDeviceList.setLayoutManager(layoutManager);
        binding.rvDeviceList.setItemAnimator(new SlideInUpAnimator());
        binding.rvDeviceList.getItemAnimator().setAddDuration(400);

        binding.rvDeviceList.setAdapter(fastAdapter.addAdapter(0, itemAdapter));

        //restore selections
        fastAdapter.withSavedInstanceState(savedInstanceState);
    }


    /**
     * Rebuilds every row from databaseGroupsList, replacing the adapter's contents instead of
     * diffing them.
     */
    private void refreshDevicesArrayAdapter() {
        if (itemAdapter != null) {
            // add the values which should be displayed

            if (databaseGroupsList != null) {

                // Case-insensitive order, so "alpha" sorts before "Beta"; a group with a null name
                // would throw here.
                Collections.sort(databaseGroupsList, new Comparator<Group>() {
                    @Override
                    public int compare(Group group, Group group2) {
                        return group.getName().compareToIgnoreCase(group2.getName());
                    }
                });

                itemAdapter.clear();
                List<SimpleItem> itemList = new ArrayList<>();

                TrackrUser currentUser = TrackrUser.getCurrentUser(this);

                for (int i = 0; i < databaseGroupsList.size(); i++) {
                    if (databaseGroupsList.get(i) != null) {
                        SimpleItem group = new SimpleItem();
                        // Ownership picks both the icon and the "owned by" text: the owner sees
                        // the "you" string, others see the owner's email. Identifiers run 100,
                        // 101, ... by list index, giving the stable ids the adapter asks for.
                        group.withIcon(databaseGroupsList.get(i).isOwner(currentUser) ? R.drawable.group_owned_icon : R.drawable.group_not_owned_icon)
                                .withName(databaseGroupsList.get(i).getName())
                                .withDescription(getString(R.string.owned_by, databaseGroupsList.get(i).isOwner(currentUser)? getString(R.string.you) : databaseGroupsList.get(i).getOwnersEmail()))
                                .withActionButton(R.drawable.ic_keyboard_arrow_right)
                                .withIdentifier(100 + i);

                        itemList.add(group);
                    }
                }
                itemAdapter.add(itemList);
            }
        }
        // Reached even when itemAdapter or the list is null, so the spinner always stops and the
        // create button always reappears, including after onResume hid it for lack of a network.
        binding.swipeRefreshLayout.setRefreshing(false);
        binding.createGroupButton.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        Snackbar.make(binding.getRoot(), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    /**
     * getActiveNetworkInfo is called twice; the null check covers the case of having no active
     * network at all.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected or connecting active network counts; an enabled Wi-Fi radio that is not
        // connected does not.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Reads the groups off the main thread and returns null when the read is cancelled or fails,
     * which onPostExecute reports as an error.
     */
    private class PopulateGroupsTask extends AsyncTask<Object, Void, List<Group>> {

        @Override
        protected List<Group> doInBackground(Object... params) {

            List<Group> list = null;

            if (!isCancelled()) {
                try {

                    Set<Group> set = Group.getGroups(currentUserName, persistor);
                    // The set is copied into a list so it can be sorted and indexed by row
                    // position.
                    list = new ArrayList<>(set.size());
                    list.addAll(set);

                } catch (PersistenceException e) {
                    Log.w(LOG_TAG, "Error getting groups from database", e);
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<Group> result) {

            // A cancelled task changes nothing; a failed read stops the spinner and shows the
            // error snackbar, leaving the old list in place.
            if (!isCancelled() && result != null) {

                Log.d(LOG_TAG, "Found " + result.size() + " groups.");

                databaseGroupsList = result;

                refreshDevicesArrayAdapter();

            } else if (!isCancelled()) {
                binding.swipeRefreshLayout.setRefreshing(false);
                setMessage(getString(R.string.error));
            }

        }

    }

    /**
     * Posted by onUsersGroupsChanged; each run starts a fresh load and shows the spinner until
     * that load finishes.
     */
    private class PopulateGroupRunnable implements Runnable {

        @Override
        public void run() {
            // show progress
            binding.swipeRefreshLayout.setRefreshing(true);
            binding.createGroupButton.setVisibility(View.VISIBLE);

            populateGroupsTask = new PopulateGroupsTask();
            populateGroupsTask.execute();
        }
    }
}
