package com.tallelor.itemtracker.activity.family;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.Persistor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} representing a field injection.
 */
public final class ManageGroupsActivity$$InjectAdapter extends Binding<ManageGroupsActivity> implements Provider<ManageGroupsActivity>, MembersInjector<ManageGroupsActivity> {
    private Binding<Persistor> persistor;
    private Binding<AppCompatActivity> supertype;

    /**
     * Creates an unlinked binding to member fields.
     */
    public ManageGroupsActivity$$InjectAdapter() {
        // The provide key and the members/ key name this class. false marks the binding as not a
        // singleton.
        super("com.tallelor.itemtracker.activity.family.ManageGroupsActivity", "members/com.tallelor.itemtracker.activity.family.ManageGroupsActivity", false, ManageGroupsActivity.class);
    }

    /**
     * {@link Binding#attach Attaches} to the binding context to {@code linker} to
     * link all injected members.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        persistor = (Binding<Persistor>) linker.requestBinding("com.tallelor.trackr.data.Persistor", ManageGroupsActivity.class, getClass().getClassLoader());
        // Requests the superclass's members binding so injectMembers can chain to it.
        supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", ManageGroupsActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * {@link Binding#getDependencies Adds this bindings dependencies} to the
     * given set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(persistor);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully provisioned instance satisfying this binding.
     */
    @Override
    public ManageGroupsActivity get() {
        // Builds the instance with its no-argument constructor, then injects its fields.
        ManageGroupsActivity result = new ManageGroupsActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the dependencies of {@code object}. This includes fields from
     * super classes.
     *
     * @param object The object
     */
    @Override
    public void injectMembers(ManageGroupsActivity object) {
        // This class's field is set first, then the superclass's injected members.
        object.persistor = persistor.get();
        supertype.injectMembers(object);
    }

}
