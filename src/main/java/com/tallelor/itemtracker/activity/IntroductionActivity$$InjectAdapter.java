/*
 * Dagger binding that builds IntroductionActivity instances and fills their two injected fields.
 * The linker calls attach first to look up the AnalyticsHelper and Preferences.GCMRegistration
 * bindings by key. getDependencies reports both as members-injection dependencies. get or
 * injectMembers then copies one value from each binding into the activity's package-private
 * fields.
 */
package com.tallelor.itemtracker.activity;

import com.tallelor.itemtracker.preferences.Preferences;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class IntroductionActivity$$InjectAdapter extends Binding<IntroductionActivity> implements Provider<IntroductionActivity>, MembersInjector<IntroductionActivity> {
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<Preferences.GCMRegistration> gcmRegistration;

  public IntroductionActivity$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; false marks the
    // binding as not a singleton.
    super("com.tallelor.itemtracker.activity.IntroductionActivity", "members/com.tallelor.itemtracker.activity.IntroductionActivity", false, IntroductionActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before get or injectMembers, because both read these fields.
    analyticsHelper = (Binding<AnalyticsHelper>)linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", IntroductionActivity.class, getClass().getClassLoader());
    gcmRegistration = (Binding<Preferences.GCMRegistration>)linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences$GCMRegistration", IntroductionActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(gcmRegistration);
  }

  @Override
  public IntroductionActivity get() {
    IntroductionActivity result = new IntroductionActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} fields of {@code object}.
   */
  @Override
  public void injectMembers(IntroductionActivity object) {
    object.analyticsHelper = analyticsHelper.get();
    object.gcmRegistration = gcmRegistration.get();
  }
}
