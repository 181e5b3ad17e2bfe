/*
 * Dagger binding that creates ChooseDeviceActivity instances and fills their injected fields.
 * attach asks the Linker for each dependency by its string key, getDependencies reports those
 * bindings to the graph, and get or injectMembers then reads them. attach must have run before get
 * or injectMembers, because the binding fields stay null until then. injectMembers sets the
 * activity's three fields and then hands the same object to the AppCompatActivity members binding,
 * so inherited injections run as well.
 */
package com.tallelor.itemtracker.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.VersionCodePreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} that can construct instances of {@code ChooseDeviceActivity}
 * as well as inject their members.
 */
public final class ChooseDeviceActivity$$InjectAdapter extends Binding<ChooseDeviceActivity> implements Provider<ChooseDeviceActivity>, MembersInjector<ChooseDeviceActivity> {
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<AlexaRegistrationPreference> alexaRegistrationPref;
  private Binding<VersionCodePreference> versionCodePref;
  private Binding<AppCompatActivity> supertype;

  /** Creates a new binding to {@code ChooseDeviceActivity}. */
  public ChooseDeviceActivity$$InjectAdapter() {
    // The first key serves requests for the type and the second serves members-only injection.
    // NOT_SINGLETON means each get() builds a new activity.
    super("com.tallelor.itemtracker.activity.ChooseDeviceActivity", "members/com.tallelor.itemtracker.activity.ChooseDeviceActivity", NOT_SINGLETON, ChooseDeviceActivity.class);
  }

  /** Links the dependencies. */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", ChooseDeviceActivity.class, getClass().getClassLoader());
    alexaRegistrationPref = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", ChooseDeviceActivity.class, getClass().getClassLoader());
    versionCodePref = (Binding<VersionCodePreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.VersionCodePreference", ChooseDeviceActivity.class, getClass().getClassLoader());
    // The superclass is requested by its members key, and the two flags let it resolve even when
    // AppCompatActivity has no injectable members of its own.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", ChooseDeviceActivity.class, getClass().getClassLoader(), false, true);
  }

  /** Sets the transitive dependencies. */
  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> transitiveBindings) {
    // All four bindings are listed as transitive and none as injectable, since the activity is
    // built with its no-argument constructor.
    transitiveBindings.add(analyticsHelper);
    transitiveBindings.add(alexaRegistrationPref);
    transitiveBindings.add(versionCodePref);
    transitiveBindings.add(supertype);
  }

  /** Returns a new instance. */
  @Override
  public ChooseDeviceActivity get() {
    ChooseDeviceActivity result = new ChooseDeviceActivity();
    injectMembers(result);
    return result;
  }

  /** Injects the dependencies. */
  @Override
  public void injectMembers(ChooseDeviceActivity object) {
    // Each field takes whatever instance its binding returns at this moment, so the scope of each
    // dependency is set by that binding.
    object.analyticsHelper = analyticsHelper.get();
    object.alexaRegistrationPref = alexaRegistrationPref.get();
    object.versionCodePref = versionCodePref.get();
    supertype.injectMembers(object);
  }
}
