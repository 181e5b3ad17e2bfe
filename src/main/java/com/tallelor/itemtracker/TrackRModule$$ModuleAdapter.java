package com.tallelor.itemtracker;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A manager of modules and provides adapters allowing for proper linking and
 * instantiation of methods that {@code Provides} annotated methods as well of modules
 * {@code injects} requests.  This class is not public API.
 */
@SuppressWarnings("unused")
public final class TrackRModule$$ModuleAdapter extends ModuleAdapter<TrackRModule> {
  /**
   * Injection keys for the classes in TrackRModule's injects list, in the same order. Each key is
   * "members/" plus the binary class name, so nested classes use '$', for example
   * DeviceSelectorFragment$ItemLoader. A key spelled with '.' there would not match the class
   * Dagger looks up.
   */
  private static final String[] INJECTS = {
      "members/com.tallelor.itemtracker.activity.login.AccountLoginActivity",
      "members/com.tallelor.itemtracker.activity.AccountSettingsActivity",
      "members/com.tallelor.itemtracker.activity.AlexaActivity",
      "members/com.tallelor.itemtracker.activity.AlexaSettingsActivity",
      "members/com.tallelor.itemtracker.activity.AddItemActivity",
      "members/com.tallelor.itemtracker.helper.AlertHelperMediaPlayer",
      "members/com.tallelor.trackr.BatteryMonitor",
      "members/com.tallelor.itemtracker.activity.BatteryOrderActivity",
      "members/com.tallelor.itemtracker.activity.BatteryReplacementIssueActivity",
      "members/com.tallelor.itemtracker.activity.ChangePasswordActivity",
      "members/com.tallelor.itemtracker.activity.ChooseDeviceActivity",
      "members/com.tallelor.itemtracker.fragment.ChooseHelpFragment",
      "members/com.tallelor.itemtracker.fragment.AboutTrackrFragment",
      "members/com.tallelor.itemtracker.crowd.CrowdTrackingService",
      "members/com.tallelor.itemtracker.fragment.CurrentUserFragment",
      "members/com.tallelor.itemtracker.activity.home.DeviceControllerFragment",
      "members/com.tallelor.itemtracker.activity.family.GroupsChooserDialog",
      "members/com.tallelor.itemtracker.activity.family.ShareDevicesFragment",
      "members/com.tallelor.itemtracker.activity.home.DeviceSelectorFragment",
      "members/com.tallelor.itemtracker.activity.home.DeviceSelectorFragment$ItemLoader",
      "members/com.tallelor.itemtracker.service.GCM.GCMTokenListenerService",
      "members/com.tallelor.itemtracker.service.GCM.GCMListenerService",
      "members/com.tallelor.itemtracker.activity.home.HomeActivity",
      "members/com.tallelor.itemtracker.activity.IconSelectorActivity",
      "members/com.tallelor.itemtracker.activity.TourActivity",
      "members/com.tallelor.itemtracker.fragment.ItemListFragment",
      "members/com.tallelor.itemtracker.fragment.ItemListFragment$ItemLoader",
      "members/com.tallelor.itemtracker.utility.ItemLoader",
      "members/com.tallelor.itemtracker.activity.ItemSettingsActivity",
      "members/com.tallelor.itemtracker.ItemtrackerApplication",
      "members/com.tallelor.itemtracker.activity.LaunchActivity",
      "members/com.tallelor.itemtracker.service.LocationService",
      "members/com.tallelor.itemtracker.activity.login.LoginOrRegisterTask",
      "members/com.tallelor.itemtracker.fragment.MainMenuFragment",
      "members/com.tallelor.itemtracker.activity.family.ManageGroupActivity",
      "members/com.tallelor.itemtracker.activity.family.ManageGroupDevicesFragment",
      "members/com.tallelor.itemtracker.activity.family.ManageGroupMembersFragment",
      "members/com.tallelor.itemtracker.activity.family.ManageGroupsActivity",
      "members/com.tallelor.itemtracker.activity.home.map.MapFragment",
      "members/com.tallelor.itemtracker.activity.home.map.MapFragment$ItemLoader",
      "members/com.tallelor.itemtracker.provider.PhSyncAdapter",
      "members/com.tallelor.itemtracker.db.RemoveItemTrackerHelper",
      "members/com.tallelor.itemtracker.activity.ResetPasswordActivity",
      "members/com.tallelor.itemtracker.fragment.RingDeviceFragment",
      "members/com.tallelor.itemtracker.fragment.RingPhoneFragment",
      "members/com.tallelor.trackr.TrackrItem",
      "members/com.tallelor.trackr.TrackrItemAlertManager",
      "members/com.tallelor.trackr.TrackrItemFactory",
      "members/com.tallelor.itemtracker.activity.OnboardingNameItemActivity",
      "members/com.tallelor.trackr.TrackrAlertManager",
      "members/com.tallelor.trackr.TrackrService",
      "members/com.tallelor.trackr.TrackrServiceClient",
      "members/com.tallelor.itemtracker.activity.home.TrackrTSnackbarManager",
      "members/com.tallelor.itemtracker.dialog.tos.TosDialog",
      "members/com.tallelor.itemtracker.dialog.tos.TosCheckDailyJob",
      "members/com.tallelor.itemtracker.dialog.tos.TosUserAcceptedJob",
      "members/com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService",
      "members/com.tallelor.trackr.VolumeManager",
      "members/com.tallelor.trackr.data.preferences.wifi.WifiSafeZoneMonitor",
      "members/com.tallelor.itemtracker.activity.IntroductionActivity",
      "members/com.tallelor.itemtracker.activity.NestSettingsActivity",
      "members/com.tallelor.itemtracker.activity.ReferralActivity",
      "members/com.tallelor.itemtracker.activity.family.ManageGroupDevicesActivity",
      "members/com.tallelor.itemtracker.activity.family.ManageGroupMembersActivity",
      "members/com.tallelor.itemtracker.dialog.ItemHistoryDialog",
      "members/com.tallelor.itemtracker.nest.NestSettingsListener",
      "members/com.tallelor.itemtracker.service.GCM.GCMRegistrationIntentService",
      "members/com.tallelor.itemtracker.utility.CheckUserAndItemsTask",
  };

