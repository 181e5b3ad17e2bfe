/*
 * Lets a Dagger 1 graph fill AlexaSettingsActivity. attach resolves the registration preference,
 * the analytics helper and the members injector of AppCompatActivity. injectMembers assigns the
 * first two to the activity's @Inject fields and then runs the superclass injector. Every binding
 * field is null until attach runs, so attach must come first.
 */
package com.tallelor.itemtracker.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with an unqualified key for com.tallelor.itemtracker.activity.AlexaSettingsActivity.
 */
public final class AlexaSettingsActivity$$InjectAdapter extends Binding<AlexaSettingsActivity> implements Provider<AlexaSettingsActivity>, MembersInjector<AlexaSettingsActivity> {
  private Binding<AlexaRegistrationPreference> alexaRegistrationPref;
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<AppCompatActivity> supertype;

  public AlexaSettingsActivity$$InjectAdapter() {
    // Passing false keeps the binding unscoped, so each get() returns a new instance.
    super("com.tallelor.itemtracker.activity.AlexaSettingsActivity", "members/com.tallelor.itemtracker.activity.AlexaSettingsActivity", false, AlexaSettingsActivity.class);
  }

  @Override public void attach(Linker linker) {
    alexaRegistrationPref = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", AlexaSettingsActivity.class, getClass().getClassLoader());
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", AlexaSettingsActivity.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection of the superclass, not for a way to
    // construct it.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", AlexaSettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * getBindings stays empty because there are no constructor arguments; all three dependencies are
   * field-level.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(alexaRegistrationPref);
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(supertype);
  }

  @Override public AlexaSettingsActivity get() {
    AlexaSettingsActivity result = new AlexaSettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AlexaSettingsActivity object) {
    object.alexaRegistrationPref = alexaRegistrationPref.get();
    object.analyticsHelper = analyticsHelper.get();
    // Runs after this class's own fields have been set.
    supertype.injectMembers(object);
  }

}
