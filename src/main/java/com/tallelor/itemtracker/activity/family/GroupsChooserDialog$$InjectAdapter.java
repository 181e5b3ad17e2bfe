/*
 * Dagger 1 binding that builds GroupsChooserDialog and fills its injected persistor field. attach
 * resolves a Persistor binding and a members binding for DialogFragment through the Linker. get
 * constructs the dialog with its no-argument constructor and then runs injectMembers, which sets
 * persistor and hands the object to the superclass binding.
 */
package com.tallelor.itemtracker.activity.family;

import androidx.fragment.app.DialogFragment;

import com.tallelor.trackr.data.Persistor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GroupsChooserDialog$$InjectAdapter extends Binding<GroupsChooserDialog> implements Provider<GroupsChooserDialog>, MembersInjector<GroupsChooserDialog> {
  private Binding<Persistor> persistor;
  private Binding<DialogFragment> supertype;

  public GroupsChooserDialog$$InjectAdapter() {
    super("com.tallelor.itemtracker.activity.family.GroupsChooserDialog", "members/com.tallelor.itemtracker.activity.family.GroupsChooserDialog", false, GroupsChooserDialog.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    persistor = (Binding<Persistor>)linker.requestBinding("com.tallelor.trackr.data.Persistor", GroupsChooserDialog.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection into DialogFragment, not for a way to
    // construct one, so superclass fields are filled after this class's own.
    supertype = (Binding<DialogFragment>)linker.requestBinding("members/androidx.fragment.app.DialogFragment", GroupsChooserDialog.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set and none into the get set, because the constructor
    // takes no injected arguments.
    injectMembersBindings.add(persistor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public GroupsChooserDialog get() {
    GroupsChooserDialog result = new GroupsChooserDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GroupsChooserDialog object) {
    object.persistor = persistor.get();
    supertype.injectMembers(object);
  }

}
