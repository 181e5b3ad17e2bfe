/*
 * Robolectric tests for account settings, sign-out, shake-to-send-feedback, the help dialog and
 * the item-history dialog. The file also holds the static helpers `signIn`, `idle` and
 * `sleepAndIdle`, which OnboardingJobsTest uses too. Tests that start background work wait for it
 * in bounded loops of `sleepAndIdle`, stopping as soon as the expected result appears. A test that
 * needs a user calls `signIn` before building AccountSettingsActivity, because a signed-out start
 * sends the user to login and finishes the activity.
 */
package com.tallelor.itemtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.activity.family.ManageGroupsActivity;
import com.tallelor.itemtracker.activity.login.AccountLoginActivity;
import com.tallelor.itemtracker.dialog.ItemHistoryDialog;
import com.tallelor.itemtracker.dialog.TrackrHelpDialog;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.data.preferences.CurrentAccountPreference;
import com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.zendesk.sdk.model.helpcenter.SimpleArticle;
import com.zendesk.sdk.support.ViewArticleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** Account settings, shake to send feedback and the help dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Cast to ItemtrackerApplication so tests can reach the app's shake delegate.
     */
    private final ItemtrackerApplication app = (ItemtrackerApplication) RuntimeEnvironment.getApplication();

    /**
     * Signs a user in as the login screen leaves it: an account of the app's type, made current.
     * Also binds TrackrService: CurrentUserFragment's AsyncTask waits for that connection, and
     * left waiting it would block every later AsyncTask of the test JVM.
     */
    static Account signIn(Context context, String email) {
        bindTrackrService(context);
        // The TestPlatform user gets the same password that is stored with the account below, and
        // `termsAccepted` is set on the returned user.
        TestPlatform.get().addUser(email, "secret1", "nick", true).termsAccepted = true;
        Account account = new Account(email, "phone-halo.appspot.com");
        AccountManager.get(context).addAccountExplicitly(account, "secret1", null);
        // Storing the account as current is what separates this state from the signed-out case
        // tested in accountSettingsSendsASignedOutUserToLoginAndMirrorsDoNotDisturbAccess.
        new CurrentAccountPreference(context).set(account);
        return account;
    }

    /** Plays the system's part in binding TrackrService, which the host leaves unconnected. */
    private static void bindTrackrService(Context context) {
        // ShadowMediaPlayer needs media info for any data source it is given. This provider
        // answers every source with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // `create()` runs only `onCreate`. The binder from `onBind` is registered with the shadow
        // application, which returns it to any `bindService` call for TrackrService's component.
        TrackrService service = Robolectric.buildService(TrackrService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, TrackrService.class), service.onBind(null));
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now. Work that background threads
        // post later needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTasks, HTTP to the stand-in) go on, then runs what it posted. */
    static void sleepAndIdle() {
        try {
            // Callers repeat this at most 100 or 200 times, so a wait is capped at roughly 2 or 4
            // seconds of sleep plus idle time.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        idle();
    }

    @Test
    public void accountSettingsShowsStatisticsStoresSwitchesAndOpensItsRows() {
        Account account = signIn(app, "settings@example.com");
        // Both preferences start off, so a single click on each switch should turn it on.
        new SoundModeAlertPreference(app).setVibratePhoneMode(false); // preferences outlive a test
        new ShakeToSendFeedbackPreference(app).setEnabled(false);
        AccountManager.get(app).setUserData(account, "lastReset", Long.toString(System.currentTimeMillis()));
        // The stored alert count "3" appears as the phone-ring statistic. No device count is
        // stored, so that statistic shows "0".
        AccountManager.get(app).setUserData(account, "phoneAlertCount", "3");
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        idle();

        assertEquals("3", activity.b.phoneRings.getText().toString());
        assertEquals("0", activity.b.deviceRings.getText().toString());

        // Each switch click writes its preference. The shake switch also enables the application's
        // shake delegate, and a second click disables it again.
        activity.b.vibrateModeSwitch.performClick();
        activity.b.shakeToSendFeedbackModeSwitch.performClick();
        assertTrue(new SoundModeAlertPreference(app).isVibratePhoneModeEnabled());
        assertTrue(new ShakeToSendFeedbackPreference(app).isEnabled());
        assertTrue(app.getShakeDelegate().isEnabled());
        activity.b.shakeToSendFeedbackModeSwitch.performClick();
        assertFalse(app.getShakeDelegate().isEnabled());

        activity.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.settings_groups).performClick();
        assertEquals(ManageGroupsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The notification-settings row adds a fragment under LaunchActivity's permissions tag.
        // The fragment is only present after idling.
        activity.findViewById(R.id.btn_change_notification_settings).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(LaunchActivity.Companion.getNOTIFICATION_PERMISSIONS_TAG()));
    }

    @Test
    public void accountSettingsSendsASignedOutUserToLoginAndMirrorsDoNotDisturbAccess() {
        AccountSettingsActivity signedOut = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // No `signIn` has run yet, so setup starts login with the "LOGIN" screen extra and
        // finishes the activity.
        Intent login = shadowOf(signedOut).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN", login.getStringExtra("login_screen"));
        assertTrue(signedOut.isFinishing());

        signIn(app, "dnd@example.com");
        // With Do Not Disturb access granted before setup, the ring-always switch starts checked
        // and the matching preference is stored as true.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        assertTrue(activity.b.ringAlwaysSwitch.isChecked());
        assertTrue(new SoundModeAlertPreference(app).isAlwaysRingPhoneAlert());
    }

    @Test
    public void signOutRowAsksAndThenSignsTheUserOut() {
        signIn(app, "signout@example.com");
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        activity.findViewById(R.id.signOut).performClick();
        idle();
        // The confirmation dialog is taken as the last fragment in the manager. Its confirm button
        // is whichever of `positive` and `positive2` is shown.
        View dialog = activity.getSupportFragmentManager().getFragments().get(
                activity.getSupportFragmentManager().getFragments().size() - 1).getView();
        View yes = dialog.findViewById(R.id.positive).isShown() ? dialog.findViewById(R.id.positive)
                : dialog.findViewById(R.id.positive2);
        yes.performClick();
        // Sign-out finishes on background work. The loop polls up to 100 rounds until the activity
        // is finishing, and afterwards no account is current.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            sleepAndIdle();
        }
        assertTrue(activity.isFinishing());
        assertNull(new CurrentAccountPreference(app).get());
    }

    @Test
    public void shakeSendsFeedbackWithCollectedDataButNoZipWithoutItsPassword() throws Exception {
        signIn(app, "shake@example.com");
        new ShakeToSendFeedbackPreference(app).setEnabled(true);
        // The bonded device's name and address are expected in the collected data as "name -
        // address".
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(bonded).setName("Keys tracker");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager shadowSensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer is added before the activity is set up, and the events below go to
        // whatever listeners are registered at that point.
        shadowSensors.addSensor(accelerometer);
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();

        // Four back-to-back readings of 30 on the x axis are the input this test uses to bring up
        // the feedback dialog.
        for (int i = 0; i < 4; i++) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{30f, 0f, 0f}).build());
        }
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // Confirming starts data collection off the main thread. The loop polls up to 200 rounds
        // for the send intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent email = null;
        for (int i = 0; i < 200 && email == null; i++) {
            sleepAndIdle();
            email = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(email);
        // `startsWith` accepts both ACTION_SEND and ACTION_SEND_MULTIPLE.
        assertTrue(email.getAction().startsWith(Intent.ACTION_SEND));
        assertEquals(Arrays.asList("bugreports@itemfinder.example"),
                Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The collected data is written to collectedData.txt in the activity's files directory.
        String collected = new String(Files.readAllBytes(new File(activity.getFilesDir(), "collectedData.txt").toPath()));
        assertTrue(collected.contains("User: shake@example.com"));
        assertTrue(collected.contains("Keys tracker - AA:BB:CC:DD:EE:01"));
        // The zip password is empty with the native-lib stand-in: zip4j refuses it, so no zip is attached.
        assertFalse(String.valueOf(email.getExtras().get(Intent.EXTRA_STREAM)).contains("debugData.zip"));
    }

    @Test
    public void helpDialogOpensArticlesClosesOnItsLastRowAndCallSupportDials() {
        // A plain Activity host is used, and its framework fragment manager shows
        // TrackrHelpDialog.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TrackrHelpDialog help = new TrackrHelpDialog();
        help.setTitle("Help");
        help.setArticles(Arrays.asList(new SimpleArticle(11L, "Pairing"), new SimpleArticle(12L, "Battery")));
        help.show(host.getFragmentManager(), "help");
        idle();

        ListView list = help.getView().findViewById(R.id.article_list);
        // Two articles give three rows. Rows 0 and 1 are the articles, and row 2 closes the
        // dialog.
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        Intent article = shadowOf(host).getNextStartedActivity();
        ViewArticleActivity page = Robolectric.buildActivity(ViewArticleActivity.class, article).setup().get();
        // The article page's layout is the first child of the content view, and its second child
        // is the WebView. The loaded URL ends with id 12, which shows that row 1 opened the second
        // article.
        ViewGroup articleLayout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://helpdesk.example/hc/articles/12", shadowOf((WebView) articleLayout.getChildAt(1)).getLastLoadedUrl());

        list.getAdapter().getView(2, null, list).performClick();
        idle();
        assertNull(host.getFragmentManager().findFragmentByTag("help"));

        // `callSupport` is static and needs only a context. It dials the tel: number taken from
        // the support-phone string resource.
        TrackrHelpDialog.callSupport(host);
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals(host.getString(R.string.customer_support_phone_number), dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void itemHistoryDialogTurnsHistoryOnOrStoresThatTheUserWasAsked() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TrackrItem item = new TrackrItem(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02"));
        item.setTrackrId("0000ffee-ddccbbaa");
        // Saving the item under its Bluetooth address is what lets `getTrackrItem` read it back
        // after the close click.
        item.save();
        // A one-element array lets the listener lambda record the callback.
        boolean[] switchChecked = {false};
        ItemHistoryDialog enable = itemHistoryDialog(host, item);
        enable.setOnItemHistoryEnabledListener(checked -> switchChecked[0] = true);
        enable.getView().findViewById(R.id.button_enable_item_history).performClick();
        idle();
        assertTrue(switchChecked[0]);
        // Enabling history changes the item held in this dialog's arguments, read back here as ON.
        assertEquals(TrackrItem.ItemHistorySetting.ON,
                ((TrackrItem) enable.getArguments().getParcelable(ItemHistoryDialog.ARG_ITEM)).getItemHistorySetting());

        ItemHistoryDialog close = itemHistoryDialog(host, item);
        close.getView().findViewById(R.id.close).performClick();
        idle();
        // Closing the dialog saves OFF_ASKED to the stored record, which is read back by address,
        // not from the dialog's arguments.
        assertEquals(TrackrItem.ItemHistorySetting.OFF_ASKED,
                TrackrItem.getTrackrItem("AA:BB:CC:DD:EE:02").getItemHistorySetting());
    }

    /**
     * Idles after `show` so the dialog's view exists when callers look up its buttons.
     */
    private static ItemHistoryDialog itemHistoryDialog(Activity host, TrackrItem item) {
        ItemHistoryDialog dialog = new ItemHistoryDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ItemHistoryDialog.ARG_ITEM, item);
        dialog.setArguments(arguments);
        dialog.show(host.getFragmentManager(), "history");
        idle();
        return dialog;
    }
}
