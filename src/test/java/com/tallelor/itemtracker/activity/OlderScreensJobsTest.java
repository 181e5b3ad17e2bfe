/*
 * Opens the app's older screens one at a time with Robolectric and checks what they show and what
 * they leave behind: NestBenefitsActivity, NestPinActivity, NestSettingsActivity,
 * NestWebViewActivity, ReferralActivity, DownloadSurveyActivity, the group device and member lists
 * and the current-user fragment. Pins and referral links come from the server in TestPlatform.
 * Stored settings, groups and items are written straight into preferences and Persistor before a
 * screen opens. Signing in, idling and sleeping come from SettingsJobsTest. waitFor retries a
 * condition through sleepAndIdle up to 250 times before asserting it.
 */
package com.tallelor.itemtracker.activity;

import static com.tallelor.itemtracker.activity.SettingsJobsTest.idle;
import static com.tallelor.itemtracker.activity.SettingsJobsTest.signIn;
import static com.tallelor.itemtracker.activity.SettingsJobsTest.sleepAndIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.activity.family.ManageGroupDevicesActivity;
import com.tallelor.itemtracker.activity.family.ManageGroupMembersActivity;
import com.tallelor.itemtracker.nest.NestPreferences;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.Persistor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The older screens the host starts: Nest, referral, survey, group devices and members, current user. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensJobsTest {

    /**
     * The cast holds because the runner builds the app's own Application subclass. signIn from
     * SettingsJobsTest takes it in that type.
     */
    private final ItemtrackerApplication app = (ItemtrackerApplication) RuntimeEnvironment.getApplication();

    /**
     * Stops early once the condition holds. The final assert checks it one last time, so the test
     * fails if 250 rounds pass without it holding.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            sleepAndIdle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Joins a view's text and that of all its descendants, one line each, including hidden views
     * and empty texts, so contains checks see everything in the tree.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Asks the adapter for each row's view with no view to reuse, so rows are built even when the
     * ListView was never laid out.
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(texts(adapter.getView(i, null, list)));
        }
        return out.toString();
    }

    /**
     * Builds one StructureSettings entry with only an id, a name and a home-or-away status set,
     * the fields the settings list is checked on.
     */
    private static NestPreferences.AlertSettings.StructureSettings structure(String id, String name, String status) {
        NestPreferences.AlertSettings.StructureSettings structure = new NestPreferences.AlertSettings.StructureSettings();
        structure.id = id;
        structure.structureName = name;
        structure.homeAwayStatus = status;
        return structure;
    }

    @Test
    public void nestPinIsExchangedForATokenAndSettingsListTheStructures() {
        NestBenefitsActivity benefits = Robolectric.buildActivity(NestBenefitsActivity.class).setup().get();
        benefits.findViewById(R.id.havePin).performClick();
        // The pin screen is built from the Intent the benefits screen started.
        NestPinActivity pinScreen = Robolectric.buildActivity(NestPinActivity.class,
                shadowOf(benefits).getNextStartedActivity()).setup().get();
        ((EditText) pinScreen.findViewById(R.id.pin)).setText(TestPlatform.get().newNestPin());
        pinScreen.findViewById(R.id.authorize).performClick();
        waitFor(pinScreen::isFinishing);

        // After authorizing, an account of this type exists and holds a token, peeked under the
        // same string as the token type.
        Account nest = AccountManager.get(app).getAccountsByType("nest.phone-halo.com")[0];
        assertNotNull(AccountManager.get(app).peekAuthToken(nest, "nest.phone-halo.com"));
        Intent settings = shadowOf(pinScreen).getNextStartedActivity();
        assertEquals(NestSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // What NestService stores from the thermostat maker's live data (Firebase: no server here).
        NestPreferences.AlertSettings.set(app, Collections.singletonList(structure("s1", "Lake house", "home")));
        // Built from the Intent the pin screen started, after the structure list was stored.
        NestSettingsActivity settingsScreen = Robolectric.buildActivity(NestSettingsActivity.class, settings).setup().get();
        ListView list = settingsScreen.findViewById(R.id.structureList);
        assertTrue(rows(list).contains("Lake house"));
        assertEquals(View.VISIBLE, settingsScreen.findViewById(R.id.settingsView).getVisibility());
    }

    @Test
    public void nestPinScreenRejectsAnEmptyOrUnknownPin() {
        NestPinActivity pinScreen = Robolectric.buildActivity(NestPinActivity.class).setup().get();
        pinScreen.findViewById(R.id.authorize).performClick();
        // An empty pin is rejected with a field error before any request is made.
        assertNotNull(((EditText) pinScreen.findViewById(R.id.pin)).getError());

        ((EditText) pinScreen.findViewById(R.id.pin)).setText("not-issued");
        // A pin the server never issued gives the pin_incorrect toast, keeps the screen open and
        // adds no account.
        pinScreen.findViewById(R.id.authorize).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(pinScreen.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(pinScreen.isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType("nest.phone-halo.com").length);
    }

    @Test
    public void nestSettingsStoresTheSwitchAndDeauthorizeRemovesTheAccount() {
        // With no account of that type, the settings screen starts the benefits screen and
        // finishes.
        NestSettingsActivity withoutAccount = Robolectric.buildActivity(NestSettingsActivity.class).setup().get();
        assertEquals(NestBenefitsActivity.class.getName(),
                shadowOf(withoutAccount).getNextStartedActivity().getComponent().getClassName());
        assertTrue(withoutAccount.isFinishing());

        // With an account and one stored structure, the list has one row to act on.
        AccountManager.get(app).addAccountExplicitly(new Account("Nest", "nest.phone-halo.com"), "pin", null);
        NestPreferences.AlertSettings.set(app, Arrays.asList(structure("s1", "Lake house", "home")));
        NestSettingsActivity settings = Robolectric.buildActivity(NestSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.structureList);
        // The row's disable control writes straight to the stored settings for that structure.
        list.getAdapter().getView(0, null, list).findViewById(R.id.disable).performClick();
        assertTrue(NestPreferences.AlertSettings.get(app).get(0).shouldDisableSeparationAlert());

        settings.findViewById(R.id.deauthorize).performClick();
        // Idling before the click lets the confirmation dialog show, and idling after it runs the
        // work the positive button posted.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once confirmed, a VIEW intent was started, the account and stored structures are gone
        // and the screen finishes.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals(0, AccountManager.get(app).getAccountsByType("nest.phone-halo.com").length);
        assertTrue(NestPreferences.AlertSettings.get(app).isEmpty());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void nestConnectOpensTheSignInPageAboveThePinScreen() {
        NestBenefitsActivity benefits = Robolectric.buildActivity(NestBenefitsActivity.class).setup().get();
        benefits.findViewById(R.id.connect).performClick();
        NestWebViewActivity web = Robolectric.buildActivity(NestWebViewActivity.class,
                shadowOf(benefits).getNextStartedActivity()).setup().get();
        // The connect click started both the web view screen and the pin screen, and the two calls
        // on the queue take one each.
        assertEquals(NestPinActivity.class.getName(), shadowOf(benefits).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("https://home.nest.com/login/oauth2"));
    }

    @Test
    public void referralShowsTheLinkFromThePlatformAndSharesIt() {
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.no_device_email);
        // Text that is not an email address gets a field error and no request.
        email.setText("not an address");
        activity.findViewById(R.id.no_device_join_button).performClick();
        assertNotNull(email.getError());

        email.setText("friend@example.com");
        activity.findViewById(R.id.no_device_join_button).performClick();
        // The referral block becomes visible once the server's answer arrives, which is polled
        // for.
        waitFor(() -> activity.findViewById(R.id.show_referral_layout).getVisibility() == View.VISIBLE);
        String link = ((TextView) activity.findViewById(R.id.referral_link)).getText().toString();
        // The link is rooted at the test server's URL.
        assertTrue(link.startsWith(TestPlatform.get().url() + "/r/"));

        activity.findViewById(R.id.share_button).performClick();
        // Share goes through a chooser whose EXTRA_INTENT carries text ending in a space and the
        // link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));
    }

    @Test
    public void downloadSurveyLoadsTheFormAndClosesOnceItIsSubmitted() {
        DownloadSurveyActivity activity = Robolectric.buildActivity(DownloadSurveyActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://forms.example/survey", shadowOf(web).getLastLoadedUrl());
        // Only page-finished events drive the screen. The first finish leaves it open, and the
        // finish of the form's response page closes it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://forms.example/survey");
        assertFalse(activity.isFinishing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://forms.example/survey/formResponse?x=1");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupDevicesAndMembersScreensListWhatTheGroupHolds() throws Exception {
        signIn(app, "owner@example.com");
        Persistor persistor = new Persistor(app);
        // The group, the tracker item and both members are written straight into storage under the
        // signed-in owner.
        Group group = Group.insert("owner@example.com", "group-older-1", "Family", "owner@example.com", false, persistor);
        TrackrItem keys = new TrackrItem(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:03"));
        keys.setTrackrId("000003ee-ddccbbaa");
        keys.setName("Car keys");
        keys.save();
        // The group refers to the tracker by the same id set on the item, which links the device
        // row to the name Car keys.
        group.persistTrackrs(Collections.singletonList("000003ee-ddccbbaa"), persistor);
        group.persistGroupMembers(Arrays.asList(new GroupMember("owner@example.com", false),
                new GroupMember("kid@example.com", true)), persistor);
        // Both screens read the group id from this extra. Each gets its own copy of the Intent
        // with its class set.
        Intent intent = new Intent().putExtra(
                "com.tallelor.itemtracker.activity.family.managegroupsactivity.extra.groupid", "group-older-1");

        ManageGroupDevicesActivity devices = Robolectric.buildActivity(ManageGroupDevicesActivity.class,
                new Intent(intent).setClass(app, ManageGroupDevicesActivity.class)).setup().get();
        ListView deviceList = devices.findViewById(R.id.manage_group_devices_listview);
        // The list may fill only after setup returns, so its count is polled before the rows are
        // read.
        waitFor(() -> deviceList.getAdapter().getCount() == 1);
        assertTrue(rows(deviceList).contains("Car keys"));

        ManageGroupMembersActivity members = Robolectric.buildActivity(ManageGroupMembersActivity.class,
                new Intent(intent).setClass(app, ManageGroupMembersActivity.class)).setup().get();
        ListView memberList = members.findViewById(R.id.manage_group_members_listview);
        // The member list is polled until the second member's row appears.
        waitFor(() -> rows(memberList).contains("kid@example.com"));
    }

    @Test
    public void currentUserFragmentShowsTheUserAndOpensAccountSettings() {
        signIn(app, "current@example.com");
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        View fragment = activity.getSupportFragmentManager().findFragmentById(R.id.current_user_fragment).getView();
        // The heading fills in later with the signed-in user's name.
        waitFor(() -> "current@example.com".equals(((TextView) fragment.findViewById(R.id.heading)).getText().toString()));
        // With no trackers, the subheading is the zero form of the device_connected plural with
        // {0} replaced by 0.
        assertEquals(activity.getResources().getQuantityString(R.plurals.device_connected, 0).replace("{0}", "0"),
                ((TextView) fragment.findViewById(R.id.subheading)).getText().toString());
        fragment.performClick(); // the fragment's root, R.id.main, takes the id of its <fragment> tag
        assertEquals(AccountSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
