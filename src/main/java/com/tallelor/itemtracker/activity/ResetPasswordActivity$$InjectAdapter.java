/*
 * Dagger binding that both creates ResetPasswordActivity instances and fills the injected fields
 * of existing ones. The linker has to call attach first, which resolves the AnalyticsHelper
 * binding and the superclass members binding. Only after that do get and injectMembers work,
 * because both read those two bindings, and getDependencies reports them as members-injection
 * dependencies.
 */
package com.tallelor.itemtracker.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ResetPasswordActivity$$InjectAdapter extends Binding<ResetPasswordActivity> implements Provider<ResetPasswordActivity>, MembersInjector<ResetPasswordActivity> {
    private Binding<AnalyticsHelper> analyticsHelper;
    private Binding<AppCompatActivity> supertype;

    public ResetPasswordActivity$$InjectAdapter() {
        // Registers the provider key and the members key for the class; the false flag makes it a
        // non-singleton binding, so get builds a new activity on every call.
        super("com.tallelor.itemtracker.activity.ResetPasswordActivity", "members/com.tallelor.itemtracker.activity.ResetPasswordActivity", false, ResetPasswordActivity.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        this.analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", ResetPasswordActivity.class, getClass().getClassLoader());
        // The superclass is requested by its members key with the trailing flags false and true,
        // which accepts a superclass that declares no injectable fields of its own.
        supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", ResetPasswordActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.analyticsHelper);
        injectMembersBindings.add(this.supertype);
    }

    @Override // javax.inject.Provider
    public ResetPasswordActivity get() {
        ResetPasswordActivity result = new ResetPasswordActivity();
        injectMembers(result);
        return result;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(ResetPasswordActivity object) {
        object.analyticsHelper = this.analyticsHelper.get();
        // The superclass members are injected after this class's own field has been assigned.
        this.supertype.injectMembers(object);
    }
}
