/*
 * Builds HomeActivity instances and fills their seven injected fields for the dependency graph.
 * attach must run before get or injectMembers, because it resolves each field's binding through
 * the Linker and stores it in the matching field here. getDependencies then reports those same
 * bindings. get creates a new activity and hands it to injectMembers, which copies one value per
 * binding onto the activity and finally lets the AppCompatActivity members binding fill any
 * inherited fields.
 */
package com.tallelor.itemtracker.activity.home;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.RatingPreference;
import com.tallelor.trackr.data.preferences.RatingRequestPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HomeActivity$$InjectAdapter extends Binding<HomeActivity> implements Provider<HomeActivity>, MembersInjector<HomeActivity> {
  /**
   * Each binding is resolved in attach for the HomeActivity field of the same name, and all of
   * them stay null until attach has run.
   */
  private Binding<RatingRequestPreference> ratingRequestPrefs;
  private Binding<RatingPreference> ratingPrefs;
  private Binding<AppUseCountWithDevicesPreference> appUseCountWithDevicesPref;
  private Binding<AlexaRegistrationPreference> alexaRegistrationPref;
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<GCMRegistrationPreference> gcmRegistrationPreference;
  private Binding<TosPreference> tosAcceptancePreference;
  /**
   * Requested under the members/ key, so it injects fields declared on AppCompatActivity rather
   * than providing an instance.
   */
  private Binding<AppCompatActivity> supertype;

  public HomeActivity$$InjectAdapter() {
    // Registers under both the plain and the members/ key; the false flag makes it non-singleton,
    // so each get call builds a new activity.
    super("com.tallelor.itemtracker.activity.home.HomeActivity", "members/com.tallelor.itemtracker.activity.home.HomeActivity", false, HomeActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    ratingRequestPrefs = (Binding<RatingRequestPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.RatingRequestPreference", HomeActivity.class, getClass().getClassLoader());
    ratingPrefs = (Binding<RatingPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.RatingPreference", HomeActivity.class, getClass().getClassLoader());
    appUseCountWithDevicesPref = (Binding<AppUseCountWithDevicesPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference", HomeActivity.class, getClass().getClassLoader());
    alexaRegistrationPref = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", HomeActivity.class, getClass().getClassLoader());
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", HomeActivity.class, getClass().getClassLoader());
    gcmRegistrationPreference = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", HomeActivity.class, getClass().getClassLoader());
    tosAcceptancePreference = (Binding<TosPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.TosPreference", HomeActivity.class, getClass().getClassLoader());
    // Unlike the field bindings, this request passes two extra flags for the framework superclass,
    // whose members binding may hold no injectable fields.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", HomeActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into the members-injection set and nothing into getBindings, because get
    // uses a no-arg constructor and only fields receive dependencies.
    injectMembersBindings.add(ratingRequestPrefs);
    injectMembersBindings.add(ratingPrefs);
    injectMembersBindings.add(appUseCountWithDevicesPref);
    injectMembersBindings.add(alexaRegistrationPref);
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(gcmRegistrationPreference);
    injectMembersBindings.add(tosAcceptancePreference);
    injectMembersBindings.add(supertype);
  }

  @Override
  public HomeActivity get() {
    HomeActivity result = new HomeActivity();
    // injectMembers reads the bindings stored by attach, so calling get before attach fails with a
    // NullPointerException.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HomeActivity object) {
    object.ratingRequestPrefs = ratingRequestPrefs.get();
    object.ratingPrefs = ratingPrefs.get();
    object.appUseCountWithDevicesPref = appUseCountWithDevicesPref.get();
    object.alexaRegistrationPref = alexaRegistrationPref.get();
    object.analyticsHelper = analyticsHelper.get();
    object.gcmRegistrationPreference = gcmRegistrationPreference.get();
    object.tosAcceptancePreference = tosAcceptancePreference.get();
    // Runs after this class's own fields are set, so inherited fields are filled last.
    supertype.injectMembers(object);
  }
}
