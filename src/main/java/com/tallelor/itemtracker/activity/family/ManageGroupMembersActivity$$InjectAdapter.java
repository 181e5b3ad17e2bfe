/*
 * Lets Dagger build a ManageGroupMembersActivity and fill its persistor field. attach must resolve
 * the Persistor binding through the linker before get or injectMembers run, because injectMembers
 * reads that binding.
 */
package com.tallelor.itemtracker.activity.family;

import com.tallelor.trackr.data.Persistor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing an injectable member.
 */
public final class ManageGroupMembersActivity$$InjectAdapter extends Binding<ManageGroupMembersActivity> implements Provider<ManageGroupMembersActivity>, MembersInjector<ManageGroupMembersActivity> {

  private Binding<Persistor> persistor;

  public ManageGroupMembersActivity$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so each get call builds a new
    // activity.
    super("com.tallelor.itemtracker.activity.family.ManageGroupMembersActivity",
        "members/com.tallelor.itemtracker.activity.family.ManageGroupMembersActivity",
        false,
        ManageGroupMembersActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    persistor = (Binding<Persistor>) linker.requestBinding(
        "com.tallelor.trackr.data.Persistor",
        ManageGroupMembersActivity.class,
        getClass().getClassLoader());

  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Persistor goes only into the members-injection set because it is assigned to a field after
    // construction, not passed to a constructor.
    injectMembersBindings.add(persistor);
  }

  @Override
  public ManageGroupMembersActivity get() {
    ManageGroupMembersActivity result = new ManageGroupMembersActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManageGroupMembersActivity object) {
    object.persistor = persistor.get();
  }

}
