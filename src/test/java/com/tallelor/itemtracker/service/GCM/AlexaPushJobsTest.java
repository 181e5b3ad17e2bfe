/*
 * Runs the app's push and Alexa pairing flows end to end under Robolectric, against the in-process
 * platform server that TestPlatform provides. Each test starts from a cleared push-token store and
 * reset preferences. It then drives screens or services and calls waitFor until the background
 * work has reached preferences, platform device records, toasts or notifications. The helpers play
 * the system. run creates and starts a service and waits until it stops itself, push builds the
 * intent the push listener receives, and nextStartedService searches the application's queue of
 * started-service intents for one of a given class.
 */
package com.tallelor.itemtracker.service.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.tallelor.common.NotificationUtility.NotificationId;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.activity.AlexaActivity;
import com.tallelor.itemtracker.activity.AlexaSettingsActivity;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.platform.PlatformServer;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.CurrentAccountPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.trackr.data.preferences.VersionCodePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Alexa pairing, removal and verification; push token registration; push messages. */
@RunWith(RobolectricTestRunner.class)
public class AlexaPushJobsTest {

    private final ItemtrackerApplication app = (ItemtrackerApplication) RuntimeEnvironment.getApplication();
    /**
     * Platform server that the app's CrowdClient calls reach in this run; tests look devices up on
     * it by push token.
     */
    private final PlatformServer platform = TestPlatform.get();
    private final AlexaRegistrationPreference alexaPref = new AlexaRegistrationPreference(app);

