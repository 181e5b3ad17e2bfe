package com.tallelor.itemtracker.activity.family;

import androidx.fragment.app.Fragment;

import com.tallelor.trackr.data.Persistor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ManageGroupDevicesFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including: <ul> <li>Injecting
 * ManageGroupDevicesFragment's members (via {@link #injectMembers}) <li>Providing
 * the ManageGroupDevicesFragment for dependency injection (via
 * {@link #get})
 * </ul>
 */
public final class ManageGroupDevicesFragment$$InjectAdapter extends Binding<ManageGroupDevicesFragment>
        implements Provider<ManageGroupDevicesFragment>, MembersInjector<ManageGroupDevicesFragment> {
    /**
     * Dagger binding that injects persistor and then runs Fragment's own member injection.
     */
    private Binding<Persistor> persistor;
    private Binding<Fragment> supertype;

    public ManageGroupDevicesFragment$$InjectAdapter() {
        // The final false marks the binding as not a singleton, so every get() builds a new
        // fragment.
        super("com.tallelor.itemtracker.activity.family.ManageGroupDevicesFragment", "members/com.tallelor.itemtracker.activity.family.ManageGroupDevicesFragment", false, ManageGroupDevicesFragment.class);
    }

    /**
     * Used internally link bindings/provides together at runtime.
     */
    @Override
    public void attach(Linker linker) {
        persistor = (Binding<Persistor>) linker.requestBinding("com.tallelor.trackr.data.Persistor", ManageGroupDevicesFragment.class, ManageGroupDevicesFragment$$InjectAdapter.class.getClassLoader());
        // Fragment's members binding is requested as optional and library-owned. It is not
        // required to have injections of its own.
        supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", ManageGroupDevicesFragment.class, ManageGroupDevicesFragment$$InjectAdapter.class.getClassLoader(), false, true);
    }

    /**
     * Used internally to collect dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are members-injection dependencies only; get() uses the no-argument
        // constructor.
        injectMembersBindings.add(persistor);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the ManageGroupDevicesFragment with its members injected as
     * specified by {@link #injectMembers}.
     */
    @Override
    public ManageGroupDevicesFragment get() {
        ManageGroupDevicesFragment result = new ManageGroupDevicesFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the dependencies of {@code ManageGroupDevicesFragment}.
     */
    @Override
    public void injectMembers(ManageGroupDevicesFragment object) {
        // Assigning the field directly requires persistor to stay non-private in the fragment.
        object.persistor = persistor.get();
        supertype.injectMembers(object);
    }

}
