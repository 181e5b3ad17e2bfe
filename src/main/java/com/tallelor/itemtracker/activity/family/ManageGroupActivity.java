/*
 * Shows one group as a two-page pager of its items and members, and lets the user add items or
 * members, or leave or delete the group. onCreate reads the group id from the intent, loads the
 * group from local storage and builds the pager. onResume reloads the group, fills the toolbar and
 * header, and starts a GroupObserver; onPause stops that observer and cancels any pending
 * leave/delete task. When the observer reports a change, onGroupChange hands the group to the
 * visible page through refreshData. The floating button's tag records which page is showing, and
 * both the click handler and the end of edit mode branch on it.
 */
package com.tallelor.itemtracker.activity.family;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.InternetConnectivityStateListener;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.databinding.ActivityManageGroupBinding;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupObserver;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.utility.EventRegistrar;
import com.tallelor.utility.annotations.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity allows the user to see the items and members of a group and manage them.
 */
public class ManageGroupActivity extends AppCompatActivity implements GroupObserver.Listener, GroupsAndDevicesListener {
    /**
     * Tag passed to Log.w when the local group lookup fails.
     */
    private static final String LOG_TAG = "ManageGroupActivity";

    /**
     * Replaced with a new Persistor on every getGroupFromIntent call; the observer is started with
     * whichever one is current at that moment.
     */
    private Persistor persistor;
    /**
     * Read from the intent extra; onGroupChange compares incoming change ids against it, so a null
     * id matches no change.
     */
    private String groupUuid;
    /**
     * Non-null only between onResume and onPause, which lets onResume tell whether an observer is
     * already running.
     */
    private GroupObserver groupObserver;

    /**
     * Null when the lookup fails, so every use below checks for null first.
     */
    private Group group;
    /**
     * Kept so onPause can cancel a leave/delete request that is still running.
     */
    private LeaveOrDeleteGroupTask leaveOrDeleteGroupTask;

    Adapter adapter;
    ActivityManageGroupBinding binding;
    /**
     * Tag values placed on the floating button to record which page it currently serves;
     * onFabClicked and onDoneInEditMode branch on them.
     */
    private String ITEMS_TAG = "Items";
    private String MEMBERS_TAG = "members";
    /**
     * Index of the page last handled; onPageSelected compares against it to skip repeat updates,
     * and updateViewsOfPages overwrites it.
     */
    int pagerPosition = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread; it is handed to each new GroupObserver in onResume.
     */
    private Handler observerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DaggerAndroid.inject(this);

        super.onCreate(savedInstanceState);
        /* find views and set properties */
        binding = DataBindingUtil.setContentView(this, R.layout.activity_manage_group);
        EventRegistrar.register(this);
        if (getIntent().getExtras() != null) {
            groupUuid = getIntent().getStringExtra("com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid");
        }

        // Loaded here as well as in onResume, so the options menu and the pages can see the group
        // before the first resume.
        group = getGroupFromIntent();

