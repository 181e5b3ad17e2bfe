/*
 * Builds TrackrService instances for the dependency graph and fills their five @Inject fields.
 * attach() must run before get() or injectMembers(), because the six field bindings stay null
 * until the Linker resolves them. get() constructs the service and then calls injectMembers(),
 * which copies one value from each binding into the matching field and then runs the superclass
 * binding on the same object.
 */
package com.tallelor.trackr;

import com.tallelor.common.utilities.BaseForegroundService;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves both as a Provider, for callers that need a new service, and as a MembersInjector, for
 * callers that already hold an instance.
 */
public final class TrackrService$$InjectAdapter extends Binding<TrackrService> implements Provider<TrackrService>, MembersInjector<TrackrService> {
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<SeparationAlertsPreference> separationAlertsPrefs;
  private Binding<GCMRegistrationPreference> gcmRegistration;
  private Binding<SoundModeAlertPreference> soundModePreferences;
  private Binding<TosPreference> tosAcceptancePreference;
  private Binding<BaseForegroundService> supertype;

  public TrackrService$$InjectAdapter() {
    // NOT_SINGLETON means each get() call constructs a new TrackrService rather than reusing one.
    super("com.tallelor.trackr.TrackrService", "members/com.tallelor.trackr.TrackrService", NOT_SINGLETON, TrackrService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", TrackrService.class, getClass().getClassLoader());
    separationAlertsPrefs = (Binding<SeparationAlertsPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.SeparationAlertsPreference", TrackrService.class, getClass().getClassLoader());
    gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", TrackrService.class, getClass().getClassLoader());
    soundModePreferences = (Binding<SoundModeAlertPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.SoundModeAlertPreference", TrackrService.class, getClass().getClassLoader());
    tosAcceptancePreference = (Binding<TosPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.TosPreference", TrackrService.class, getClass().getClassLoader());
    // The "members/" key requests a binding that injects the fields declared by
    // BaseForegroundService, so the supertype's own dependencies are filled as well.
    supertype = (Binding<BaseForegroundService>) linker.requestBinding("members/com.tallelor.common.utilities.BaseForegroundService", TrackrService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings are members-injection dependencies and getBindings stays empty, because the
    // no-argument constructor needs nothing from the graph.
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(separationAlertsPrefs);
    injectMembersBindings.add(gcmRegistration);
    injectMembersBindings.add(soundModePreferences);
    injectMembersBindings.add(tosAcceptancePreference);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TrackrService get() {
    TrackrService result = new TrackrService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TrackrService object) {
    object.analyticsHelper = analyticsHelper.get();
    object.separationAlertsPrefs = separationAlertsPrefs.get();
    object.gcmRegistration = gcmRegistration.get();
    object.soundModePreferences = soundModePreferences.get();
    object.tosAcceptancePreference = tosAcceptancePreference.get();
    // The superclass fields are injected last, after this class's own five fields have been set.
    supertype.injectMembers(object);
  }
}