    /** The app's stores outlive a test (e.g. one static database helper): start as a new install. */
    @Before
    public void newInstall() {
        // InstanceID keeps its state in this preference file, so clearing it makes gcmToken()
        // behave as on a new install instead of returning a token an earlier test already
        // registered or paired.
        app.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE).edit().clear().commit();
        // An empty PIN is the unpaired state that several tests assert after a refusal or removal.
        alexaPref.setPin("");
        alexaPref.setIsRegistered(false);
        new GCMRegistrationPreference(app).setGCMToken(null);
        // Marks the install as a new user; removesAlexaFromTheLaunchScreen sets it to the current
        // version before it opens LaunchActivity.
        new VersionCodePreference(app).set(VersionCodePreference.V0_NEW_USER);
    }

    private String gcmToken() throws IOException {
        // Push token for the app's project number in the "GCM" scope; tests compare it with what
        // the app stored and use it as the key of the platform's device record.
        return InstanceID.getInstance(app).getToken(ItemtrackerApplication.Companion.getTRACKR_GOOGLE_SERVICES_PROJECT_NUMBER(), "GCM", null);
    }

    private static String email(String name) {
        // A random UUID keeps each test's user distinct on the shared platform server.
        return name + "-" + UUID.randomUUID() + "@example.com";
    }

    /** Signs a user in as the login screen leaves it: a current account holding a platform token. */
    private String signIn(String email, boolean acceptedTerms) {
        platform.addUser(email, "secret1", "nick", true);
        Account account = new Account(email, "phone-halo.appspot.com");
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, "secret1", null);
        // The auth token is issued by the platform itself, so requests the app signs with it are
        // accepted; it is also returned for calls such as registerDeviceGCMToken.
        String authToken = CrowdClient.getUserToken(email, "secret1").getUserToken();
        accountManager.setAuthToken(account, "phone-halo.appspot.com", authToken);
        new CurrentAccountPreference(app).set(account);
        // Without this record the user counts as not having accepted the terms, which
        // messagesAreShownOnlyToAUserWhoAcceptedTheTerms relies on.
        if (acceptedTerms) {
            new TosPreference(app).setUserWhoAcceptedTos(email, System.currentTimeMillis());
        }
        return authToken;
    }

    /** This phone registered for push and paired with Alexa, as AlexaActivity leaves the platform. */
    private String pairedDevice() throws IOException {
        String token = gcmToken();
        // Both calls return the HTTP status. Registration has to come first, because the first
        // test shows that pairing an unregistered token gets a 401. The second call pairs the
        // token with a freshly issued PIN.
        assertEquals(200, CrowdClient.registerDeviceForPush(token, null, null));
        assertEquals(200, CrowdClient.registerDeviceEndpoint(platform.newAlexaPin(), token));
        return token;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds of wall-clock time and drains the main looper between checks
        // so that callbacks posted by background work can run; the final idle delivers whatever
        // the last step posted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStartedService(Class<?> type) {
        // Pops started-service intents in order and discards those of other classes, so a later
        // call cannot find them again; fails once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        fail(type.getSimpleName() + " was not started");
        return null;
    }

    /** Starts a service as the system does and waits until it has stopped itself. */
    private <T extends Service> T run(Class<T> type, Intent intent) throws InterruptedException {
        // create and then startCommand(flags 0, startId 1), as for a first start by the system;
        // waitFor then polls until the service has called stopSelf.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Delivers a push as the push service does. */
    private void push(String... keysAndValues) throws InterruptedException {
        // ACTION_RECEIVE with a "from" extra is the intent the listener gets. The arguments
        // alternate key and value, so there must be an even number of them: push("pushType",
        // "MESSAGE", "message", "Hello") adds two string extras.
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", "sender");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        run(GCMListenerService.class, intent);
    }

    private Notification notification(String tag, NotificationId id) {
        // Looks a posted notification up by tag and id; null means none is posted, which several
        // tests assert.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id.getId());
    }

    private static void clickDialogButton(FragmentActivity activity) {
        // Idles first so that a dialog shown from a posted callback is attached; only the first
        // TrackRAlertDialog found is clicked, on its positive button.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TrackRAlertDialog) {
                fragment.getView().findViewById(R.id.positive).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no dialog shown");
    }

    @Test
    public void pairsWithAlexaFromChooseDeviceAndOpensHome() throws Exception {
        String pin = platform.newAlexaPin();
        ChooseDeviceActivity choose = Robolectric.buildActivity(ChooseDeviceActivity.class).setup().get();
        // The click only records a start of AlexaActivity; the test builds that activity from the
        // recorded intent.
        choose.findViewById(R.id.alexa_frame).performClick();
        AlexaActivity alexa = Robolectric.buildActivity(AlexaActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        alexa.findViewById(R.id.next_button).performClick();
        ((EditText) alexa.findViewById(R.id.alexa_pin)).setText(" " + pin + " ");
        // The PIN was typed with spaces around it, yet the stored PIN has to equal the bare one.
        alexa.findViewById(R.id.submit_button).performClick();

        // The phone was not registered for push yet: the 401 registers it and the retry pairs it.
        waitFor(() -> pin.equals(alexaPref.getPin()));
        // The device is looked up by the token the app registered, and the app must have saved
        // that same token.
        assertTrue(platform.device(gcmToken()).alexaPaired);
        assertEquals(gcmToken(), new GCMRegistrationPreference(app).getGCMToken());
        // The success dialog's positive button is expected to start HomeActivity.
        clickDialogButton(alexa);
        assertEquals(HomeActivity.class.getName(), shadowOf(alexa).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPinLeavesThePhoneUnpaired() throws Exception {
        // First an invalid PIN, which should bring the verify_pin toast, no stored PIN and an
        // emptied field.
        AlexaActivity alexa = Robolectric.buildActivity(AlexaActivity.class).setup().get();
        ((EditText) alexa.findViewById(R.id.alexa_pin)).setText("000000x");
        alexa.findViewById(R.id.submit_button).performClick();

        waitFor(() -> app.getString(R.string.verify_pin).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", alexaPref.getPin());
        assertEquals("", ((EditText) alexa.findViewById(R.id.alexa_pin)).getText().toString());

        // This phone's device is already paired: even a valid new PIN is refused.
        pairedDevice();
        ((EditText) alexa.findViewById(R.id.alexa_pin)).setText(platform.newAlexaPin());
        // pairedDevice paired the same token the app sends, so this submit concerns a device that
        // is already paired and should bring the already_paired toast.
        alexa.findViewById(R.id.submit_button).performClick();
        waitFor(() -> app.getString(R.string.already_paired).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", alexaPref.getPin());
        assertEquals("", ((EditText) alexa.findViewById(R.id.alexa_pin)).getText().toString());
    }

    @Test
    public void removesAlexaFromTheLaunchScreen() throws Exception {
        signIn(email("remove"), true);
        String token = pairedDevice();
        alexaPref.setPin("123456");
        // Replaces the new-user version code that newInstall set, before LaunchActivity reads it.
        new VersionCodePreference(app).setToCurrent();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View alexaRow = launch.findViewById(R.id.act_launch_view_alexa);
        // The row appears asynchronously, so the test waits until it is shown before clicking it.
        waitFor(alexaRow::isShown);
        alexaRow.performClick();
        Intent open = shadowOf(launch).getNextStartedActivity();
        assertEquals(AlexaSettingsActivity.class.getName(), open.getComponent().getClassName());
        AlexaSettingsActivity settings = Robolectric.buildActivity(AlexaSettingsActivity.class, open).setup().get();
        settings.findViewById(R.id.remove_alexa_button).performClick();
        // Confirms the removal dialog; the stored PIN should then be cleared, the platform device
        // unpaired and the settings screen finishing.
        clickDialogButton(settings);

        waitFor(() -> alexaPref.getPin().isEmpty());
        assertFalse(platform.device(token).alexaPaired);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void verifyingAnExpiredPairingRunsInTheForegroundClearsThePinAndTellsTheUser() throws Exception {
        // The token is registered for push but was never paired on the platform, while the
        // preferences still hold a PIN and a registration: the verification service is expected to
        // treat this state as expired.
        assertEquals(200, CrowdClient.registerDeviceForPush(gcmToken(), null, null));
        alexaPref.setPin("123456");
        alexaPref.setIsRegistered(true);
        // Creating LaunchActivity is expected to start VerifyAlexaIntentService; the test runs
        // that start itself and checks that it ran in the foreground.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        VerifyAlexaIntentService service = run(VerifyAlexaIntentService.class, nextStartedService(VerifyAlexaIntentService.class));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("", alexaPref.getPin());
        assertFalse(alexaPref.isRegistered());
        assertNotNull(notification(null, NotificationId.ALEXA_EXPIRED));
    }

    @Test
    public void signingInRegistersTheTokenAndConnectsTheUserAndSigningOutDisconnects() throws Exception {
        String email = email("token");
        String authToken = signIn(email, true);
        // As LoginOrRegisterTask does after a sign-in (the service's own actions wait for Play
        // Services, which this host has not).
        GCMIntentService.registerDeviceGCMToken(app, authToken);
        // registerDeviceGCMToken should store the token and link the platform device to the
        // signed-in user's email.
        assertEquals(gcmToken(), new GCMRegistrationPreference(app).getGCMToken());
        assertEquals(email, platform.device(gcmToken()).userEmail);

        // As SignOutTask does, then the next sign-in.
        GCMIntentService.disconnectDeviceFromUser(app);
        // Disconnecting clears the device's user, and connecting with the same auth token restores
        // it.
        assertNull(platform.device(gcmToken()).userEmail);
        GCMIntentService.connectDeviceToUser(app, authToken);
        assertEquals(email, platform.device(gcmToken()).userEmail);
    }

    @Test
    public void aTokenRefreshMovesThePairingToTheNewToken() throws Exception {
        signIn(email("refresh"), true);
        // A random token that differs from gcmToken(); it is registered, paired and stored as the
        // token from before the refresh.
        String oldToken = "old-" + UUID.randomUUID();
        CrowdClient.registerDeviceForPush(oldToken, null, null);
        CrowdClient.registerDeviceEndpoint(platform.newAlexaPin(), oldToken);
        new GCMRegistrationPreference(app).setGCMToken(oldToken);

        // The refresh intent should make the app store the current token and move the pairing, so
        // the old record is gone and the new one is paired.
        run(GCMTokenListenerService.class, new Intent(InstanceIDListenerService.ACTION_INSTANCE_ID));
        assertEquals(gcmToken(), new GCMRegistrationPreference(app).getGCMToken());
        assertNull(platform.device(oldToken));
        assertTrue(platform.device(gcmToken()).alexaPaired);
    }

    @Test
    public void theRegistrationServiceRegistersTheAppsPushToken() throws Exception {
        // Only the existence of a platform record for the token is checked.
        run(GCMRegistrationIntentService.class, new Intent(app, GCMRegistrationIntentService.class));
        assertNotNull(platform.device(gcmToken()));
    }

    @Test
    public void alexaFindMyPhoneRingsThePhoneAndStopRingingStopsIt() throws Exception {
        signIn(email("ring"), true);
        String token = pairedDevice();
        // Vibrate mode is on, so the ring can be observed through the vibrator shadow.
        new SoundModeAlertPreference(app).setVibratePhoneMode(true);
        // Gives ShadowMediaPlayer media info for any data source, so that the ring sound can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // platform.alexaRing records a ring for the token and returns its time stamp, which the
        // push carries; the record's alexaRangAt is expected to be cleared afterwards. The type is
        // lowercase here and uppercase in the other pushes.
        push("pushType", "alexafmp", "timeStamp", String.valueOf(platform.alexaRing(token)), "message", "Here I am");

        assertNull(platform.device(token).alexaRangAt);
        assertNotNull(notification(null, NotificationId.ALEXA_FIND_MY_PHONE));
        // The listener should hand the ring to TrackrService by starting it with the message; the
        // test creates the service from that intent.
        Intent ring = nextStartedService(TrackrService.class);
        assertEquals("Here I am", ring.getStringExtra(GCMListenerService.EXTRA_MESSAGE));
        ServiceController<TrackrService> trackrService = Robolectric.buildService(TrackrService.class, ring).create().startCommand(0, 1);
        waitFor(() -> shadowOf(vibrator).isVibrating());

        push("pushType", "ALEXASMP");
        // A second start on the same controller with startId 2, as the system delivers to a
        // running service.
        trackrService.withIntent(nextStartedService(TrackrService.class)).startCommand(0, 2);
        waitFor(() -> !shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aFindMyPhonePushTheServerDidNotSendDoesNotRing() throws Exception {
        signIn(email("stale"), true);
        pairedDevice();
        // 12345 is a time stamp the platform did not issue for this device, so no notification and
        // no service start are expected.
        push("pushType", "ALEXAFMP", "timeStamp", "12345", "message", "Here I am");

        assertNull(notification(null, NotificationId.ALEXA_FIND_MY_PHONE));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messagesAreShownOnlyToAUserWhoAcceptedTheTerms() throws Exception {
        String email = email("terms");
        signIn(email, false);
        // The user has not accepted the terms, so the same push posts nothing until acceptance is
        // recorded.
        push("pushType", "MESSAGE", "message", "Hello");
        assertNull(notification(null, NotificationId.ALEXA_MESSAGE));

        new TosPreference(app).setUserWhoAcceptedTos(email, System.currentTimeMillis());
        push("pushType", "MESSAGE", "message", "Hello");
        assertEquals("Hello", notification(null, NotificationId.ALEXA_MESSAGE).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lostItemAndLowBatteryPushesOpenHomeOnThatItem() throws Exception {
        String email = email("lost");
        signIn(email, true);
        new GCMRegistrationPreference(app).setIsNotificationsEnabled(true);
        TrackrItem item = new TrackrItem();
        item.setTrackrId("0000aabb-ccddeeff");
        item.setBluetoothAddress(TrackrItem.convertTrackrIdToAddress("0000aabb-ccddeeff"));
        item.setName("Keys");
        item.setOwnersEmail(email);
        item.setIsLost(true);
        // The item is saved locally with this owner's email, so the push's trackerID can resolve
        // to it.
        item.save(false);

        push("pushType", "LOSTITEM", "trackerID", "0000aabb-ccddeeff", "message", "Spotted");
        // Each tag is the notification kind plus the tracker ID, so every tracker has its own
        // lost-item and low-battery notifications.
        Notification lost = notification("LOST_ITEM_FOUND: 0000aabb-ccddeeff", NotificationId.LOST_ITEM_FOUND);
        // The content intent should open HomeActivity with the tracker ID under an extra named
        // after the push type.
        Intent open = shadowOf(lost.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("0000aabb-ccddeeff", open.getStringExtra("LOSTITEM"));

        push("pushType", "LOWBATTERY", "trackerID", "0000aabb-ccddeeff", "message", "Battery low");
        Notification low = notification("LOW_BATTERY: 0000aabb-ccddeeff", NotificationId.LOW_BATTERY);
        assertEquals("0000aabb-ccddeeff", shadowOf(low.contentIntent).getSavedIntent().getStringExtra("LOWBATTERY"));
    }

    @Test
    public void logoutPushSignsOutAUserThePlatformNoLongerKnows() throws Exception {
        // This account exists only on the phone and the platform never got this user; the LOGOUT
        // push is expected to sign it out and post LOG_OUT.
        Account gone = new Account(email("gone"), "phone-halo.appspot.com");
        AccountManager.get(app).addAccountExplicitly(gone, "secret1", null);
        new CurrentAccountPreference(app).set(gone);
        new TosPreference(app).setUserWhoAcceptedTos(gone.name, System.currentTimeMillis());

        push("pushType", "LOGOUT");
        // Sign-out finishes in the background, so the test waits for its notification before it
        // checks the current user.
        waitFor(() -> notification(null, NotificationId.LOG_OUT) != null);
        assertNull(TrackrUser.getCurrentUser(app));
    }
}
