/*
 * Builds and fills a HomeActivity for Dagger's runtime graph. attach asks the Linker for the
 * bindings of three preference types, and getDependencies reports them as members-injection
 * dependencies. injectMembers copies each binding's value into the activity's package-visible
 * fields. get builds a new activity with the no-arg constructor and runs the same member
 * injection. attach must have run before get or injectMembers, or the binding fields are still
 * null.
 */
package com.tallelor.itemtracker.activity;

import com.tallelor.itemtracker.preferences.Preferences;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for com.tallelor.itemtracker.activity.HomeActivity
 */
public final class HomeActivity$$InjectAdapter extends Binding<HomeActivity> implements Provider<HomeActivity>, MembersInjector<HomeActivity> {
  private Binding<Preferences.AppUseCountWithDevices> appUseCountWithDevicesPref;
  private Binding<Preferences.RatingPreferences> ratingPrefs;
  private Binding<Preferences.RatingRequest> ratingRequestPrefs;

  public HomeActivity$$InjectAdapter() {
    // Registers under both the provide key and the members key, with singleton false, so each get
    // call makes a fresh activity. HomeActivity.class is passed as the type that requires these
    // bindings.
    super("com.tallelor.itemtracker.activity.HomeActivity", "members/com.tallelor.itemtracker.activity.HomeActivity", false, HomeActivity.class);
  }

  /**
   * Used internally to link bindings/provides together
   */
  @Override
  public void attach(Linker linker) {
    // Keys are binary class names with '$' for nested types, resolved through this adapter's class
    // loader. The unchecked casts rely on the Linker returning bindings of exactly those types.
    ratingRequestPrefs = (Binding<Preferences.RatingRequest>) linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences$RatingRequest", HomeActivity.class, getClass().getClassLoader());
    ratingPrefs = (Binding<Preferences.RatingPreferences>) linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences$RatingPreferences", HomeActivity.class, getClass().getClassLoader());
    appUseCountWithDevicesPref = (Binding<Preferences.AppUseCountWithDevices>) linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences$AppUseCountWithDevices", HomeActivity.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get dependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go only into the members-injection set, because the activity comes from its no-arg
    // constructor and has no constructor dependencies.
    injectMembersBindings.add(ratingRequestPrefs);
    injectMembersBindings.add(ratingPrefs);
    injectMembersBindings.add(appUseCountWithDevicesPref);
  }

  /**
   * Returns a fully-injected instance of this binding
   */
  @Override
  public HomeActivity get() {
    HomeActivity result = new HomeActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the injectable fields of HomeActivity from this binding
   */
  @Override
  public void injectMembers(HomeActivity object) {
    object.ratingRequestPrefs = ratingRequestPrefs.get();
    object.ratingPrefs = ratingPrefs.get();
    object.appUseCountWithDevicesPref = appUseCountWithDevicesPref.get();
  }

}
