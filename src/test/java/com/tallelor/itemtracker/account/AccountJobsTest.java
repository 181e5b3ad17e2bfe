/*
 * Drives the app's account flows end to end under Robolectric against the server from
 * TestPlatform: register, sign in, forgotten and changed passwords, sign-out, terms acceptance and
 * the jobs that follow. Before each test, freshProcess and systemServices reset the singletons and
 * wire the services. Each test then clicks through real activities, handing the Intent that
 * nextStarted finds to the next Robolectric.buildActivity. An accounts listener fetches tokens
 * through callAuthenticator, runRequestedSync runs syncs and runScheduledJobs runs jobs.
 * Background work runs on real threads, so checks on its outcome go through await, which idles the
 * main looper in 10 ms steps for up to 30 s.
 */
package com.tallelor.itemtracker.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmService;
import com.evernote.android.job.v21.PlatformJobService;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrLifeCycleCallbacks;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.activity.AccountSettingsActivity;
import com.tallelor.itemtracker.activity.ChangePasswordActivity;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.itemtracker.activity.ResetPasswordActivity;
import com.tallelor.itemtracker.activity.login.AccountLoginActivity;
import com.tallelor.itemtracker.activity.login.LoginFragment;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.dialog.tos.TosCheckDailyJob;
import com.tallelor.itemtracker.dialog.tos.TosCheckerUtil;
import com.tallelor.itemtracker.dialog.tos.TosDialog;
import com.tallelor.itemtracker.dialog.tos.TosUserAcceptedJob;
import com.tallelor.itemtracker.provider.PhSyncAdapter;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.platform.PlatformServer;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.CurrentAccountPreference;
import com.tallelor.trackr.data.preferences.SyncPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.trackr.data.preferences.VersionCodePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The account jobs against the platform stand-in. Robolectric's AccountManager, SyncManager and
 * JobScheduler only record requests, so the tests play the system's part there: they ask the
 * app's authenticator for a new account's token (the system does that on getAuthToken), run a
 * requested sync through PhSyncService's binder and run a scheduled job through its JobService.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The tests read the recorded sync status and its extras under this authority, so it has to be
     * the one the app requests its sync for.
     */
    private static final String AUTHORITY = "com.tallelor.itemtracker.provider.phprovider";
    /**
     * newEmail combines this counter with System.nanoTime, so each test gets an address no earlier
     * test in the JVM used on the shared server.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * The runner creates a new Application for each test, but freshProcess still has to clear the
     * static singletons that point at the previous one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * TestPlatform.get starts the server on first use, on the port taken from the crowd.url.base
     * system property, and returns that same instance to every later caller in the JVM.
     */
    private final PlatformServer platform = TestPlatform.get();
    /**
     * Set by the sync adapter's onFinished, which can run on the sync thread rather than the test
     * thread, so it is volatile. JUnit builds a new instance of this class for each test, so it
     * starts false every time.
     */
    private volatile boolean syncFinished;
    /**
     * Set in systemServices and used by callAuthenticator for every authenticator call, including
     * those made from the accounts listener.
     */
    private IBinder authenticatorBinder;

    @Before
    public void startAppAndPlayTheSystemsPart() {
        freshProcess();
        systemServices();
    }

    /** Each test is a new start of the app's process: singletons an earlier test left behind go. */
    private void freshProcess() {
        // Nulling these static instances makes the next access build them again against this
        // test's Application, instead of reusing objects that hold the one from an earlier test.
        ReflectionHelpers.setStaticField(TrackrLifeCycleCallbacks.class, "instance", null);
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PhSyncService.class, "adapter", null); // it holds the earlier test's Application
        // Drops the proxy each JobApi cached, so android-job builds it again for this run rather
        // than reusing one made for an earlier context.
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
        // Robolectric had already created and started the Application before the singletons were
        // cleared, so start-up is run again by hand to rebuild them.
        app.onCreate();
    }

    /**
     * The system binds TrackrService for the app, and its account service asks the app's
     * authenticator for a new account's features and token (Robolectric's AccountManager only
     * returns what was set on it).
     */
    private void systemServices() {
        // Every media source reports a 1000 ms duration and a zero preparation delay, so the app's
        // MediaPlayer calls can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ComponentName trackrService = new ComponentName(app, TrackrService.class);
        // A bindService for TrackrService is answered with the binder that onBind returns from a
        // real TrackrService built here, so the app talks to a working service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(trackrService), trackrService,
                Robolectric.buildService(TrackrService.class).create().get().onBind(null));
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binding with the authenticator action gives the IAccountAuthenticator binder, the same
        // one the account system would get.
        authenticatorBinder = Robolectric.buildService(PhCrowdAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        AccountManager accountManager = AccountManager.get(app);
        String[] anonymous = {PhCrowdAuthenticator.FEATURE_ANONYMOUS};
        // The final true makes the listener run once at registration for the accounts already
        // present, then again on every change. The peekAuthToken check skips accounts that already
        // have a token, so each account is handled only until its token is stored.
        accountManager.addOnAccountsUpdatedListener(accounts -> {
            for (Account account : accounts) {
                if (account.type.equals(PhCrowdAuthenticator.ACCOUNT_TYPE) && accountManager.peekAuthToken(account, account.type) == null) {
                    // The authenticator answers hasFeatures through the response's onResult, and
                    // callAuthenticator returns that bundle.
                    boolean isAnonymous = callAuthenticator((a, r) -> a.hasFeatures(r, account, anonymous))
                            .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    // Robolectric's AccountManager answers hasFeatures only from what was set on
                    // it, so the authenticator's answer is copied here for the app's own checks to
                    // read.
                    shadowOf(accountManager).setFeatures(account, isAnonymous ? anonymous : new String[0]);
                    // An anonymous account is left without a token. Only a non-anonymous account
                    // gets the token that the authenticator's getAuthToken returns.
                    if (!isAnonymous) {
                        Bundle result = callAuthenticator((a, r) -> a.getAuthToken(r, account, account.type, new Bundle()));
                        accountManager.setAuthToken(account, account.type, result.getString(AccountManager.KEY_AUTHTOKEN));
                    }
                }
            }
        }, null, true);
    }

    @Test
    public void registerCreatesThePlatformUserAndAsksToVerifyTheEmail() {
        String email = newEmail();
        AccountLoginActivity login = openLoginFrom(R.id.act_launch_button_register);
        type(login, R.id.full_name, "Ann");
        type(login, R.id.email, email);
        type(login, R.id.password, "secret1");
        type(login, R.id.confirm_password, "secret1");
        // Registration runs off the main thread, so the outcome is read only after await sees the
        // not-verified toast.
        login.findViewById(R.id.register).performClick();

        await(() -> app.getString(R.string.crowd_login_not_verified).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ann", platform.user(email).nickname);
        // Registering leaves the login screen on LoginFragment and signs nobody in, since the
        // email is not yet verified.
        assertTrue(shownFragment(login) instanceof LoginFragment);
        assertNull(TrackrUser.getCurrentUser(app));
    }

    @Test
    public void signInFromTheLaunchScreenCreatesTheAccountSyncsAndGoesOnToAddATracker() {
        String email = newEmail();
        // termsAccepted is already true on the server, so signInThroughTheApp is expected to end
        // at ChooseDeviceActivity rather than at the terms dialog.
        platform.addUser(email, "secret1", "Ann", true).termsAccepted = true;
        signInThroughTheApp(email, "secret1");

        // signInThroughTheApp sets this field only when ChooseDeviceActivity was started.
        assertNotNull(addTrackerScreen);
        assertEquals(email, TrackrUser.getCurrentUser(app).getName());
        assertEquals("secret1", AccountManager.get(app).getPassword(TrackrUser.getCurrentUser(app).getAccount()));
        // The sync that followed the sign-in was requested with the login flag in its extras, the
        // same extras runRequestedSync passed on.
        assertTrue(ShadowContentResolver.getStatus(TrackrUser.getCurrentUser(app).getAccount(), AUTHORITY)
                .syncExtras.getBoolean(PhSyncAdapter.SYNC_EXTRA_FOR_LOGIN));
        // The acceptance held on the server is now recorded locally under the email.
        assertTrue(new TosPreference(app).hasUserAcceptedTos(email));
    }

    @Test
    public void signInAndRegisterFailuresShowTheirMessages() {
        String email = newEmail();
        platform.addUser(email, "secret1", "Ann", true);
        AccountLoginActivity login = openLoginFrom(R.id.act_launch_button_signIn);

        type(login, R.id.email, email);
        // A missing password is caught before any request, so the field error is already set when
        // the click returns and needs no wait.
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.error_no_password), ((EditText) login.findViewById(R.id.password)).getError());

        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login).performClick();
        // A known email with a wrong password gives the wrong_password toast, while an unknown
        // email gives wrong_email, and neither signs anybody in.
        await(() -> app.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.email, newEmail());
        login.findViewById(R.id.login).performClick();
        await(() -> app.getString(R.string.wrong_email).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TrackrUser.getCurrentUser(app));

        // Registering an email that already exists has to fail with the conflict toast and leave
        // the server's stored password unchanged.
        AccountLoginActivity register = openLoginFrom(R.id.act_launch_button_register);
        type(register, R.id.full_name, "Bob");
        type(register, R.id.email, email);
        type(register, R.id.password, "other1");
        type(register, R.id.confirm_password, "other1");
        register.findViewById(R.id.register).performClick();
        await(() -> app.getString(R.string.crowd_validation_email_conflict).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", platform.user(email).password);
    }

    @Test
    public void forgotPasswordResetsItWithTheEmailedCodeAndSignsIn() {
        String email = newEmail();
        platform.addUser(email, "old-pass", "Ann", true);
        AccountLoginActivity login = openLoginFrom(R.id.act_launch_button_signIn);
        type(login, R.id.email, email);
        // The reset is asked for the email typed in. The server stores the code it issues on that
        // user as resetCode.
        login.findViewById(R.id.forgot_password).performClick();

        // A one-element array lets the lambda pass the found Intent out of await.
        Intent[] resetIntent = new Intent[1];
        await(() -> (resetIntent[0] = nextStarted(ResetPasswordActivity.class)) != null);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent[0]).setup().get();
        reset.findViewById(R.id.reset_password).performClick();
        // Submitting with the fields empty shows the missing-field toast and sends nothing.
        await(() -> app.getString(R.string.missing_field_rest).equals(ShadowToast.getTextOfLatestToast()));
        // The code is read from the server's record of the user, where the user would read it from
        // the email.
        type(reset, R.id.temp_passcode, platform.user(email).resetCode);
        type(reset, R.id.new_password, "new-pass");
        reset.findViewById(R.id.reset_password).performClick();

        // A successful reset finishes the screen, starts LaunchActivity and signs in, storing the
        // new password in the account.
        await(reset::isFinishing);
        assertNotNull(nextStarted(LaunchActivity.class));
        assertEquals("new-pass", platform.user(email).password);
        assertEquals(email, TrackrUser.getCurrentUser(app).getName());
        assertEquals("new-pass", AccountManager.get(app).getPassword(TrackrUser.getCurrentUser(app).getAccount()));
    }

    @Test
    public void changePasswordUpdatesThePlatformAndTheStoredPassword() {
        String email = signedIn("old-pass");
        ChangePasswordActivity change = openChangePassword();
        type(change, R.id.current_password, "old-pass");
        type(change, R.id.new_password, "new-pass");
        type(change, R.id.confirm_new_password, "new-pass");
        change.findViewById(R.id.change_password).performClick();

        // The toast is checked only after the screen finishes, once the server and AccountManager
        // both hold the new password.
        await(change::isFinishing);
        assertEquals("new-pass", platform.user(email).password);
        assertEquals("new-pass", AccountManager.get(app).getPassword(TrackrUser.getCurrentUser(app).getAccount()));
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordReportsAFailedVersionLookupAsAFailure() {
        String email = signedIn("old-pass");
        ChangePasswordActivity change = openChangePassword();
        // Removing the app's own package makes the package-info lookup fail. The screen then has
        // to show could_not_find_package_info, stay open and leave the password unchanged on the
        // server and in AccountManager.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        type(change, R.id.current_password, "old-pass");
        type(change, R.id.new_password, "new-pass");
        type(change, R.id.confirm_new_password, "new-pass");
        change.findViewById(R.id.change_password).performClick();

        await(() -> app.getString(R.string.could_not_find_package_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        assertEquals("old-pass", platform.user(email).password);
        assertEquals("old-pass", AccountManager.get(app).getPassword(TrackrUser.getCurrentUser(app).getAccount()));
    }

    @Test
    public void signOutFromTheStartScreenRemovesTheAccountAndShowsTheSignedOutScreen() {
        String email = signedIn("secret1");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The sign-out button is not necessarily visible when setup returns, so the click waits
        // until isShown is true.
        await(() -> launch.findViewById(R.id.act_launch_button_signOut).isShown());
        launch.findViewById(R.id.act_launch_button_signOut).performClick();
        // Sign-out asks for confirmation first, and only the positive button goes ahead.
        confirmAlertDialog(launch);

        await(launch::isFinishing);
        assertNull(TrackrUser.getCurrentUser(app));
        // Only this email is checked, so other accounts of the type may remain.
        for (Account account : AccountManager.get(app).getAccountsByType(PhCrowdAuthenticator.ACCOUNT_TYPE)) {
            assertFalse(account.name.equals(email));
        }
        // The relaunched start screen is built from the Intent that the sign-out started, and it
        // shows the signed-out block.
        LaunchActivity restarted = Robolectric.buildActivity(LaunchActivity.class, nextStarted(LaunchActivity.class)).setup().get();
        assertTrue(restarted.findViewById(R.id.act_launch_register_sign_in_container).isShown());
    }

    @Test
    public void signOutFromAccountSettingsRemovesTheAccount() {
        signedIn("secret1");
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.signOut).performClick();
        confirmAlertDialog(settings);

        await(settings::isFinishing);
        assertNull(TrackrUser.getCurrentUser(app));
        // Signing out from settings also leaves no daily terms check scheduled.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(TosCheckDailyJob.TAG).isEmpty());
    }

    @Test
    public void acceptingTheTermsRecordsThemHereAndOnThePlatform() {
        String email = newEmail();
        platform.addUser(email, "secret1", "Ann", true);
        AccountLoginActivity login = signInThroughTheApp(email, "secret1");

        // The login screen shows the terms dialog under the tag tou because this server user has
        // not accepted the terms.
        TosDialog tos = (TosDialog) login.getSupportFragmentManager().findFragmentByTag("tou");
        assertNotNull(tos);
        // Accept stays disabled until the checkbox is ticked.
        assertFalse(tos.requireView().findViewById(R.id.dialogFrag_button_accept_tos).isEnabled());
        tos.requireView().findViewById(R.id.dialog_tos_checkbox).performClick();
        tos.requireView().findViewById(R.id.dialogFrag_button_accept_tos).performClick();
        // Runs the work the accept click posted, so the preference write and the start of
        // ChooseDeviceActivity have happened before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new TosPreference(app).hasUserAcceptedTos(email));
        assertNotNull(nextStarted(ChooseDeviceActivity.class));
        // Acceptance reaches the server through a scheduled TosUserAcceptedJob, which only runs
        // here when the test runs it.
        runScheduledJobs(TosUserAcceptedJob.TAG);
        await(() -> platform.user(email).termsAccepted);
    }

    @Test
    public void theDailyTermsCheckRunsForASignedInUser() {
        // No daily check is scheduled while no user is signed in.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(TosCheckDailyJob.TAG).isEmpty());
        String email = signedIn("secret1");
        // The local acceptance is removed while the server holds it, so only the daily job can
        // bring it back.
        new TosPreference(app).removeUserWhoAcceptedTos(email);
        platform.user(email).termsAccepted = true;

        app.onCreate(); // the app starts again, now with a signed-in user
        // Runs the TosCheckDailyJob scheduled by the second start, then waits until its call to
        // the server has restored the local acceptance.
        runScheduledJobs(TosCheckDailyJob.TAG);
        await(() -> new TosPreference(app).hasUserAcceptedTos(email));
    }

    @Test
    public void termsChecksReadTheAcceptanceUnderTheAccountName() {
        // With the anonymous account current, the check finds the acceptance stored under that
        // account's name.
        Account anonymous = PhCrowdAuthenticatorService.getAnonymousAccount(app);
        new CurrentAccountPreference(app).set(anonymous);
        new TosPreference(app).setUserWhoAcceptedTos(anonymous.name, 1L);
        assertTrue(TosCheckerUtil.Companion.isTosAcceptedBackgroundCheck(new TosPreference(app), app));

        // After a real sign-in, with the anonymous account removed, the check reads the acceptance
        // signedIn stored under the new account's name, so the launch screen shows no terms
        // dialog.
        signedIn("secret1");
        AccountManager.get(app).removeAccountExplicitly(anonymous);
        assertTrue(TosCheckerUtil.Companion.isTosAcceptedBackgroundCheck(new TosPreference(app), app));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNull(launch.getSupportFragmentManager().findFragmentByTag(TosCheckerUtil.touDialogId));
    }

    @Test
    public void aUserUnknownToThePlatformIsSignedOutWhenTheAppComesToTheForeground() {
        // signed in here, but no longer known to the platform
        PhCrowdAuthenticatorService.createAndSetCurrentAccount(app, newEmail(), "secret1");
        // The same version record signedIn sets, so the launch screen starts with the stored
        // version matching the installed one.
        new VersionCodePreference(app).setToCurrent();
        Robolectric.buildActivity(LaunchActivity.class).setup();

        // This email was never added to the server, so the check on start signs the user out,
        // posts the LOG_OUT notification and relaunches LaunchActivity.
        await(() -> TrackrUser.getCurrentUser(app) == null);
        await(() -> shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationUtility.NotificationId.LOG_OUT.getId()) != null);
        Intent relaunch = nextStarted(LaunchActivity.class);
        // Masking with the two flags ignores any others the relaunch Intent carries and requires
        // both, so the relaunch replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void theSystemsAddAccountEntryOpensTheLogin() {
        // Called the way the system's add-account entry calls it. The authenticator answers with
        // an Intent for the login screen under KEY_INTENT instead of creating an account.
        Bundle result = callAuthenticator((a, r) -> a.addAccount(r, PhCrowdAuthenticator.ACCOUNT_TYPE, null, null, new Bundle()));
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
        assertTrue(shownFragment(login) instanceof LoginFragment);
    }

    // ---- the user's steps ----

    private AccountLoginActivity openLoginFrom(int launchButton) {
        // Clicks a button on a fresh start screen and builds AccountLoginActivity from the very
        // Intent that click started, so whatever that Intent carries reaches the login screen.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(launchButton).performClick();
        return Robolectric.buildActivity(AccountLoginActivity.class, nextStarted(AccountLoginActivity.class)).setup().get();
    }

    /**
     * The ChooseDeviceActivity Intent seen by signInThroughTheApp. It stays null when the flow
     * stopped at the terms dialog.
     */
    private Intent addTrackerScreen;

    private AccountLoginActivity signInThroughTheApp(String email, String password) {
        AccountLoginActivity login = openLoginFrom(R.id.act_launch_button_signIn);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        // The login counts as done once the current user's account has at least one recorded sync
        // request. Robolectric records that request but runs nothing, so runRequestedSync runs it.
        await(() -> {
            Account account = TrackrUser.getCurrentUser(app) == null ? null : TrackrUser.getCurrentUser(app).getAccount();
            ShadowContentResolver.Status status = account == null ? null : ShadowContentResolver.getStatus(account, AUTHORITY);
            return status != null && status.syncRequests > 0;
        });
        runRequestedSync(TrackrUser.getCurrentUser(app).getAccount());
        // The flow ends either at ChooseDeviceActivity or, when the terms are still to be
        // accepted, with the tou dialog on the login screen. The assignment inside the condition
        // keeps the Intent that nextStarted consumed.
        await(() -> (addTrackerScreen = nextStarted(ChooseDeviceActivity.class)) != null || login.getSupportFragmentManager().findFragmentByTag("tou") != null);
        return login;
    }

    private ChangePasswordActivity openChangePassword() {
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // Settings starts ChangePasswordActivity, and that screen is built from the started
        // Intent.
        settings.findViewById(R.id.btnChangePassword).performClick();
        return Robolectric.buildActivity(ChangePasswordActivity.class, nextStarted(ChangePasswordActivity.class)).setup().get();
    }

    private void confirmAlertDialog(AppCompatActivity activity) {
        // Idles first so the dialog fragment posted by the click is attached. It then clicks
        // positive on the first TrackRAlertDialog found, and fails the test if there is none.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TrackRAlertDialog) {
                fragment.requireView().findViewById(R.id.positive).performClick();
                return;
            }
        }
        throw new AssertionError("no alert dialog shown");
    }

    // ---- arranging state ----

    private String newEmail() {
        // The counter and the nanosecond clock together keep addresses distinct across tests
        // sharing the server.
        return "user" + COUNTER.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
    }

    /** A user who signed in on an earlier run of the app and accepted the terms. */
    private String signedIn(String password) {
        // Arranges a returning user without any screens: a verified server user who accepted the
        // terms, the account set as current, local acceptance and the current version recorded.
        String email = newEmail();
        platform.addUser(email, password, "Ann", true).termsAccepted = true;
        PhCrowdAuthenticatorService.createAndSetCurrentAccount(app, email, password);
        new TosPreference(app).setUserWhoAcceptedTos(email, System.currentTimeMillis());
        new VersionCodePreference(app).setToCurrent();
        return email;
    }

    // ---- the system's part ----

    private interface AuthenticatorCall {
        void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    /** Calls PhCrowdAuthenticator through its service's binder, as the account system does. */
    private Bundle callAuthenticator(AuthenticatorCall call) {
        // result[0] holds whatever onResult delivered by the time the call returns, and stays null
        // otherwise. onError fails the test.
        Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { throw new AssertionError(code + ": " + message); }
        };
        try {
            // asInterface on this in-process binder returns the authenticator's own stub, so the
            // call runs on the calling thread.
            call.call(IAccountAuthenticator.Stub.asInterface(authenticatorBinder), response);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result[0];
    }

    /** Runs a requested sync through PhSyncService's binder, as the sync manager does. */
    private void runRequestedSync(Account account) {
        // The preferences database outlives a test in this JVM: an earlier test's sync would be
        // under the app's 5 s throttle, the sync would skip, and the login would wait its 30 s.
        new SyncPreference(app).setLastTimeSyncedTimeStamp(false, 0);
        try {
            IBinder binder = Robolectric.buildService(PhSyncService.class).create().get()
                    .onBind(new Intent("android.content.SyncAdapter"));
            // The call is made under the system uid, as the sync manager's would be. The test's
            // own uid is restored in finally, so later binder calls are not seen as coming from
            // the system.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override public void sendHeartbeat() { }
                @Override public void onFinished(SyncResult result) { syncFinished = true; }
            }, AUTHORITY, account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        // startSync returns before the sync ends, since the adapter runs it on its own thread.
        // onFinished sets syncFinished, which is awaited here.
        await(() -> syncFinished);
    }

    /**
     * Runs the jobs of a tag as the system would: those android-job handed to the JobScheduler
     * through their JobService; exact ones it enqueued as work for PlatformAlarmService by handing
     * that service the work (Robolectric's JobScheduler keeps no JobWorkItem, so the work intent is
     * the one PlatformAlarmService.start enqueues: the job's id).
     */
    private void runScheduledJobs(String tag) {
        // Counts every job started. The final assert fails the test when nothing matched the tag.
        int ran = 0;
        for (JobInfo info : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // A job that android-job handed to the JobScheduler has its JobInfo id equal to its
            // JobRequest id, so isJobOf finds the tag through JobManager.
            if (isJobOf(tag, info.getId())) {
                PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
                // Only the job id and the extras are real values. The remaining constructor
                // arguments are nulls, zero and false.
                service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(),
                        null, 0, false, false, false, null, null, null));
                ran++;
            } else if (info.getService().getClassName().equals(PlatformAlarmService.class.getName())) {
                for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
                    PlatformAlarmService service = Robolectric.buildService(PlatformAlarmService.class).create().get();
                    Intent work = new Intent().putExtra("EXTRA_JOB_ID", request.getJobId());
                    // onHandleWork is not accessible from here and may block, so it is called by
                    // reflection on a new thread. Callers then await the job's effect.
                    new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                            ReflectionHelpers.ClassParameter.from(Intent.class, work))).start();
                    ran++;
                }
            }
        }
        assertTrue("no scheduled job for " + tag, ran > 0);
    }

    /**
     * The lookup can return null when no JobRequest has this id, and then the job counts as not of
     * the tag.
     */
    private static boolean isJobOf(String tag, int jobId) {
        JobRequest request = JobManager.instance().getJobRequest(jobId);
        return request != null && tag.equals(request.getTag());
    }

    // ---- waiting ----

    private Intent nextStarted(Class<? extends Activity> activityClass) {
        Intent intent;
        // Consumes queued started Intents until one for the class appears. Intents for other
        // classes are dropped on the way, and null means none was found.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static Fragment shownFragment(AppCompatActivity activity) {
        // Idles first so pending fragment transactions are committed before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.account_login_fragment_container);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Idles the main looper until the condition holds; background work runs on real threads. */
    private static void await(BooleanSupplier condition) {
        // Each round checks the 30 s deadline, advances the main looper by 10 ms, then sleeps 10
        // ms of real time so background threads can progress. A condition that never holds fails
        // with "timed out".
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
