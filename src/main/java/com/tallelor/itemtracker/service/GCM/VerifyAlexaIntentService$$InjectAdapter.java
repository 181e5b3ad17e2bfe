package com.tallelor.itemtracker.service.GCM;

import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation.
 */
public final class VerifyAlexaIntentService$$InjectAdapter extends Binding<VerifyAlexaIntentService> implements Provider<VerifyAlexaIntentService>, MembersInjector<VerifyAlexaIntentService> {
  /**
   * These stay null until attach runs. get and injectMembers read them.
   */
  private Binding<AlexaRegistrationPreference> alexaRegistrationPref;
  private Binding<AnalyticsHelper> analyticsHelper;

  /**
   * Creates a new binding to {@code com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService}, injecting its
   * members into {@link VerifyAlexaIntentService#alexaRegistrationPref alexaRegistrationPref},
   * {@link VerifyAlexaIntentService#analyticsHelper analyticsHelper}.
   */
  public VerifyAlexaIntentService$$InjectAdapter() {
    // The second key is the members-injection key. false marks the binding as not a singleton, so
    // get() builds a new instance each call.
    super("com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService", "members/com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService", false, VerifyAlexaIntentService.class);
  }

  /**
   * Links this binding to its dependencies. Invoked immediately before {@link #get}
   * and {@link #injectMembers} are invoked.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    alexaRegistrationPref = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", VerifyAlexaIntentService.class, getClass().getClassLoader());
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", VerifyAlexaIntentService.class, getClass().getClassLoader());
  }

  /**
   * Adds this binding's direct dependencies to the given set. Note, this method is intended for internal use only by
   * the framework and normally should not be directly invoked.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> bindings) {
    // Both dependencies are reported so the graph can check and link them.
    bindings.add(alexaRegistrationPref);
    bindings.add(analyticsHelper);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding. Note, this method is intended for internal use
   * only by the framework and normally should not be directly invoked.
   */
  @Override
  public VerifyAlexaIntentService get() {
    // Built with the no-arg constructor, then injected before it is returned.
    VerifyAlexaIntentService result = new VerifyAlexaIntentService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, 
   * satisfying the dependencies of {@code com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService}.
   * Note, this method is intended for internal use only by the framework and normally should not be directly invoked.
   */
  @Override
  public void injectMembers(VerifyAlexaIntentService object) {
    // No supertype binding is requested, so only these two fields are filled.
    object.alexaRegistrationPref = alexaRegistrationPref.get();
    object.analyticsHelper = analyticsHelper.get();
  }
}
