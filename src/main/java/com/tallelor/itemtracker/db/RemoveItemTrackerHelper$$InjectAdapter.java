/*
 * Supplies RemoveItemTrackerHelper instances to the Dagger object graph. attach looks up the
 * Context binding through the linker, get builds a helper with its no-argument constructor, and
 * injectMembers then fills its context field from that binding. attach must therefore run before
 * get or injectMembers.
 */
package com.tallelor.itemtracker.db;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger InjectAdapter for {@link RemoveItemTrackerHelper}.
 */
public final class RemoveItemTrackerHelper$$InjectAdapter
        extends Binding<RemoveItemTrackerHelper>
        implements Provider<RemoveItemTrackerHelper>, MembersInjector<RemoveItemTrackerHelper> {
    /**
     * Stays null until attach runs; both get and injectMembers read it.
     */
    private Binding<Context> context;

    public RemoveItemTrackerHelper$$InjectAdapter() {
        super(
                "com.tallelor.itemtracker.db.RemoveItemTrackerHelper",
                "members/com.tallelor.itemtracker.db.RemoveItemTrackerHelper",
                false,
                RemoveItemTrackerHelper.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", RemoveItemTrackerHelper.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> bindings, final Set<Binding<?>> injectableBindings) {
        // Listed only as an injectable field dependency because the helper takes nothing through
        // its constructor.
        injectableBindings.add(context);
    }

    @Override
    public RemoveItemTrackerHelper get() {
        final RemoveItemTrackerHelper result = new RemoveItemTrackerHelper();
        // Runs after the constructor returns, so the context field is set again here once the
        // helper is already built.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final RemoveItemTrackerHelper object) {
        object.context = context.get();
    }
}
