/*
 * Dagger module that supplies shared objects to every class listed in its injects set, built
 * around one ItemtrackerApplication. The constructor stores the application and creates the
 * Persistor right away. Context and Persistor are then returned as the same objects on every call.
 * AnalyticsHelper is created on first request and reused after that. Each preference provider
 * builds a fresh object over the application on every call. The companion ModuleAdapter registers
 * one binding per provider method, keyed by the returned type's fully qualified name, and forwards
 * each lookup to the matching method here.
 */
package com.tallelor.itemtracker;

import android.content.Context;

import com.tallelor.itemtracker.activity.AccountSettingsActivity;
import com.tallelor.itemtracker.activity.AddItemActivity;
import com.tallelor.itemtracker.activity.AlexaActivity;
import com.tallelor.itemtracker.activity.AlexaSettingsActivity;
import com.tallelor.itemtracker.activity.BatteryOrderActivity;
import com.tallelor.itemtracker.activity.BatteryReplacementIssueActivity;
import com.tallelor.itemtracker.activity.ChangePasswordActivity;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.IconSelectorActivity;
import com.tallelor.itemtracker.activity.ItemSettingsActivity;
import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.itemtracker.activity.OnboardingNameItemActivity;
import com.tallelor.itemtracker.activity.ResetPasswordActivity;
import com.tallelor.itemtracker.activity.TourActivity;
import com.tallelor.itemtracker.activity.family.GroupsChooserDialog;
import com.tallelor.itemtracker.activity.family.ManageGroupActivity;
import com.tallelor.itemtracker.activity.family.ManageGroupDevicesFragment;
import com.tallelor.itemtracker.activity.family.ManageGroupMembersFragment;
import com.tallelor.itemtracker.activity.family.ManageGroupsActivity;
import com.tallelor.itemtracker.activity.family.ShareDevicesFragment;
import com.tallelor.itemtracker.activity.home.DeviceControllerFragment;
import com.tallelor.itemtracker.activity.home.DeviceSelectorFragment;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.activity.home.TrackrTSnackbarManager;
import com.tallelor.itemtracker.activity.home.map.MapFragment;
import com.tallelor.itemtracker.activity.login.AccountLoginActivity;
import com.tallelor.itemtracker.activity.login.LoginOrRegisterTask;
import com.tallelor.itemtracker.crowd.CrowdTrackingService;
import com.tallelor.itemtracker.db.RemoveItemTrackerHelper;
import com.tallelor.itemtracker.dialog.tos.TosCheckDailyJob;
import com.tallelor.itemtracker.dialog.tos.TosDialog;
import com.tallelor.itemtracker.dialog.tos.TosUserAcceptedJob;
import com.tallelor.itemtracker.fragment.AboutTrackrFragment;
import com.tallelor.itemtracker.fragment.ChooseHelpFragment;
import com.tallelor.itemtracker.fragment.CurrentUserFragment;
import com.tallelor.itemtracker.fragment.ItemListFragment;
import com.tallelor.itemtracker.fragment.MainMenuFragment;
import com.tallelor.itemtracker.fragment.RingDeviceFragment;
import com.tallelor.itemtracker.fragment.RingPhoneFragment;
import com.tallelor.itemtracker.helper.AlertHelperMediaPlayer;
import com.tallelor.itemtracker.provider.PhSyncAdapter;
import com.tallelor.itemtracker.service.GCM.GCMListenerService;
import com.tallelor.itemtracker.service.GCM.GCMTokenListenerService;
import com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService;
import com.tallelor.itemtracker.service.LocationService;
import com.tallelor.itemtracker.utility.ItemLoader;
import com.tallelor.trackr.BatteryMonitor;
import com.tallelor.trackr.TrackrAlertManager;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItemAlertManager;
import com.tallelor.trackr.TrackrItemFactory;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.VolumeManager;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference;
import com.tallelor.trackr.data.preferences.CsSupportPreference;
import com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference;
import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference;
import com.tallelor.trackr.data.preferences.ItemOrderPreference;
import com.tallelor.trackr.data.preferences.NotificationCountPreference;
import com.tallelor.trackr.data.preferences.RatingPreference;
import com.tallelor.trackr.data.preferences.RatingRequestPreference;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.trackr.data.preferences.SyncPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference;
import com.tallelor.trackr.data.preferences.VersionCodePreference;
import com.tallelor.trackr.data.preferences.wifi.WifiSafeZoneMonitor;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.Provides;

