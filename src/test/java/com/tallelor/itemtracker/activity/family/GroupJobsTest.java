/*
 * Drives the app's group screens under Robolectric against the platform from TestPlatform.get(),
 * which CrowdClient talks to. Each test signs in a fresh user and seeds groups and trackers on the
 * platform. It copies them into the local provider with reloadGroups, then works the screens and
 * checks what the platform recorded. AsyncTasks queue on a paused executor, so background work
 * runs only inside settle(); the one test that needs real threads swaps the executor and swaps it
 * back before the next screen starts. The fields email, token and account are set by signIn and
 * read by every helper that makes a request or counts syncs.
 */
package com.tallelor.itemtracker.activity.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.fastadapter_extensions.ActionModeHelper;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService;
import com.tallelor.itemtracker.activity.AccountSettingsActivity;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.provider.PhContract;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.itemtracker.provider.PhSyncAdapter;
import com.tallelor.platform.PlatformServer;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.GroupService;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.Persistor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** Groups: list, create, manage, share one device, and the reload from the platform. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * Every user made by newUser gets this password, and signIn uses it both for the local account
     * and to fetch a platform token.
     */
    private static final String PASSWORD = "secret12";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * User e-mails and group names below carry random UUIDs, so lookups on this platform never
     * match data that already exists there.
     */
    private final PlatformServer platform = TestPlatform.get();
    /** AsyncTasks run here, so each test decides when background work happens. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Replaced by each signIn call; a test that signs in a second user copies the first user's
     * values beforehand.
     */
    private String email;
    private String token;
    private Account account;

    @Before
    public void signInANewUser() {
        // Set before any screen is built, so each task the app starts during the test lands in
        // background instead of running on its own.
        ShadowPausedAsyncTask.overrideExecutor(background);
        email = signIn(newUser());
    }

    private String newUser() {
        // A UUID makes the address new each time, so addUser never meets an existing account.
        String name = "groups-" + UUID.randomUUID() + "@example.com";
        platform.addUser(name, PASSWORD, "Groups", true);
        return name;
    }

    /** Signs the user in as the login screen leaves it: current account with its PIN and token. */
    private String signIn(String user) {
        // The token comes straight from the platform and is stored as the account's auth token
        // under the account's own type, which is what the app's requests use; tests later store
        // "expired" in its place to make the platform refuse calls.
        account = PhCrowdAuthenticatorService.createAndSetCurrentAccount(app, user, PASSWORD);
        token = CrowdClient.getUserToken(user, PASSWORD).getUserToken();
        AccountManager.get(app).setAuthToken(account, account.type, token);
        return user;
    }

    @Test
    public void groupsRowListsTheUsersGroupsAndFollowsTheProvider() {
        String groupName = "Family " + UUID.randomUUID();
        // The group exists only on the platform here; the local provider learns of it only at
        // reloadGroups, which is why the list first shows no rows.
        CrowdClient.createGroup(token, groupName, new ArrayList<String>());

        // The settings screen's own loads wait for the tracker service, so they run on real threads.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // setup() runs create, start and resume, so the settings screen's loads start here on the
        // real thread pool.
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_groups).performClick();
        // Back to the paused executor before the groups screen starts, so its list load waits for
        // settle().
        ShadowPausedAsyncTask.overrideExecutor(background);
        ManageGroupsActivity groups = start(ManageGroupsActivity.class, shadowOf(settings).getNextStartedActivity());
        RecyclerView list = groups.findViewById(R.id.rv_device_list);
        assertEquals(Collections.emptyList(), titles(list));

        // Counted before the refresh so the check after it is relative: one pull must add exactly
        // one sync request.
        int requests = syncRequests();
        // The refresh listener is read from the layout's private field mListener and called
        // directly, the same call a swipe gesture ends in.
        SwipeRefreshLayout swipe = groups.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(requests + 1, syncRequests());

        // The reload writes the group into the provider; the list picks it up and the spinner the
        // refresh started goes off.
        reloadGroups();
        assertEquals(Collections.singletonList(groupName), titles(list));
        assertFalse(swipe.isRefreshing());

        // Tapping a group row starts ManageGroupActivity; the intent is only read back from the
        // shadow, not run.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent manage = shadowOf(groups).getNextStartedActivity();
        assertEquals(ManageGroupActivity.class.getName(), manage.getComponent().getClassName());
    }

    @Test
    public void groupServiceReplacesLocalGroupsWithThePlatformsAndFetchesMembersAndItems() throws Exception {
        // Three states are set up: "Kept" with a pending friend and one shared tracker, "Deleted"
        // removed on the platform, and "Stale" that exists only locally; after the service runs
        // only "Kept" may be left.
        String tracker = newItem("Keys");
        String friend = newUser();
        String kept = CrowdClient.createGroup(token, "Kept", new ArrayList<>(Collections.singletonList(friend))).getGroupId();
        CrowdClient.shareItemsWithGroup(token, kept, new ArrayList<>(Collections.singletonList(tracker)));
        String deleted = CrowdClient.createGroup(token, "Deleted", new ArrayList<String>()).getGroupId();
        CrowdClient.deleteGroup(token, deleted);
        Persistor persistor = new Persistor(app);
        // The stale group's id is random, so no platform group can match it and the service must
        // drop it.
        Group.insert(email, "stale-" + UUID.randomUUID(), "Stale", email, false, persistor);

        // handleIntent runs the service's work on the test thread, so its results are in the
        // provider on return without settle().
        Robolectric.buildIntentService(GroupService.class, new Intent(app, GroupService.class)).create().handleIntent();

        List<String> names = new ArrayList<>();
        for (Group group : Group.getGroups(email, persistor)) names.add(group.getName());
        assertEquals(Collections.singletonList("Kept"), names);
        Group group = Group.get(kept, persistor, email);
        GroupMember member = group.getGroupMembers(persistor).iterator().next();
        assertEquals(friend, member.getEmailAddress());
        // The friend was only invited when the group was made, so the member row is pending rather
        // than joined.
        assertTrue(member.isPending());
        assertEquals(Collections.singletonList(tracker), new ArrayList<>(group.getTrackrIds(persistor)));
        // Only the last broadcast is checked, and it must be the request to reload group items.
        assertEquals(GroupService.ACTION_RELOAD_GROUP_ITEMS,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void createGroupNamesItSharesTheChosenItemAndInvitesMembers() {
        String tracker = newItem("Wallet");
        String friend = "friend-" + UUID.randomUUID() + "@example.com";
        ManageGroupsActivity groups = start(ManageGroupsActivity.class, new Intent(app, ManageGroupsActivity.class));
        groups.findViewById(R.id.create_group_button).performClick();
        CreateGroupActivity create = start(CreateGroupActivity.class, shadowOf(groups).getNextStartedActivity());
        String groupName = "Friends " + UUID.randomUUID();

        ((EditText) create.findViewById(R.id.name_group_edit_text)).setText(groupName);
        // The first next leaves the name page; the item list loads on the paused executor, so
        // settle() must run before the rows exist.
        create.findViewById(R.id.next_button).performClick();
        settle();
        RecyclerView items = create.findViewById(R.id.rv_device_list);
        // A RecyclerView makes view holders only when laid out, so the list is measured to a fixed
        // size before a row is looked up.
        layout(items);
        // Tapping the first row chooses the only tracker this user has.
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        create.findViewById(R.id.next_button).performClick();
        ((EditText) create.findViewById(R.id.add_members_edit_text)).setText(friend);
        create.findViewById(R.id.add_new_member).performClick();
        // Counted before the last next, which submits the group, so the check below expects
        // exactly one new sync request.
        int requests = syncRequests();
        create.findViewById(R.id.next_button).performClick();
        settle();

        // Success closes the wizard; the platform record, looked up by name because the platform
        // makes the id, holds the owner, the pending invite and the shared tracker.
        assertTrue(create.isFinishing());
        assertEquals(requests + 1, syncRequests());
        PlatformServer.Group group = platformGroup(groupName);
        assertEquals(email, group.owner);
        assertEquals(Collections.singletonList(friend), new ArrayList<>(group.pending));
        assertEquals(Collections.singletonList(tracker), new ArrayList<>(group.trackerIds));
    }

    @Test
    public void createGroupListsTheItemsWhenTheUserLeavesAndComesBackWhileTheyLoad() {
        newItem("Keys");
        ActivityController<CreateGroupActivity> create =
                Robolectric.buildActivity(CreateGroupActivity.class, new Intent(app, CreateGroupActivity.class)).setup();
        // Pausing and resuming before settle() leaves the item load still queued when the screen
        // comes back; the row must still appear.
        create.pause().resume();
        settle();

        RecyclerView items = create.get().findViewById(R.id.rv_device_list);
        layout(items);
        assertNotNull(items.findViewHolderForAdapterPosition(0));
    }

    @Test
    public void createGroupRejectedByThePlatformSharesNothingAndStaysOpen() {
        newItem("Bag");
        // The real token is invalidated and "expired" stored instead, so the platform refuses the
        // create call.
        AccountManager.get(app).invalidateAuthToken(account.type, token);
        AccountManager.get(app).setAuthToken(account, account.type, "expired");
        // Debug logging for CrowdClient's tag makes ShadowLog record its request logs, which the
        // loop below searches for any "/item" call after the refused create.
        ShadowLog.setLoggable(CrowdClient.LOG_TAG, android.util.Log.DEBUG);
        CreateGroupActivity create = start(CreateGroupActivity.class, new Intent(app, CreateGroupActivity.class));

        ((EditText) create.findViewById(R.id.name_group_edit_text)).setText("Rejected");
        // Three next taps with nothing chosen walk through the name, item and member pages to the
        // submit.
        for (int page = 0; page < 3; page++) {
            create.findViewById(R.id.next_button).performClick();
            settle();
        }

        // The refusal keeps the wizard open and shows the failure toast.
        assertFalse(create.isFinishing());
        assertEquals(app.getString(R.string.group_creation_unsuccessful), ShadowToast.getTextOfLatestToast());
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(CrowdClient.LOG_TAG)) {
            assertFalse(log.msg, log.msg.contains("/item"));
        }
    }

    @Test
    public void manageGroupAddsItemsAndMembersThroughTheChooserDialogThenDeletesIt() {
        String tracker = newItem("Backpack");
        String friend = "member-" + UUID.randomUUID() + "@example.com";
        String groupId = CrowdClient.createGroup(token, "Home", new ArrayList<String>()).getGroupId();
        reloadGroups();
        // The group is the owner's own and is reloaded so it is listed before the screen opens.
        ActivityController<ManageGroupActivity> controller = openGroup(groupId);
        ManageGroupActivity manage = controller.get();

        // The first tab holds the items, so the fab opens the chooser for items.
        manage.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is left and resumed while the dialog's load is still queued; the dialog must
        // still show its list.
        controller.pause().resume();
        GroupsChooserDialog items = chooser(manage);
        // Child 1 of the flipper is the loaded view and child 0 the waiting form, as the members
        // check below also shows.
        assertEquals("the items load when the user comes back", 1, items.binding.shareDevicesDialogRoot.getDisplayedChild());
        RecyclerView choices = items.binding.rvDeviceList;
        layout(choices);
        choices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check_box).performClick();
        items.binding.positiveButton.performClick();
        // The screen is left again before the save's request runs; settle() then runs it and the
        // platform must still get the tracker.
        controller.pause().resume();
        settle();
        assertEquals(Collections.singletonList(tracker), new ArrayList<>(platformGroup(groupId).trackerIds));
        // The spinner stays on until the provider changes, which happens only at the next
        // reloadGroups.
        assertTrue(refreshing(manage));
        reloadGroups();
        assertFalse("the group change ends the spinner", refreshing(manage));

        ((ViewPager) manage.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 is the members tab; the same fab now opens the chooser for members.
        settle();
        manage.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every chooser in these tests is shown under the tag "ChooseDeviceDialog", the tag
        // chooser() looks up.
        GroupsChooserDialog members = (GroupsChooserDialog) manage.getSupportFragmentManager().findFragmentByTag("ChooseDeviceDialog");
        ViewFlipper flipper = members.binding.shareDevicesDialogRoot;
        // Before settle() the member lists have not loaded, so the waiting form is shown.
        assertEquals("the form waits for the member lists", 0, flipper.getDisplayedChild());
        settle();
        assertEquals(1, flipper.getDisplayedChild());
        members.binding.etEmail.setText(friend);
        members.binding.addNewMemberButton.performClick();
        members.binding.positiveButton.performClick();
        settle();
        assertEquals(Collections.singletonList(friend), new ArrayList<>(platformGroup(groupId).pending));
        assertTrue("the caller's listener hears of the save", refreshing(manage));

        // A third member chooser is saved and then cancelled before settle() lets its request run.
        manage.findViewById(R.id.fab).performClick();
        GroupsChooserDialog leftAtOnce = chooser(manage);
        leftAtOnce.binding.etEmail.setText("second-" + friend);
        leftAtOnce.binding.addNewMemberButton.performClick();
        // Counted before the save so the one new sync request is the one it starts.
        int requests = syncRequests();
        leftAtOnce.binding.positiveButton.performClick();
        leftAtOnce.getDialog().cancel();
        settle();
        assertTrue("the save outlasts the dialog", platformGroup(groupId).pending.contains("second-" + friend));
        assertEquals("and syncs the new member in", requests + 1, syncRequests());

        // On the owner's screen the menu item item1 deletes the group; the same item on a member's
        // screen leaves the group instead.
        shadowOf(manage).clickMenuItem(R.id.item1);
        settle();
        assertTrue(platformGroup(groupId).deleted);
        assertTrue(manage.isFinishing());
        assertEquals(app.getString(R.string.group_deletion_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooserDialogListsTheMembersAndKeepsItsModeWhenRecreated() {
        String friend = newUser();
        String groupId = CrowdClient.createGroup(token, "Team", new ArrayList<>(Collections.singletonList(friend))).getGroupId();
        reloadGroups();
        ActivityController<ManageGroupActivity> controller = openGroup(groupId);
        GroupsChooserDialog dialog = GroupsChooserDialog.newInstance();
        dialog.setTaskType(GroupsChooserDialog.TaskType.LIST_ALL_GROUP_MEMBERS);
        dialog.setGroup(groupId);
        dialog.show(controller.get().getSupportFragmentManager(), "ChooseDeviceDialog");
        assertEquals(Collections.singletonList(friend), titles(chooser(controller.get()).binding.rvDeviceList));

        controller.recreate();
        assertEquals(Collections.singletonList(friend), titles(chooser(controller.get()).binding.rvDeviceList));
    }

    @Test
    public void aMemberSeesSharedItemsAndLeavesTheGroup() {
        // The owner's e-mail and token are kept here because signIn below switches the fields to
        // the new member.
        String owner = email;
        String ownersToken = token;
        String tracker = newItem("Umbrella");
        String member = signIn(newUser());
        // The group is made and changed with the owner's token; the member is added through
        // updateGroup's member list with an empty second list.
        String groupId = CrowdClient.createGroup(ownersToken, "Club", new ArrayList<String>()).getGroupId();
        CrowdClient.updateGroup(ownersToken, "Club", new ArrayList<>(Collections.singletonList(member)),
                new ArrayList<String>(), groupId);
        CrowdClient.shareItemsWithGroup(ownersToken, groupId, new ArrayList<>(Collections.singletonList(tracker)));
        reloadGroups();

        // The member's screen lists the owner's shared tracker by name and shows the owner's
        // e-mail as its heading.
        ManageGroupActivity manage = openGroup(groupId).get();
        assertEquals(Collections.singletonList("Umbrella"), titles(manage.findViewById(R.id.rv_device_list)));
        assertEquals(owner, ((TextView) manage.findViewById(R.id.heading)).getText().toString());

        shadowOf(manage).clickMenuItem(R.id.item1);
        settle();
        assertFalse(platformGroup(groupId).members.contains(member));
        assertEquals(app.getString(R.string.successfully_left_group), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingAnItemStopsSharingAfterTheUndoWindowAndStopsTheSpinnerOnFailure() {
        String tracker = newItem("Bike");
        String groupId = CrowdClient.createGroup(token, "Garage", new ArrayList<String>()).getGroupId();
        CrowdClient.shareItemsWithGroup(token, groupId, new ArrayList<>(Collections.singletonList(tracker)));
        reloadGroups();
        ActivityController<ManageGroupActivity> screen = openGroup(groupId);
        ManageGroupActivity manage = screen.get();

        // The removal's request runs five looper seconds after the undo bar appears; by then the
        // platform has no tracker, but the spinner waits for the synced change.
        removeFirstRow(manage);
        assertTrue(platformGroup(groupId).trackerIds.isEmpty());
        assertTrue("waits for the synced change", refreshing(manage));

        // Sharing again and reloading brings the row back and ends the spinner.
        CrowdClient.shareItemsWithGroup(token, groupId, new ArrayList<>(Collections.singletonList(tracker)));
        reloadGroups();
        assertFalse(refreshing(manage));
        // This time the undo bar closes and the screen pauses before settle(), so the queued
        // request runs while the user is away and must still reach the platform.
        closeTheUndoBar(manage, 0, 0);
        screen.pause();
        settle();
        assertTrue("the user left right after the undo window", platformGroup(groupId).trackerIds.isEmpty());
        screen.resume();

        CrowdClient.shareItemsWithGroup(token, groupId, new ArrayList<>(Collections.singletonList(tracker)));
        reloadGroups();
        // With a token the platform refuses, the third removal fails: no spinner, an error
        // snackbar, and the row shown again.
        AccountManager.get(app).setAuthToken(account, account.type, "expired");
        removeFirstRow(manage);
        assertFalse("a failed request leaves no spinner", refreshing(manage));
        assertEquals(app.getString(R.string.error), ((TextView) manage.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(Collections.singletonList("Bike"), titles(manage.findViewById(R.id.rv_device_list)));
    }

    @Test
    public void removingAMemberReachesThePlatformWhenTheUserLeavesAndARejectionBringsItBack() {
        String friend = "member-" + UUID.randomUUID() + "@example.com";
        String groupId = CrowdClient.createGroup(token, "Team", new ArrayList<>(Collections.singletonList(friend))).getGroupId();
        reloadGroups();
        ActivityController<ManageGroupActivity> screen = openGroup(groupId);
        ManageGroupActivity manage = screen.get();
        ((ViewPager) manage.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();

        // The first removal of the invited friend goes out with a refused token, so the error
        // snackbar shows and the friend's row comes back on the members tab.
        AccountManager.get(app).setAuthToken(account, account.type, "expired");
        closeTheUndoBar(manage, 1, 2);
        settle();
        assertEquals(app.getString(R.string.error), ((TextView) manage.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(titles(manage.adapter.getItem(1).getView().findViewById(R.id.rv_device_list)).contains(friend));

        // With the real token back, the second removal closes its undo bar and the screen pauses
        // before settle(); the pending invite must still be gone on the platform.
        AccountManager.get(app).setAuthToken(account, account.type, token);
        closeTheUndoBar(manage, 1, 2);
        screen.pause();
        settle();
        assertTrue("the user left right after the undo window", platformGroup(groupId).pending.isEmpty());
    }

    @Test
    public void removingTwoItemsOneAfterTheOtherStopsSharingBoth() {
        ArrayList<String> trackers = new ArrayList<>(Arrays.asList(newItem("Bike"), newItem("Car")));
        String groupId = CrowdClient.createGroup(token, "Garage", new ArrayList<String>()).getGroupId();
        CrowdClient.shareItemsWithGroup(token, groupId, trackers);
        reloadGroups();
        ManageGroupActivity manage = openGroup(groupId).get();

        // The first removal's undo bar is still up when the second starts; both trackers must end
        // up unshared.
        removeRow(manage, 0, 0);
        removeFirstRow(manage);
        assertTrue(platformGroup(groupId).trackerIds.isEmpty());
    }

    @Test
    public void shareDeviceSharesTheTrackerItIsStartedWithWithTheCheckedGroups() {
        // Four groups: "Car" already has the tracker, "Home" and "Work" don't, and "Old" stays
        // listed locally but is deleted on the platform after the reload.
        String tracker = newItem("Laptop");
        String home = CrowdClient.createGroup(token, "Home", new ArrayList<String>()).getGroupId();
        String work = CrowdClient.createGroup(token, "Work", new ArrayList<String>()).getGroupId();
        String car = CrowdClient.createGroup(token, "Car", new ArrayList<String>()).getGroupId();
        CrowdClient.shareItemsWithGroup(token, car, new ArrayList<>(Collections.singletonList(tracker)));
        String old = CrowdClient.createGroup(token, "Old", new ArrayList<String>()).getGroupId();
        reloadGroups();
        // Deleted from another phone after this one loaded its groups.
        CrowdClient.deleteGroup(token, old);
        // The tracker to share arrives in EXTRA_TRACKER_ID.
        ActivityController<ShareDeviceActivity> controller = Robolectric.buildActivity(ShareDeviceActivity.class,
                new Intent(app, ShareDeviceActivity.class).putExtra(ShareDeviceActivity.EXTRA_TRACKER_ID, tracker)).setup();
        settle();
        ShareDeviceActivity share = controller.get();

        // The sync's item pull ends with this broadcast, on which the screen loads the groups.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PhSyncAdapter.ACTION_DONE_LOADING_ITEMS));
        settle();
        ListView groups = share.findViewById(R.id.groups_listview);
        View button = share.findViewById(R.id.share_device_button);
        // With no group checked the tap leaves nothing behind; the button must still take taps.
        button.performClick();
        assertTrue("a tap with no group checked leaves the button usable", button.isClickable());

        // A scrolled list draws a row into a view that showed another group.
        View row = shareRow(groups, "Car", null);
        // "Car" already has the tracker, so its checkbox is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.group_check_box).getVisibility());
        // "Work" drawn into Car's view must show its checkbox again; the click then checks it.
        row = shareRow(groups, "Work", row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.group_check_box).getVisibility());
        row.performClick();
        // "Home" drawn into Work's checked view must come out unchecked, so a check never travels
        // with a reused row.
        row = shareRow(groups, "Home", row);
        assertFalse(((CheckBox) row.findViewById(R.id.group_check_box)).isChecked());
        row.performClick();

        // Leaving the screen mid-share cancels the whole batch; back on it the user can share again.
        button.performClick();
        // Pausing right after the share tap cancels the batch; after resume the groups load again
        // on the sync broadcast and neither group has the tracker.
        controller.pause();
        settle();
        controller.resume();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PhSyncAdapter.ACTION_DONE_LOADING_ITEMS));
        settle();
        assertTrue(platformGroup(home).trackerIds.isEmpty());
        assertTrue(platformGroup(work).trackerIds.isEmpty());
        assertTrue(button.isClickable());

        // The deleted group refuses the share: the screen stays and the user can uncheck it and retry.
        shareRow(groups, "Old", null).performClick();
        // The share includes the deleted "Old" group, which the platform refuses; the screen stays
        // open and the button takes taps again.
        button.performClick();
        settle();
        assertFalse(share.isFinishing());
        assertTrue(button.isClickable());
        // A second tap unchecks "Old" before the retry.
        shareRow(groups, "Old", null).performClick();

        // With "Work" checked for the last share, it reaches the platform, "Home" gets nothing,
        // and the screen closes.
        shareRow(groups, "Work", null).performClick();
        button.performClick();
        settle();

        assertTrue(share.isFinishing());
        assertTrue(platformGroup(work).trackerIds.contains(tracker));
        assertTrue(platformGroup(home).trackerIds.isEmpty());
    }

    // ---- helpers ----

    /** A tracker the user owns, on the platform and tracked on this phone. Returns its tracker id. */
    private String newItem(String name) {
        // Six random bytes are formatted as upper-case hex pairs joined by colons, e.g. 10, 255
        // and 0 give "0A:FF:00"; that address is what the tracker id is derived from.
        Random random = new Random();
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < 6; i++) address.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        TrackrItem item = new TrackrItem();
        item.setBluetoothAddress(address.toString());
        item.setTrackrId(TrackrItem.convertAddressToTrackrId(address.toString()));
        item.setName(name);
        item.setIcon(DefaultIcon.KEYS);
        item.setOwnersEmail(email);
        // Saved locally for this phone, then registered on the platform for the signed-in user, so
        // both sides know the item.
        PhProvider.persistTrackrItem(app, item, false);
        platform.addItem(email, item.getTrackrId(), name);
        return item.getTrackrId();
    }

    private <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
        // setup() starts the screen and settle() runs the loads it queued, so the returned screen
        // already shows its data.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The reload HomeActivity starts: GroupService writes the platform's groups into the provider. */
    private void reloadGroups() {
        // handleIntent runs synchronously; two looper seconds let delayed main-thread posts that
        // follow the provider change come due, and settle() runs the tasks they start.
        Robolectric.buildIntentService(GroupService.class, new Intent(app, GroupService.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
    }

    private ActivityController<ManageGroupActivity> openGroup(String groupId) {
        // Rows are tapped in order and each started intent is read back; the first whose
        // EXTRA_GROUP_UUID matches opens ManageGroupActivity, and an AssertionError reports a
        // group that is not listed.
        ManageGroupsActivity groups = start(ManageGroupsActivity.class, new Intent(app, ManageGroupsActivity.class));
        RecyclerView list = groups.findViewById(R.id.rv_device_list);
        layout(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(groups).getNextStartedActivity();
            if (groupId.equals(intent.getStringExtra(ManageGroupsActivity.EXTRA_GROUP_UUID))) {
                ActivityController<ManageGroupActivity> manage = Robolectric.buildActivity(ManageGroupActivity.class, intent).setup();
                settle();
                return manage;
            }
        }
        throw new AssertionError("group not listed: " + groupId);
    }

    private GroupsChooserDialog chooser(ManageGroupActivity manage) {
        // settle() runs first, so a dialog that was just shown is attached and loaded before the
        // lookup; the result is null when no dialog carries the tag.
        settle();
        return (GroupsChooserDialog) manage.getSupportFragmentManager().findFragmentByTag("ChooseDeviceDialog");
    }

    /** Long-clicks the first row of the items tab, removes it, and lets the undo bar time out. */
    private void removeFirstRow(ManageGroupActivity manage) {
        // Page 0 is the items tab; the settle() after the undo bar closes runs the request it
        // queued.
        closeTheUndoBar(manage, 0, 0);
        settle();
    }

    /** Removes one row of a tab and lets the undo bar time out; the request it starts has not run yet. */
    private void closeTheUndoBar(ManageGroupActivity manage, int page, int row) {
        removeRow(manage, page, row);
        // Five seconds of looper time end the undo bar; the removal request then waits on the
        // paused executor until settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Removes one row of a tab; its undo bar is still up. */
    private void removeRow(ManageGroupActivity manage, int page, int row) {
        // The tab's fragment comes from the screen's pager adapter; its list is laid out so the
        // row's view holder exists.
        RecyclerView list = manage.adapter.getItem(page).getView().findViewById(R.id.rv_device_list);
        layout(list);
        // A long click starts the action mode; the first action of its menu is the remove action
        // these tests rely on, performed through MenuBuilder because no bar is tapped.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment keeps its ActionModeHelper in the private field mActionModeHelper, read
        // here to reach the action mode's menu.
        ActionModeHelper helper = ReflectionHelpers.getField(manage.adapter.getItem(page), "mActionModeHelper");
        Menu menu = helper.getActionMode().getMenu();
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        settle();
    }

    private boolean refreshing(ManageGroupActivity manage) {
        // Idling first applies spinner changes that were posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return ((SwipeRefreshLayout) manage.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
    }

    private PlatformServer.Group platformGroup(String idOrName) {
        // Deleted groups stay in the platform's list with their deleted flag set, so a lookup
        // after deletion still finds them; an unknown id or name fails the test.
        for (PlatformServer.Group group : platform.groups()) {
            if (group.id.equals(idOrName) || group.name.equals(idOrName)) return group;
        }
        throw new AssertionError("no group " + idOrName);
    }

    private int syncRequests() {
        // The third argument makes Robolectric create the status when none exists, so the count is
        // 0 before any request instead of a missing status.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, PhContract.AUTHORITY, true);
        return status.syncRequests;
    }

    /** Runs queued background work and what it posts to the main thread, until both are quiet. */
    private void settle() {
        // Each round idles the main thread, then runs all queued tasks, because a result posted to
        // the main thread can queue another task; it stops at the first round with nothing queued
        // and gives up silently after 20 rounds.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!background.hasQueuedTasks()) return;
            background.runAll();
        }
    }

    /** Draws the share screen's row for the named group, into the given row view if there is one. */
    private static View shareRow(ListView groups, String name, View recycled) {
        // Each row is first drawn fresh to read its group name; the match is then drawn again into
        // recycled, which checks how the adapter rebinds a reused view, or into a new view when
        // recycled is null.
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            if (name.equals(((TextView) row.findViewById(R.id.group_name)).getText().toString())) {
                return groups.getAdapter().getView(i, recycled, groups);
            }
        }
        throw new AssertionError("group not listed: " + name);
    }

    private static void layout(View view) {
        // Measured and laid out exactly at 1080 by 1920 pixels, so only rows that fit this height
        // become children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The titles the rows of a list show. */
    private List<String> titles(RecyclerView list) {
        // Only laid-out children are read, so rows beyond the 1920-pixel height are not in the
        // result.
        settle();
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
