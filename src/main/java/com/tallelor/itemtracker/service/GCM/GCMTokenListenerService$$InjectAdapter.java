package com.tallelor.itemtracker.service.GCM;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation.
 */
public final class GCMTokenListenerService$$InjectAdapter extends Binding<GCMTokenListenerService> implements Provider<GCMTokenListenerService>, MembersInjector<GCMTokenListenerService> {
  /**
   * These stay null until attach runs. get and injectMembers depend on them.
   */
  private Binding<GCMRegistrationPreference> gcmRegistration;
  private Binding<InstanceIDListenerService> supertype;

  /**
   * Creates a new binding to {@code com.tallelor.itemtracker.service.GCM.GCMTokenListenerService}, injecting its
   * members into {@link GCMTokenListenerService#gcmRegistration gcmRegistration},
   * along with its superclass {@link InstanceIDListenerService}.
   */
  public GCMTokenListenerService$$InjectAdapter() {
    // The second key is the members-injection key. false marks the binding as not a singleton, so
    // get() builds a new instance each call.
    super("com.tallelor.itemtracker.service.GCM.GCMTokenListenerService", "members/com.tallelor.itemtracker.service.GCM.GCMTokenListenerService", false, GCMTokenListenerService.class);
  }

  /**
   * Links this binding to its dependencies. Invoked immediately before {@link #get}
   * and {@link #injectMembers} are invoked.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", GCMTokenListenerService.class, getClass().getClassLoader());
    // The supertype is requested by its members key so injectMembers can also fill inherited
    // fields.
    supertype = (Binding<InstanceIDListenerService>) linker.requestBinding("members/com.google.android.gms.iid.InstanceIDListenerService", GCMTokenListenerService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds this binding's direct dependencies to the given set. Note, this method is intended for internal use only by
   * the framework and normally should not be directly invoked.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> bindings) {
    // Both dependencies are reported so the graph can check and link them.
    bindings.add(gcmRegistration);
    bindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding. Note, this method is intended for internal use
   * only by the framework and normally should not be directly invoked.
   */
  @Override
  public GCMTokenListenerService get() {
    // Built with the no-arg constructor, then injected before it is returned.
    GCMTokenListenerService result = new GCMTokenListenerService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, 
   * satisfying the dependencies of {@code com.tallelor.itemtracker.service.GCM.GCMTokenListenerService}.
   * Note, this method is intended for internal use only by the framework and normally should not be directly invoked.
   */
  @Override
  public void injectMembers(GCMTokenListenerService object) {
    object.gcmRegistration = gcmRegistration.get();
    // Own field first, then the fields of InstanceIDListenerService.
    supertype.injectMembers(object);
  }
}
