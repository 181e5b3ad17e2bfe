/*
 * Dagger binding for AccountSettingsActivity that both builds the activity and fills its injected
 * fields. The linker calls attach first, which looks up one binding per field plus a members-only
 * binding for AppCompatActivity. getDependencies reports all six so they can be linked. get
 * constructs the activity and delegates to injectMembers, which copies each dependency into the
 * activity's fields and then runs the superclass's injection.
 */
package com.tallelor.itemtracker.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.tallelor.itemtracker.activity.AccountSettingsActivity.
 */
public final class AccountSettingsActivity$$InjectAdapter extends Binding<AccountSettingsActivity>
    implements Provider<AccountSettingsActivity>, MembersInjector<AccountSettingsActivity> {

  /**
   * These stay null until attach runs, so calling get or injectMembers before attach throws a
   * NullPointerException.
   */
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<AlexaRegistrationPreference> alexaRegistrationPreference;
  private Binding<SoundModeAlertPreference> soundModePreferences;
  private Binding<GCMRegistrationPreference> gcmRegistration;
  private Binding<ShakeToSendFeedbackPreference> shakeToSendFeedbackPreference;
  private Binding<AppCompatActivity> supertype;

  public AccountSettingsActivity$$InjectAdapter() {
    // Registers under the plain class name for providing instances and under the members/ key for
    // field injection only; false means not a singleton, so each get builds a new activity.
    super("com.tallelor.itemtracker.activity.AccountSettingsActivity", "members/com.tallelor.itemtracker.activity.AccountSettingsActivity", false, com.tallelor.itemtracker.activity.AccountSettingsActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", com.tallelor.itemtracker.activity.AccountSettingsActivity.class, getClass().getClassLoader());
    alexaRegistrationPreference = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", com.tallelor.itemtracker.activity.AccountSettingsActivity.class, getClass().getClassLoader());
    soundModePreferences = (Binding<SoundModeAlertPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.SoundModeAlertPreference", com.tallelor.itemtracker.activity.AccountSettingsActivity.class, getClass().getClassLoader());
    gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", com.tallelor.itemtracker.activity.AccountSettingsActivity.class, getClass().getClassLoader());
    shakeToSendFeedbackPreference = (Binding<ShakeToSendFeedbackPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference", com.tallelor.itemtracker.activity.AccountSettingsActivity.class, getClass().getClassLoader());
    // The members/ key asks only for injection of the superclass's fields, not for a way to
    // construct it.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", com.tallelor.itemtracker.activity.AccountSettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectableBindings2) {
    // All six go into the second set and none into the first, because every one is a field or
    // supertype injection rather than a constructor argument.
    injectableBindings2.add(analyticsHelper);
    injectableBindings2.add(alexaRegistrationPreference);
    injectableBindings2.add(soundModePreferences);
    injectableBindings2.add(gcmRegistration);
    injectableBindings2.add(shakeToSendFeedbackPreference);
    injectableBindings2.add(supertype);
  }

  @Override
  public com.tallelor.itemtracker.activity.AccountSettingsActivity get() {
    // The no-argument constructor already creates the activity's broadcast receiver and service
    // client before any field is injected.
    com.tallelor.itemtracker.activity.AccountSettingsActivity result = new com.tallelor.itemtracker.activity.AccountSettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.tallelor.itemtracker.activity.AccountSettingsActivity object) {
    // Direct field writes require these fields to stay non-private and in the same package as this
    // adapter.
    object.analyticsHelper = analyticsHelper.get();
    object.alexaRegistrationPreference = alexaRegistrationPreference.get();
    object.soundModePreferences = soundModePreferences.get();
    object.gcmRegistration = gcmRegistration.get();
    object.shakeToSendFeedbackPreference = shakeToSendFeedbackPreference.get();
    // Runs after the activity's own fields are assigned, so the superclass's fields are filled
    // last.
    supertype.injectMembers(object);
  }

}