@dagger.Module(
        injects = {
                AccountLoginActivity.class,
                AccountSettingsActivity.class,
                AlexaActivity.class,
                AlexaSettingsActivity.class,
                AddItemActivity.class,
                AlertHelperMediaPlayer.class,
                BatteryMonitor.class,
                BatteryOrderActivity.class,
                BatteryReplacementIssueActivity.class,
                ChangePasswordActivity.class,
                ChooseDeviceActivity.class,
                ChooseHelpFragment.class,
                AboutTrackrFragment.class,
                CrowdTrackingService.class,
                CurrentUserFragment.class,
                DeviceControllerFragment.class,
                GroupsChooserDialog.class,
                ShareDevicesFragment.class,
                DeviceSelectorFragment.class,
                DeviceSelectorFragment.ItemLoader.class,
                GCMTokenListenerService.class,
                GCMListenerService.class,
                HomeActivity.class,
                IconSelectorActivity.class,
                TourActivity.class,
                ItemListFragment.class,
                ItemListFragment.ItemLoader.class,
                ItemLoader.class,
                ItemSettingsActivity.class,
                ItemtrackerApplication.class,
                LaunchActivity.class,
                LocationService.class,
                LoginOrRegisterTask.class,
                MainMenuFragment.class,
                ManageGroupActivity.class,
                ManageGroupDevicesFragment.class,
                ManageGroupMembersFragment.class,
                ManageGroupsActivity.class,
                MapFragment.class,
                MapFragment.ItemLoader.class,
                PhSyncAdapter.class,
                RemoveItemTrackerHelper.class,
                ResetPasswordActivity.class,
                RingDeviceFragment.class,
                RingPhoneFragment.class,
                TrackrItem.class,
                TrackrItemAlertManager.class,
                TrackrItemFactory.class,
                OnboardingNameItemActivity.class,
                TrackrAlertManager.class,
                TrackrService.class,
                TrackrServiceClient.class,
                TrackrTSnackbarManager.class,
                TosDialog.class,
                TosCheckDailyJob.class,
                TosUserAcceptedJob.class,
                VerifyAlexaIntentService.class,
                VolumeManager.class,
                WifiSafeZoneMonitor.class,
                com.tallelor.itemtracker.activity.IntroductionActivity.class,
                com.tallelor.itemtracker.activity.NestSettingsActivity.class,
                com.tallelor.itemtracker.activity.ReferralActivity.class,
                com.tallelor.itemtracker.activity.family.ManageGroupDevicesActivity.class,
                com.tallelor.itemtracker.activity.family.ManageGroupMembersActivity.class,
                com.tallelor.itemtracker.dialog.ItemHistoryDialog.class,
                com.tallelor.itemtracker.nest.NestSettingsListener.class,
                com.tallelor.itemtracker.service.GCM.GCMRegistrationIntentService.class,
                com.tallelor.itemtracker.utility.CheckUserAndItemsTask.class
        },
        staticInjections = com.tallelor.itemtracker.account.NestAuthenticatorService.class
)
class TrackRModule {

    // The application object, which also serves as the Context that every preference provider is
    // built from. It is set once in the constructor and never reassigned.
    private ItemtrackerApplication app;
    // Created in the constructor and returned unchanged by getPersistor. Every class that injects
    // a Persistor therefore shares this single instance, even though the provider method carries
    // no singleton scope.
    private Persistor persistor;
    // Stays null until provideAnalyticsHelper is first called. After that it holds the instance
    // that is returned on every later call.
    private AnalyticsHelper analyticsHelper;

    // The constructor is package-private, so only code in com.tallelor.itemtracker can build the
    // module. The app argument is stored and used without a null check, and every provider reads
    // it.
    TrackRModule(ItemtrackerApplication app) {
        this.app = app;
        // The Persistor is built eagerly with the application as its argument. Any work its
        // constructor does therefore happens when the module is created, before any injection
        // takes place.
        this.persistor = new Persistor(app);
    }

    /**
     * Provides a Context
     */
    @Provides public Context getContext() {
        // The application itself is handed out as the Context. Injected classes receive the
        // application-wide context rather than the context of whichever activity or service
        // requested it.
        return app;
    }

    /**
     * Provides a single Persistor
     */
    @Provides public Persistor getPersistor() { return persistor; }

    /**
     * Provides a single AnalyticsHelper
     */
    @Provides AnalyticsHelper provideAnalyticsHelper() {
        // Lazy creation means the first caller pays the construction cost, and every later caller
        // gets the cached object. For example, the first injection creates the helper, and a
        // second injection into another class receives that same instance.
        if (analyticsHelper == null) {
            analyticsHelper = new AnalyticsHelper();
        }

        // The cached field is returned rather than a new object, which is what keeps analytics
        // state shared across all injection points.
        return analyticsHelper;
    }

