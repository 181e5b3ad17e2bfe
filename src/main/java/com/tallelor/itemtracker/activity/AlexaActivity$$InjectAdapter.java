/*
 * Supplies AlexaActivity to a Dagger 1 object graph. attach looks up bindings for the four
 * injected preference and helper types, plus the members injector of AppCompatActivity.
 * getDependencies reports all of them as members-injection dependencies. injectMembers copies each
 * resolved value into the activity's @Inject fields and then hands the object to the superclass
 * injector. attach must run before get or injectMembers, because every binding field stays null
 * until attach assigns it.
 */
package com.tallelor.itemtracker.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with an unqualified key for com.tallelor.itemtracker.activity.AlexaActivity.
 */
public final class AlexaActivity$$InjectAdapter extends Binding<AlexaActivity> implements Provider<AlexaActivity>, MembersInjector<AlexaActivity> {
  private Binding<AlexaRegistrationPreference> alexaRegistrationPref;
  private Binding<UpdateDeviceLocationPreference> updateDeviceLocationPref;
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<GCMRegistrationPreference> gcmRegistration;
  /**
   * Members-only binding for the superclass, so any injection AppCompatActivity needs runs after
   * this class's own fields are set.
   */
  private Binding<AppCompatActivity> supertype;

  public AlexaActivity$$InjectAdapter() {
    // The false flag leaves this binding unscoped, so each get() builds a fresh AlexaActivity
    // rather than reusing one.
    super("com.tallelor.itemtracker.activity.AlexaActivity", "members/com.tallelor.itemtracker.activity.AlexaActivity", false, AlexaActivity.class);
  }

  @Override public void attach(Linker linker) {
    alexaRegistrationPref = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", AlexaActivity.class, getClass().getClassLoader());
    updateDeviceLocationPref = (Binding<UpdateDeviceLocationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference", AlexaActivity.class, getClass().getClassLoader());
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", AlexaActivity.class, getClass().getClassLoader());
    gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", AlexaActivity.class, getClass().getClassLoader());
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", AlexaActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Nothing goes into getBindings because the activity is built with its no-argument constructor;
   * every dependency is a field, so all five go into the members set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(alexaRegistrationPref);
    injectMembersBindings.add(updateDeviceLocationPref);
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(gcmRegistration);
    injectMembersBindings.add(supertype);
  }

  /**
   * Constructs with the no-argument constructor and then runs injectMembers, so the returned
   * activity already has all four fields filled.
   */
  @Override public AlexaActivity get() {
    AlexaActivity result = new AlexaActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AlexaActivity object) {
    object.alexaRegistrationPref = alexaRegistrationPref.get();
    object.updateDeviceLocationPref = updateDeviceLocationPref.get();
    object.analyticsHelper = analyticsHelper.get();
    object.gcmRegistration = gcmRegistration.get();
    // The superclass step runs last, after this class's four fields have been assigned.
    supertype.injectMembers(object);
  }

}
