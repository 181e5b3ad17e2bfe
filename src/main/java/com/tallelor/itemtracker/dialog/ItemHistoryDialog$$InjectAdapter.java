/*
 * Dagger binding that creates ItemHistoryDialog objects and fills their injected analyticsHelper
 * field. The linker calls attach first to resolve the AnalyticsHelper binding, and get and
 * injectMembers read it after that.
 */
package com.tallelor.itemtracker.dialog;

import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection helper class for Dagger.
 */
public final class ItemHistoryDialog$$InjectAdapter extends Binding<ItemHistoryDialog> implements Provider<ItemHistoryDialog>, MembersInjector<ItemHistoryDialog> {
    private Binding<AnalyticsHelper> analyticsHelper;

    public ItemHistoryDialog$$InjectAdapter() {
        // Keys for providing the dialog and for injecting its members; false marks the binding as
        // not a singleton, so each get builds a new dialog.
        super("com.tallelor.itemtracker.dialog.ItemHistoryDialog", "members/com.tallelor.itemtracker.dialog.ItemHistoryDialog", false, ItemHistoryDialog.class);
    }
    
    @Override
    public void attach(Linker linker) {
        analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", ItemHistoryDialog.class, getClass().getClassLoader());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed only as a members dependency, because the dialog is built with its no-argument
        // constructor.
        injectMembersBindings.add(analyticsHelper);
    }
    
    @Override
    public ItemHistoryDialog get() {
        ItemHistoryDialog result = new ItemHistoryDialog();
        injectMembers(result);
        return result;
    }
    
    @Override
    public void injectMembers(ItemHistoryDialog object) {
        object.analyticsHelper = analyticsHelper.get();
    }
}
