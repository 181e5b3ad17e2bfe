package com.tallelor.itemtracker.activity.family;

import androidx.fragment.app.Fragment;

import com.tallelor.trackr.data.Persistor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@code Binding<ManageGroupMembersFragment>} for {@link com.tallelor.itemtracker.activity.family.ManageGroupMembersFragment}.
 */
public final class ManageGroupMembersFragment$$InjectAdapter
    extends Binding<ManageGroupMembersFragment> implements MembersInjector<ManageGroupMembersFragment>, Provider<ManageGroupMembersFragment> {
  private Binding<Persistor> persistor;
  private Binding<Fragment> supertype;

  public ManageGroupMembersFragment$$InjectAdapter() {
    // Registers under both the provide key and the members key. NOT_SINGLETON means each get()
    // builds a new fragment.
    super("com.tallelor.itemtracker.activity.family.ManageGroupMembersFragment", "members/com.tallelor.itemtracker.activity.family.ManageGroupMembersFragment", NOT_SINGLETON, ManageGroupMembersFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    persistor = (Binding<Persistor>) linker.requestBinding("com.tallelor.trackr.data.Persistor", ManageGroupMembersFragment.class, getClass().getClassLoader());
    // Linked under Fragment's members key so that fields injected by the superclass are filled as
    // well.
    supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", ManageGroupMembersFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field injections and the constructor takes nothing, so getBindings stays empty.
    injectMembersBindings.add(persistor);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully-provisioned instance satisfying the request for this
   * key and module.
   */
  @Override
  public ManageGroupMembersFragment get() {
    ManageGroupMembersFragment result = new ManageGroupMembersFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract specified by {@code Binding#injectMembers()}.
   */
  @Override
  public void injectMembers(ManageGroupMembersFragment object) {
    // Fills this class's field first and then hands the same object to the superclass binding.
    object.persistor = persistor.get();
    supertype.injectMembers(object);
  }
}
