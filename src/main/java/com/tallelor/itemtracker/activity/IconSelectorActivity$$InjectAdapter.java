package com.tallelor.itemtracker.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<IconSelectorActivity>} implementation which satisfies
 * dependencies of instances, as well as providing injection for members
 * marked with {@code @javax.inject.Inject}.
 */
public final class IconSelectorActivity$$InjectAdapter extends Binding<IconSelectorActivity> implements Provider<IconSelectorActivity>, MembersInjector<IconSelectorActivity> {
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<FirstDevicePreference> firstDevicePref;
  private Binding<AppCompatActivity> supertype;

  /**
   * Creates a new binding to {@code com.tallelor.itemtracker.activity.IconSelectorActivity}, injecting
   * its dependencies.
   */
  public IconSelectorActivity$$InjectAdapter() {
    // Not a singleton, so each get() creates a new activity.
    super("com.tallelor.itemtracker.activity.IconSelectorActivity", "members/com.tallelor.itemtracker.activity.IconSelectorActivity", false, com.tallelor.itemtracker.activity.IconSelectorActivity.class);
  }

  /**
   * Links the dependencies of this binding to the Dagger linker.
   */
  @Override public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>)linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", com.tallelor.itemtracker.activity.IconSelectorActivity.class, getClass().getClassLoader());
    firstDevicePref = (Binding<FirstDevicePreference>)linker.requestBinding("com.tallelor.trackr.data.preferences.FirstDevicePreference", com.tallelor.itemtracker.activity.IconSelectorActivity.class, getClass().getClassLoader());
    // Per the Dagger linker's flags, the supertype may have no injectable members without failing
    // linking.
    supertype = (Binding<AppCompatActivity>)linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", com.tallelor.itemtracker.activity.IconSelectorActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code getBindings} and
   * {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes in the members set because the activity is built with its no-argument
    // constructor, leaving getBindings empty.
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(firstDevicePref);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully-provisioned instance satisfying the contract for
   * {@code Provider<IconSelectorActivity>}.
   */
  @Override public IconSelectorActivity get() {
    IconSelectorActivity result = new IconSelectorActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @javax.inject.Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<IconSelectorActivity>}.
   */
  @Override public void injectMembers(IconSelectorActivity object) {
    object.analyticsHelper = analyticsHelper.get();
    object.firstDevicePref = firstDevicePref.get();
    // This class's fields are filled first, then any members declared by AppCompatActivity.
    supertype.injectMembers(object);
  }

}