  /**
   * NestAuthenticatorService's static context, which its account helpers read.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
      com.tallelor.itemtracker.account.NestAuthenticatorService.class,
  };

  /**
   * Empty, so this module pulls in no other module. Every dependency of the listed classes must be
   * bound in getBindings.
   */
  private static final Class<?>[] INCLUDES = {
  };

  /**
   * After INJECTS the arguments are staticInjections, overrides=false, includes, complete=true and
   * library=false. overrides=false means these bindings cannot replace same-key bindings from
   * another module. complete=true means every dependency of the listed classes must be met here.
   * library=false lets graph validation report provided types that nothing uses.
   */
  public TrackRModule$$ModuleAdapter() {
    super(com.tallelor.itemtracker.TrackRModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup map,
      com.tallelor.itemtracker.TrackRModule module) {
    // Every adapter wraps the same module instance. State kept in module fields, the Persistor and
    // the lazily made AnalyticsHelper, is therefore shared by all injections through this graph.
    map.contributeProvidesBinding("android.content.Context",
        new GetContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.Persistor",
        new GetPersistorProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.utility.analytics.AnalyticsHelper",
        new ProvideAnalyticsHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.SeparationAlertsPreference",
        new ProvidePrefSeparationAlertsProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.RatingRequestPreference",
        new ProvidePrefRatingRequestProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.RatingPreference",
        new ProvidePrefRatingProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference",
        new ProvidePrefAppUseCountProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference",
        new ProvidePrefInitialPermissionRequestProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.FirstDevicePreference",
        new ProvidePrefFirstDeviceProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.SoundModeAlertPreference",
        new ProvideSilentModeAlertProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference",
        new ProvidePrefGCMRegistrationProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference",
        new ProvidePrefAlexaRegistrationProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.VersionCodePreference",
        new ProvideVersionCodeProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.ItemOrderPreference",
        new ProvideItemOrderProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference",
        new ProvidePrefFirstDeviceFoundProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference",
        new ProvidePrefUpdateDeviceLocationProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.SyncPreference",
        new ProvidePrefSyncProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.NotificationCountPreference",
        new ProvidePrefNotificationCountProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.TosPreference",
        new ProvidePrefTosAcceptanceProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.CsSupportPreference",
        new ProvidePrefCsSupportProvidesAdapter(module));
    map.contributeProvidesBinding("com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference",
        new ProvidePrefShakeForFeedbackProvidesAdapter(module));
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefShakeForFeedbackProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference>
      implements Provider<com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference> {
    private final TrackRModule module;

    public ProvidePrefShakeForFeedbackProvidesAdapter(TrackRModule module) {
      // singleton=false, so Dagger calls get() for every injection point, and
      // providePrefShakeForFeedback builds a new preference each time. The last two strings name
      // the module method in Dagger's messages about this binding.
      super("com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefShakeForFeedback");
      this.module = module;
      // Not a library binding, so validation can report it when no listed class depends on
      // ShakeToSendFeedbackPreference.
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference get() {
      return module.providePrefShakeForFeedback();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.CsSupportPreference}.  This
   * method instantiate (if needed) and inject required dependencies into
   * the returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefCsSupportProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.CsSupportPreference>
      implements Provider<com.tallelor.trackr.data.preferences.CsSupportPreference> {
    private final TrackRModule module;

    public ProvidePrefCsSupportProvidesAdapter(TrackRModule module) {
      // Per-injection binding: each get() yields a new CsSupportPreference from the module.
      super("com.tallelor.trackr.data.preferences.CsSupportPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefCsSupport");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Delegates straight to the module on every request. Nothing is cached in this adapter.
     */
    @Override public com.tallelor.trackr.data.preferences.CsSupportPreference get() {
      return module.providePrefCsSupport();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.TosPreference}.  This method
   * instantiate (if needed) and inject required dependencies into the
   * returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefTosAcceptanceProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.TosPreference>
      implements Provider<com.tallelor.trackr.data.preferences.TosPreference> {
    private final TrackRModule module;

    public ProvidePrefTosAcceptanceProvidesAdapter(TrackRModule module) {
      // singleton=false, so each class injecting TosPreference receives its own instance from
      // providePrefTosAcceptance.
      super("com.tallelor.trackr.data.preferences.TosPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefTosAcceptance");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Called once per injection point, never memoized here.
     */
    @Override public com.tallelor.trackr.data.preferences.TosPreference get() {
      return module.providePrefTosAcceptance();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.NotificationCountPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefNotificationCountProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.NotificationCountPreference>
      implements Provider<com.tallelor.trackr.data.preferences.NotificationCountPreference> {
    private final TrackRModule module;

    public ProvidePrefNotificationCountProvidesAdapter(TrackRModule module) {
      // Each injection of NotificationCountPreference calls providePrefNotificationCount again and
      // gets a separate object.
      super("com.tallelor.trackr.data.preferences.NotificationCountPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefNotificationCount");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.NotificationCountPreference get() {
      return module.providePrefNotificationCount();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.SyncPreference}.  This method
   * instantiate (if needed) and inject required dependencies into the
   * returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefSyncProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.SyncPreference>
      implements Provider<com.tallelor.trackr.data.preferences.SyncPreference> {
    private final TrackRModule module;

    public ProvidePrefSyncProvidesAdapter(TrackRModule module) {
      // singleton=false: a new SyncPreference per injection. The method name string only labels
      // the binding in Dagger's messages.
      super("com.tallelor.trackr.data.preferences.SyncPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefSync");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.SyncPreference get() {
      return module.providePrefSync();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefUpdateDeviceLocationProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference>
      implements Provider<com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference> {
    private final TrackRModule module;

    public ProvidePrefUpdateDeviceLocationProvidesAdapter(TrackRModule module) {
      // Each request builds a new UpdateDeviceLocationPreference through the module.
      super("com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefUpdateDeviceLocation");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference get() {
      return module.providePrefUpdateDeviceLocation();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefFirstDeviceFoundProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference>
      implements Provider<com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference> {
    private final TrackRModule module;

    public ProvidePrefFirstDeviceFoundProvidesAdapter(TrackRModule module) {
      // Not cached by Dagger or by the module. Every injection gets a new
      // FirstDeviceFoundPreference.
      super("com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefFirstDeviceFound");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference get() {
      return module.providePrefFirstDeviceFound();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.ItemOrderPreference}.  This
   * method instantiate (if needed) and inject required dependencies into
   * the returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvideItemOrderProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.ItemOrderPreference>
      implements Provider<com.tallelor.trackr.data.preferences.ItemOrderPreference> {
    private final TrackRModule module;

    public ProvideItemOrderProvidesAdapter(TrackRModule module) {
      // Per-injection binding for ItemOrderPreference. Two injected copies are distinct objects.
      super("com.tallelor.trackr.data.preferences.ItemOrderPreference", false, "com.tallelor.itemtracker.TrackRModule", "provideItemOrder");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.ItemOrderPreference get() {
      return module.provideItemOrder();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.VersionCodePreference}.  This
   * method instantiate (if needed) and inject required dependencies into
   * the returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvideVersionCodeProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.VersionCodePreference>
      implements Provider<com.tallelor.trackr.data.preferences.VersionCodePreference> {
    private final TrackRModule module;

    public ProvideVersionCodeProvidesAdapter(TrackRModule module) {
      // singleton=false: provideVersionCode runs for every injection point.
      super("com.tallelor.trackr.data.preferences.VersionCodePreference", false, "com.tallelor.itemtracker.TrackRModule", "provideVersionCode");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.VersionCodePreference get() {
      return module.provideVersionCode();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.AlexaRegistrationPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefAlexaRegistrationProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.AlexaRegistrationPreference>
      implements Provider<com.tallelor.trackr.data.preferences.AlexaRegistrationPreference> {
    private final TrackRModule module;

    public ProvidePrefAlexaRegistrationProvidesAdapter(TrackRModule module) {
      // Each injection gets its own AlexaRegistrationPreference instance.
      super("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefAlexaRegistration");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.AlexaRegistrationPreference get() {
      return module.providePrefAlexaRegistration();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.GCMRegistrationPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefGCMRegistrationProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.GCMRegistrationPreference>
      implements Provider<com.tallelor.trackr.data.preferences.GCMRegistrationPreference> {
    private final TrackRModule module;

    public ProvidePrefGCMRegistrationProvidesAdapter(TrackRModule module) {
      // A new GCMRegistrationPreference per injection, built from the module's application
      // context.
      super("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefGCMRegistration");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.GCMRegistrationPreference get() {
      return module.providePrefGCMRegistration();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.SoundModeAlertPreference}.  This
   * method instantiate (if needed) and inject required dependencies into
   * the returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvideSilentModeAlertProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.SoundModeAlertPreference>
      implements Provider<com.tallelor.trackr.data.preferences.SoundModeAlertPreference> {
    private final TrackRModule module;

    public ProvideSilentModeAlertProvidesAdapter(TrackRModule module) {
      // The key is SoundModeAlertPreference, while the module method is provideSilentModeAlert.
      // The method name here must match the module for Dagger's messages to point at the right
      // place.
      super("com.tallelor.trackr.data.preferences.SoundModeAlertPreference", false, "com.tallelor.itemtracker.TrackRModule", "provideSilentModeAlert");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.SoundModeAlertPreference get() {
      return module.provideSilentModeAlert();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.FirstDevicePreference}.  This
   * method instantiate (if needed) and inject required dependencies into
   * the returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefFirstDeviceProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.FirstDevicePreference>
      implements Provider<com.tallelor.trackr.data.preferences.FirstDevicePreference> {
    private final TrackRModule module;

    public ProvidePrefFirstDeviceProvidesAdapter(TrackRModule module) {
      // Each injection of FirstDevicePreference calls the module anew.
      super("com.tallelor.trackr.data.preferences.FirstDevicePreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefFirstDevice");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.FirstDevicePreference get() {
      return module.providePrefFirstDevice();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefInitialPermissionRequestProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference>
      implements Provider<com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference> {
    private final TrackRModule module;

    public ProvidePrefInitialPermissionRequestProvidesAdapter(TrackRModule module) {
      // Key is InitialLocationPermissionRequestPreference; the module method is
      // providePrefInitialPermissionRequest. A new object is built per injection.
      super("com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefInitialPermissionRequest");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference get() {
      return module.providePrefInitialPermissionRequest();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefAppUseCountProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference>
      implements Provider<com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference> {
    private final TrackRModule module;

    public ProvidePrefAppUseCountProvidesAdapter(TrackRModule module) {
      // Key is AppUseCountWithDevicesPreference; the module method is providePrefAppUseCount. It
      // is not cached, so each injection gets a fresh object.
      super("com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefAppUseCount");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference get() {
      return module.providePrefAppUseCount();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.RatingPreference}.  This method
   * instantiate (if needed) and inject required dependencies into the
   * returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefRatingProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.RatingPreference>
      implements Provider<com.tallelor.trackr.data.preferences.RatingPreference> {
    private final TrackRModule module;

    public ProvidePrefRatingProvidesAdapter(TrackRModule module) {
      // singleton=false: every injection point receives a separate RatingPreference.
      super("com.tallelor.trackr.data.preferences.RatingPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefRating");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.RatingPreference get() {
      return module.providePrefRating();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.RatingRequestPreference}.  This
   * method instantiate (if needed) and inject required dependencies into
   * the returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefRatingRequestProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.RatingRequestPreference>
      implements Provider<com.tallelor.trackr.data.preferences.RatingRequestPreference> {
    private final TrackRModule module;

    public ProvidePrefRatingRequestProvidesAdapter(TrackRModule module) {
      // Each request calls providePrefRatingRequest and receives a new RatingRequestPreference.
      super("com.tallelor.trackr.data.preferences.RatingRequestPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefRatingRequest");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.RatingRequestPreference get() {
      return module.providePrefRatingRequest();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.preferences.SeparationAlertsPreference}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvidePrefSeparationAlertsProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.preferences.SeparationAlertsPreference>
      implements Provider<com.tallelor.trackr.data.preferences.SeparationAlertsPreference> {
    private final TrackRModule module;

    public ProvidePrefSeparationAlertsProvidesAdapter(TrackRModule module) {
      // A new SeparationAlertsPreference is built for every injection point.
      super("com.tallelor.trackr.data.preferences.SeparationAlertsPreference", false, "com.tallelor.itemtracker.TrackRModule", "providePrefSeparationAlerts");
      this.module = module;
      setLibrary(false);
    }

    @Override public com.tallelor.trackr.data.preferences.SeparationAlertsPreference get() {
      return module.providePrefSeparationAlerts();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.utility.analytics.AnalyticsHelper}.  This method
   * instantiate (if needed) and inject required dependencies into the
   * returned type.  This class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class ProvideAnalyticsHelperProvidesAdapter extends ProvidesBinding<com.tallelor.utility.analytics.AnalyticsHelper>
      implements Provider<com.tallelor.utility.analytics.AnalyticsHelper> {
    private final TrackRModule module;

    public ProvideAnalyticsHelperProvidesAdapter(TrackRModule module) {
      // Not a Dagger singleton, yet the module's null check returns one cached AnalyticsHelper
      // after the first call.
      super("com.tallelor.utility.analytics.AnalyticsHelper", false, "com.tallelor.itemtracker.TrackRModule", "provideAnalyticsHelper");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Returns the module's cached AnalyticsHelper, creating it on the first call only.
     */
    @Override public com.tallelor.utility.analytics.AnalyticsHelper get() {
      return module.provideAnalyticsHelper();
    }
  }

  /**
   * Provides Dagger a module method for {@code
   * com.tallelor.trackr.data.Persistor}.  This method instantiate (if
   * needed) and inject required dependencies into the returned type.  This
   * class is an implementation detail see {@code
   * com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class GetPersistorProvidesAdapter extends ProvidesBinding<com.tallelor.trackr.data.Persistor>
      implements Provider<com.tallelor.trackr.data.Persistor> {
    private final TrackRModule module;

    public GetPersistorProvidesAdapter(TrackRModule module) {
      // singleton=false does not mean a new Persistor per injection. getPersistor returns the
      // single field set in the TrackRModule constructor, so every caller shares it.
      super("com.tallelor.trackr.data.Persistor", false, "com.tallelor.itemtracker.TrackRModule", "getPersistor");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Returns the one Persistor held by the module, so all injected Persistor fields share it.
     */
    @Override public com.tallelor.trackr.data.Persistor get() {
      return module.getPersistor();
    }
  }

  /**
   * Provides Dagger a module method for {@code android.content.Context}.
   * This method instantiate (if needed) and inject required dependencies
   * into the returned type.  This class is an implementation detail see
   * {@code com.tallelor.itemtracker.TrackRModule}.
   */
  public static final class GetContextProvidesAdapter extends ProvidesBinding<android.content.Context>
      implements Provider<android.content.Context> {
    private final TrackRModule module;

    public GetContextProvidesAdapter(TrackRModule module) {
      // get() always returns the same application object held by the module.
      super("android.content.Context", false, "com.tallelor.itemtracker.TrackRModule", "getContext");
      this.module = module;
      setLibrary(false);
    }

    @Override public android.content.Context get() {
      return module.getContext();
    }
  }
}