        // The adapter is only built when the pager view is found, yet updateViewsOfPages uses it
        // without a check.
        ViewPager viewPager = findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }

        // Tab labels come from Adapter.getPageTitle, which returns the strings given in
        // setupViewPager.
        binding.tabs.setupWithViewPager(binding.viewpager);

        binding.swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.silver_tree));
        // Pull-to-refresh is switched off; the layout serves only as a progress spinner that the
        // code turns on and off.
        binding.swipeRefreshLayout.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* set labels and data */
        group = getGroupFromIntent();

        // Runs after the reload because the members page hides the button for non-owners, and
        // isOwner reads the group field.
        updateViewsOfPages();
        // update the title, etc.
        if (group != null){
            setSupportActionBar(binding.toolbar);
            binding.toolbar.setTitle(group.getName());
            binding.toolbar.showOverflowMenu();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            binding.groupTitle.setText(group.getName());
            binding.heading.setText(group.getOwnersEmail());
        }

        // Only one observer at a time; onPause sets the field back to null, so the next resume
        // starts a fresh one.
        if (groupObserver == null) {
            groupObserver = new GroupObserver(groupUuid);
            groupObserver.setListener(this);
            groupObserver.start(persistor, observerHandler);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* cancel the pending task and stop listening */
        if (leaveOrDeleteGroupTask != null) {
            // With cancel(true), AsyncTask runs onCancelled instead of onPostExecute, so no toast
            // appears and finish is not called after the user leaves.
            leaveOrDeleteGroupTask.cancel(true);
            leaveOrDeleteGroupTask = null;
        }
        if (groupObserver != null) {
            // Stopped, detached and dropped, so no callback reaches this activity while it is
            // paused.
            groupObserver.stop();
            groupObserver.setListener(null);
            groupObserver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_group, menu);
        // The same item deletes or leaves, matching the owner check in doInBackground: an owner
        // sees the delete label, anyone else (or any user while the group is null) sees the leave
        // label. The black span colors the label text.
        MenuItem deleteMenuItem = menu.findItem(R.id.item1);
        if (group != null && group.isOwner(TrackrUser.getCurrentUser(ManageGroupActivity.this))) {
            SpannableString s = new SpannableString(getString(R.string.delete_group));
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
            deleteMenuItem.setTitle(s);

        } else {
            SpannableString s = new SpannableString(getString(R.string.leave_group));
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
            deleteMenuItem.setTitle(s);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.item1: { // This is the delete or leave menu option
                // The spinner stays on until onPostExecute: on success the activity finishes, and
                // on any other code it is turned off.
                binding.swipeRefreshLayout.setRefreshing(true);
                leaveOrDeleteGroupTask = new LeaveOrDeleteGroupTask();
                leaveOrDeleteGroupTask.execute();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the page fragments through GroupsAndDevicesListener and by onGroupChange; it
     * passes the group field as last loaded, and any other fragment type is ignored.
     */
    @Override
    public void refreshData(Fragment currentFrag) {
        // hand the current group to the visible page
        if (currentFrag instanceof ManageGroupDevicesFragment) {
            ManageGroupDevicesFragment deviceFragment = (ManageGroupDevicesFragment) currentFrag;
            deviceFragment.setData(group);
        } else if (currentFrag instanceof ManageGroupMembersFragment) {
            ManageGroupMembersFragment memberFragment = (ManageGroupMembersFragment) currentFrag;
            memberFragment.setData(group);
        }
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public void setMessage(String message) {
        // The snackbar's "Action" button has a null listener.
        Snackbar.make(binding.getRoot(), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    @Override
    public void enableEditMode(boolean enable) {
        if (enable)
            onStartEditMode();
        else
            onDoneInEditMode();
    }

    @Override
    public void setSwipeRefreshing(final boolean refreshing) {
        // Posted to the UI thread so that fragments can call this from a background thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                binding.swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * Page order is fixed: index 0 holds items and index 1 holds members, and updateViewsOfPages
     * picks the button by the type of the fragment at the current index.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new Adapter(getSupportFragmentManager());
        Fragment fragment = new ManageGroupDevicesFragment();
        adapter.addFragment(fragment, getString(R.string.items));
        Fragment manageGroupMembers = new ManageGroupMembersFragment();
        adapter.addFragment(manageGroupMembers, getString(R.string.members));

        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes that land on the same page do no work; any other page gets its button
                // refreshed.
                if (position == pagerPosition)
                    return;
                pagerPosition = position;
                updateViewsOfPages();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Adapter to show fragments within ViewPager.
     */
    static class Adapter extends FragmentPagerAdapter {

        /**
         * Two parallel lists indexed by page position; addFragment keeps them the same length, so
         * getItem and getPageTitle agree for any position below getCount.
         */
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    /**
     * Sets the floating button's icon, tag and visibility for the page now showing. Below API 23
     * the vector icon is loaded through VectorDrawableCompat with the activity theme; otherwise
     * through ContextCompat.
     */
    public void updateViewsOfPages() {
        pagerPosition = binding.viewpager.getCurrentItem();

        Fragment fragment = adapter.getItem(pagerPosition);
        Resources.Theme theme = getTheme();
        Drawable drawable;
        if (fragment instanceof ManageGroupDevicesFragment) {
            if (ApiLevelHelper.isLowerThan(Build.VERSION_CODES.M)) {
                drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_add_white, theme);

            } else {
                drawable = ContextCompat.getDrawable(this, R.drawable.ic_add_white);
            }
            binding.fab.setImageDrawable(drawable);
            binding.fab.setTag(ITEMS_TAG);
            binding.fab.setVisibility(View.VISIBLE);
        } else if (fragment instanceof ManageGroupMembersFragment) {
            if (ApiLevelHelper.isLowerThan(Build.VERSION_CODES.M)) {
                drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_add_white_36px, theme);

            } else {
                drawable = ContextCompat.getDrawable(this, R.drawable.ic_person_add_white_36px);
            }
            binding.fab.setImageDrawable(drawable);
            // On the members page the button is shown only to the group owner, because only owners
            // may add members; a null group counts as not owned.
            binding.fab.setTag(MEMBERS_TAG);
            /* Make add members to owner only */
            if (binding.fab.getTag().equals(MEMBERS_TAG)) {
                if (!isOwner()) {
                    binding.fab.setVisibility(View.GONE);
                } else {
                    binding.fab.setVisibility(View.VISIBLE);
                }
            } else {
                binding.fab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the group id from the intent again, builds a new Persistor, and looks the group up for
     * the current user, using the user's name as the email argument. If the lookup throws
     * PersistenceException, the warning is logged and null is returned; if the intent has no
     * extras, the previous groupUuid is kept.
     */
    private Group getGroupFromIntent() {
        Group newGroup = null;
        if (getIntent().getExtras() != null) {
            groupUuid = getIntent().getStringExtra("com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid");
        }

        persistor = new Persistor(getApplicationContext());
        String currentUserEmail = TrackrUser.getCurrentUser(getApplicationContext()).getName();

        // get the group from the local store
        try {
            newGroup = Group.get(groupUuid, persistor, currentUserEmail);
        } catch (PersistenceException e) {
            Log.w(LOG_TAG, "Error getting group", e);
        }
        return newGroup;
    }

    @OnClick(R.id.fab)
    public void onFabClicked(View view) {
        // The tag set in updateViewsOfPages picks the dialog: ITEMS_TAG opens the item chooser and
        // MEMBERS_TAG opens the member chooser.
        if (view.getTag().equals(ITEMS_TAG)) {
            showChooseDeviceDialog();
        } else if (view.getTag().equals(MEMBERS_TAG)) {
            showAddMembersDialog();
        }
    }

    @Override
    public void onGroupChange(String response) {
        // The response carries the id of the changed group; changes to other groups are ignored. A
        // match refreshes the visible page and stops the spinner started after a successful
        // dialog.
        if (response.equals(groupUuid)) {
            refreshData(adapter.getItem(binding.viewpager.getCurrentItem()));
            binding.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Opens a GroupsChooserDialog for adding items to this group, but only while a network
     * connection is available; otherwise the user gets a snackbar message.
     */
    public void showChooseDeviceDialog() {
        if (InternetConnectivityStateListener.isNetworkAvailable()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag("ChooseDeviceDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            GroupsChooserDialog newFragment = GroupsChooserDialog.newInstance();
            newFragment.setTaskType(GroupsChooserDialog.TaskType.ADD_ITEMS_TO_GROUP);
            newFragment.setGroup(groupUuid);
            newFragment.setTitle(getString(R.string.add_devices));
            newFragment.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int responseId) {
                    // The dialog reports an HTTP-style status: 200 counts as success, and the
                    // spinner then runs until onGroupChange sees this group change; any other code
                    // shows an error.
                    if (responseId != 200) {
                        setMessage(getString(R.string.error));
                    } else {
                        setMessage(getString(R.string.success));
                        binding.swipeRefreshLayout.setRefreshing(true);
                    }

                }
            });
            newFragment.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            newFragment.show(getSupportFragmentManager(), "ChooseDeviceDialog");
        } else {
            setMessage(getString(R.string.valid_internet_connection_needed));
        }
    }

    /**
     * Same flow as showChooseDeviceDialog, but the dialog adds members and uses the same fragment
     * tag, so only one chooser is tracked under that tag.
     */
    public void showAddMembersDialog() {
        if (InternetConnectivityStateListener.isNetworkAvailable()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag("ChooseDeviceDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            GroupsChooserDialog newFragment = GroupsChooserDialog.newInstance();
            newFragment.setTaskType(GroupsChooserDialog.TaskType.ADD_MEMBERS_TO_GROUP);
            newFragment.setGroup(groupUuid);
            newFragment.setTitle(getString(R.string.add_members));
            newFragment.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int responseId) {
                    if (responseId != 200) {
                        setMessage(getString(R.string.error));
                    } else {
                        setMessage(getString(R.string.success));
                        binding.swipeRefreshLayout.setRefreshing(true);
                    }


                }
            });
            newFragment.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            newFragment.show(getSupportFragmentManager(), "ChooseDeviceDialog");

        } else {
            setMessage(getString(R.string.valid_internet_connection_needed));
        }
    }

    /**
     * Start Edit mode.
     * Hide fab, appbar and disable view pager.
     */
    void onStartEditMode() {
        // Collapses the app bar, hides the tabs and button, and locks paging, so the page cannot
        // change while a fragment is editing.
        binding.appbar.setExpanded(false);
        binding.tabs.setVisibility(View.GONE);
        binding.fab.setVisibility(View.GONE);
        binding.viewpager.setPagingEnabled(false);
    }

    /**
     * Done in Edit mode
     * Show Fab & appbar and enable view pager.
     */
    void onDoneInEditMode() {
        binding.appbar.setExpanded(true);
        binding.tabs.setVisibility(View.VISIBLE);
        // Restores the button by the same owner rule as updateViewsOfPages, using the tag left
        // from the last page update.
        if (binding.fab.getTag().equals(MEMBERS_TAG)) {
            if (!isOwner()) {
                binding.fab.setVisibility(View.GONE);
            } else {
                binding.fab.setVisibility(View.VISIBLE);
            }
        } else {
            binding.fab.setVisibility(View.VISIBLE);
        }
        binding.viewpager.setPagingEnabled(true);
    }

    /**
     * Ownership is checked against the group field, so the result is false until a group has been
     * loaded.
     */
    public boolean isOwner() {
        TrackrUser currentUser = TrackrUser.getCurrentUser(getApplicationContext());
        return group != null && group.isOwner(currentUser);
    }

    /**
     * Runs the leave or delete request off the main thread and returns a status code. 400 stands
     * for every case that makes no request: the task was cancelled, or there is no user, no token
     * or no group.
     */
    private class LeaveOrDeleteGroupTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... ignored) {
            if (!isCancelled()) {
                TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
                if (user != null) {
                    String authToken = user.getAuthToken(ManageGroupActivity.this);
                    if (authToken != null && group != null) {
                        // An owner deletes the whole group; any other user only removes themselves
                        // from it.
                        if (group.isOwner(user)) {
                            return CrowdClient.deleteGroup(authToken, group.getUuid());
                        } else {
                            return CrowdClient.makeUserLeaveGroup(authToken, group.getUuid());
                        }
                    }
                }
            }
            return 400;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // Only 200 counts as success. The toast wording repeats the owner check, then a sync
            // is requested so local data drops the group before the activity finishes. Any other
            // code shows an error snackbar and stops the spinner.
            if (response == 200) {
                if (group != null && group.isOwner(TrackrUser.getCurrentUser(getApplicationContext()))) {
                    Toast.makeText(ManageGroupActivity.this, R.string.group_deletion_successful, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ManageGroupActivity.this, R.string.successfully_left_group, Toast.LENGTH_LONG).show();
                }
                PhSyncService.syncImmediatelyForUi(ManageGroupActivity.this);
                finish();
            } else {
                setMessage(getString(R.string.error));
                binding.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
