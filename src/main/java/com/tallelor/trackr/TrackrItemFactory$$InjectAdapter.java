/*
 * Dagger binding that builds TrackrItemFactory objects and fills their injected Context field. The
 * linker first calls attach, which resolves the Context binding. getDependencies then reports that
 * binding as a members-injection dependency. get constructs the factory and hands it to
 * injectMembers, which copies the resolved Context into the object's field.
 */
package com.tallelor.trackr;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for TrackrItemFactory.
 */
public final class TrackrItemFactory$$InjectAdapter extends Binding<TrackrItemFactory>
        implements Provider<TrackrItemFactory>, MembersInjector<TrackrItemFactory> {
    private Binding<Context> context;

    public TrackrItemFactory$$InjectAdapter() {
        // The false argument marks the binding as not a singleton, so each get call builds a new
        // factory.
        super("com.tallelor.trackr.TrackrItemFactory", "members/com.tallelor.trackr.TrackrItemFactory", false, TrackrItemFactory.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", TrackrItemFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(context);
    }

    @Override
    public TrackrItemFactory get() {
        TrackrItemFactory result = new TrackrItemFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TrackrItemFactory object) {
        // attach must have run before this, or context is still null here.
        object.context = context.get();
    }

}
