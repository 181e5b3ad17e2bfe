/*
 * Dagger binding that fills the ItemOrderPreference field of ItemLoader. attach() must run first
 * to resolve the preference binding by its class-name key. getDependencies() then reports that
 * binding as a member-injection dependency, and injectMembers() copies its current value into the
 * target's field.
 */
package com.tallelor.itemtracker.utility;

import com.tallelor.trackr.data.preferences.ItemOrderPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ItemLoader$$InjectAdapter extends Binding<ItemLoader> implements MembersInjector<ItemLoader> {
  private Binding<ItemOrderPreference> itemOrderPref;

  public ItemLoader$$InjectAdapter() {
    super(null, "members/com.tallelor.itemtracker.utility.ItemLoader", false, ItemLoader.class);
  }

  @Override
  public void attach(Linker linker) {
    itemOrderPref = (Binding<ItemOrderPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.ItemOrderPreference", ItemLoader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(itemOrderPref);
  }

  @Override
  public void injectMembers(ItemLoader object) {
    // Reads from the binding obtained in attach(); if attach has not run, itemOrderPref is still
    // null at this point.
    object.itemOrderPref = itemOrderPref.get();
  }

}
