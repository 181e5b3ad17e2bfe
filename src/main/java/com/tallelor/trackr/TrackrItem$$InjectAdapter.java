/*
 * Dagger binding that builds and fills TrackrItem objects: attach looks up the Context binding
 * through the linker, get creates an item with the no-argument constructor and passes it to
 * injectMembers, which sets its context field. attach must run before get or injectMembers, since
 * both read the binding it stores.
 */
package com.tallelor.trackr;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger inject adapter for {@link TrackrItem}
 */
public final class TrackrItem$$InjectAdapter extends Binding<TrackrItem> implements Provider<TrackrItem>, MembersInjector<TrackrItem> {
    private Binding<Context> context;

    public TrackrItem$$InjectAdapter() {
        super("com.tallelor.trackr.TrackrItem", "members/com.tallelor.trackr.TrackrItem", false, TrackrItem.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", TrackrItem.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Context goes only in the members set because the constructor takes no arguments.
        injectMembersBindings.add(context);
    }

    @Override
    public TrackrItem get() {
        TrackrItem result = new TrackrItem();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TrackrItem object) {
        object.context = context.get();
    }
}