    /**
     * provide a Persistor for SeparationAlert settings
     */
    @Provides SeparationAlertsPreference providePrefSeparationAlerts() {
        // Nothing here is cached, so each injection point gets its own preference object over the
        // same application context. For example, two fragments that both inject
        // SeparationAlertsPreference receive two distinct instances.
        return new SeparationAlertsPreference(app);
    }

    /**
     * provide a Persistor for Rating Request
     */
    @Provides RatingRequestPreference providePrefRatingRequest() {
        // A new RatingRequestPreference is built on every call, in the same way as the other
        // preference providers. Any state that must be shared between callers has to live in
        // whatever the preference object reads through the context, not in the object itself.
        return new RatingRequestPreference(app);
    }

    /**
     * provide a Persistor for Rating
     */
    @Provides RatingPreference providePrefRating() {
        return new RatingPreference(app);
    }

    /**
     * provide a Persistor for App Use Count with connected Devices
     */
    @Provides AppUseCountWithDevicesPreference providePrefAppUseCount() {
        return new AppUseCountWithDevicesPreference(app);
    }

    /**
     * provide a Persistor for Initial Location Permission Request
     */
    @Provides InitialLocationPermissionRequestPreference providePrefInitialPermissionRequest() {
        return new InitialLocationPermissionRequestPreference(app);
    }

    /**
     * provide a Persistor for First user's first device
     */
    @Provides FirstDevicePreference providePrefFirstDevice() {
        // FirstDevicePreference is constructed from the application context alone. Callers that
        // need it to describe the current user must rely on that class's own logic, because the
        // provider passes in nothing about the user.
        return new FirstDevicePreference(app);
    }

    /**
     * provide a Persistor for Silent Mode Alert
     */
    @Provides SoundModeAlertPreference provideSilentModeAlert() {
        // The method name mentions silent mode, but the binding key is SoundModeAlertPreference.
        // Classes ask for that type, and the adapter maps it to provideSilentModeAlert.
        return new SoundModeAlertPreference(app);
    }

    /**
     * provide a Persistor for GCM Registration
     */
    @Provides GCMRegistrationPreference providePrefGCMRegistration() {
        // The module does no registration work itself. It only builds a GCMRegistrationPreference
        // backed by the application for the GCM services listed in injects.
        return new GCMRegistrationPreference(app);
    }

    /**
     * provide a Persistor for Alexa Registration
     */
    @Provides AlexaRegistrationPreference providePrefAlexaRegistration() {
        return new AlexaRegistrationPreference(app);
    }

    /**
     * provide Persistor for version code
     */
    @Provides VersionCodePreference provideVersionCode() {
        // A fresh VersionCodePreference is returned on every call. Code that compares stored and
        // current version codes reads through whichever instance it was given.
        return new VersionCodePreference(app);
    }

    /**
     * provide a Persistor for the item ordering
     */
    @Provides ItemOrderPreference provideItemOrder() {
        // Each caller gets its own ItemOrderPreference. Ordering is consistent between callers
        // only through the storage the object reads via the application context.
        return new ItemOrderPreference(app);
    }

    /**
     * provide a Persistor for the first device found state
     */
    @Provides FirstDeviceFoundPreference providePrefFirstDeviceFound() {
        return new FirstDeviceFoundPreference(app);
    }

    /**
     * provide a Persistor for the update device location state
     */
    @Provides UpdateDeviceLocationPreference providePrefUpdateDeviceLocation() {
        return new UpdateDeviceLocationPreference(app);
    }

    /**
     * provide a Persistor for the sync state
     */
    @Provides SyncPreference providePrefSync() {
        return new SyncPreference(app);
    }

    /**
     * provide a persistor for the notification count preference
     */
    @Provides NotificationCountPreference providePrefNotificationCount() {
        // Like the other preference providers, this takes no parameters and depends only on app.
        // Adding a new preference binding therefore needs a method in the same form here plus a
        // matching adapter class and getBindings entry.
        return new NotificationCountPreference(app);
    }

    /**
     * provide a persistor for AGREED terms of service version
     */
    @Provides TosPreference providePrefTosAcceptance() { return new TosPreference(app); }

    /**
     * provide a persistor for the CS support preference
     */
    @Provides CsSupportPreference providePrefCsSupport() { return new CsSupportPreference(app); }

    /**
     * provide a persistor for the Shake To Send Feedback preference
     */
    @Provides ShakeToSendFeedbackPreference providePrefShakeForFeedback() { return new ShakeToSendFeedbackPreference(app); }

}
