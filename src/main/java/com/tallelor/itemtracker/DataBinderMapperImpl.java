/*
 * Maps layout resource ids and view tags to the binding classes of twelve layouts for the androidx
 * data-binding library. A lookup takes two steps: INTERNAL_LAYOUT_ID_LOOKUP turns a resource id
 * into a small local constant, then getDataBinder switches on that constant and checks the root
 * view's tag before building the matching binding. getLayoutId goes the other way, from a tag
 * string to a resource id through InnerLayoutIdLookup. convertBrIdToString turns a variable id
 * into its name through InnerBrLookup. collectDependencies returns the base adapters mapper as
 * this mapper's only dependency.
 */
package com.tallelor.itemtracker;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.databinding.ActivityAccountSettingsBindingImpl;
import com.tallelor.itemtracker.databinding.ActivityAddItemBindingImpl;
import com.tallelor.itemtracker.databinding.ActivityChooseDeviceBindingImpl;
import com.tallelor.itemtracker.databinding.ActivityItemSettingsBindingImpl;
import com.tallelor.itemtracker.databinding.ActivityManageGroupBindingImpl;
import com.tallelor.itemtracker.databinding.ActivityManageGroupsBindingImpl;
import com.tallelor.itemtracker.databinding.ActivityOnBoardingPairingDeviceBindingImpl;
import com.tallelor.itemtracker.databinding.FragmentDeviceMapBindingImpl;
import com.tallelor.itemtracker.databinding.FragmentManageGroupDevicesBindingImpl;
import com.tallelor.itemtracker.databinding.FragmentManageGroupMembersBindingImpl;
import com.tallelor.itemtracker.databinding.FragmentShareDevicesBindingImpl;
import com.tallelor.itemtracker.databinding.FragmentShareDevicesDialogBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local constants run from 1 to 12 with no gaps, and 0 stays unused because
   * SparseIntArray.get returns 0 for an absent key, which getDataBinder reads as "not one of these
   * layouts".
   */
  private static final int LAYOUT_ACTIVITYACCOUNTSETTINGS = 1;

  private static final int LAYOUT_ACTIVITYADDITEM = 2;

  private static final int LAYOUT_ACTIVITYCHOOSEDEVICE = 3;

  private static final int LAYOUT_ACTIVITYITEMSETTINGS = 4;

  private static final int LAYOUT_ACTIVITYMANAGEGROUP = 5;

  private static final int LAYOUT_ACTIVITYMANAGEGROUPS = 6;

  private static final int LAYOUT_ACTIVITYONBOARDINGPAIRINGDEVICE = 7;

  private static final int LAYOUT_FRAGMENTDEVICEMAP = 8;

  private static final int LAYOUT_FRAGMENTMANAGEGROUPDEVICES = 9;

  private static final int LAYOUT_FRAGMENTMANAGEGROUPMEMBERS = 10;

  private static final int LAYOUT_FRAGMENTSHAREDEVICES = 11;

  private static final int LAYOUT_FRAGMENTSHAREDEVICESDIALOG = 12;

  /**
   * The capacity of 12 matches the twelve entries put in the static block below; it is only an
   * initial size, so adding a layout cannot overflow it.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);

  static {
    // Each layout resource id maps to exactly one local constant. A layout added here also needs a
    // case in getDataBinder and a tag entry in InnerLayoutIdLookup, or getDataBinder returns null
    // and getLayoutId returns 0 for it.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_account_settings, LAYOUT_ACTIVITYACCOUNTSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_item, LAYOUT_ACTIVITYADDITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_choose_device, LAYOUT_ACTIVITYCHOOSEDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_item_settings, LAYOUT_ACTIVITYITEMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_manage_group, LAYOUT_ACTIVITYMANAGEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_manage_groups, LAYOUT_ACTIVITYMANAGEGROUPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_on_boarding_pairing_device, LAYOUT_ACTIVITYONBOARDINGPAIRINGDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_device_map, LAYOUT_FRAGMENTDEVICEMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_manage_group_devices, LAYOUT_FRAGMENTMANAGEGROUPDEVICES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_manage_group_members, LAYOUT_FRAGMENTMANAGEGROUPMEMBERS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_share_devices, LAYOUT_FRAGMENTSHAREDEVICES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_share_devices_dialog, LAYOUT_FRAGMENTSHAREDEVICESDIALOG);
  }

  /**
   * Builds the binding for a layout with a single root view. Example: R.layout.activity_add_item
   * maps to 2, so the view's tag must equal "layout/activity_add_item_0", and then an
   * ActivityAddItemBindingImpl is returned. An unknown layoutId maps to 0 and returns null without
   * the tag being read.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The tag is read only for known layouts, and a known layout whose root view has no tag
      // throws a RuntimeException instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only the exact tag string of its own layout, so a view passed with
      // another layout's id fails with an IllegalArgumentException that names the expected layout
      // and the tag received.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYACCOUNTSETTINGS: {
          if ("layout/activity_account_settings_0".equals(tag)) {
            return new ActivityAccountSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_account_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYADDITEM: {
          if ("layout/activity_add_item_0".equals(tag)) {
            return new ActivityAddItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_item is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCHOOSEDEVICE: {
          if ("layout/activity_choose_device_0".equals(tag)) {
            return new ActivityChooseDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_device is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYITEMSETTINGS: {
          if ("layout/activity_item_settings_0".equals(tag)) {
            return new ActivityItemSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_item_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMANAGEGROUP: {
          if ("layout/activity_manage_group_0".equals(tag)) {
            return new ActivityManageGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_manage_group is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMANAGEGROUPS: {
          if ("layout/activity_manage_groups_0".equals(tag)) {
            return new ActivityManageGroupsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_manage_groups is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYONBOARDINGPAIRINGDEVICE: {
          if ("layout/activity_on_boarding_pairing_device_0".equals(tag)) {
            return new ActivityOnBoardingPairingDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_on_boarding_pairing_device is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDEVICEMAP: {
          if ("layout/fragment_device_map_0".equals(tag)) {
            return new FragmentDeviceMapBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_device_map is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMANAGEGROUPDEVICES: {
          if ("layout/fragment_manage_group_devices_0".equals(tag)) {
            return new FragmentManageGroupDevicesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_manage_group_devices is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMANAGEGROUPMEMBERS: {
          if ("layout/fragment_manage_group_members_0".equals(tag)) {
            return new FragmentManageGroupMembersBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_manage_group_members is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSHAREDEVICES: {
          if ("layout/fragment_share_devices_0".equals(tag)) {
            return new FragmentShareDevicesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_share_devices is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSHAREDEVICESDIALOG: {
          if ("layout/fragment_share_devices_dialog_0".equals(tag)) {
            return new FragmentShareDevicesDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_share_devices_dialog is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids outside the twelve, because every case either returns or throws.
    return null;
  }

  /**
   * Handles layouts with several root views. It returns null for a null or empty array and throws
   * when a known layout's first view has no tag; in every other case it returns null, because no
   * binding here is built from a view array.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 without touching the map, the same result as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/fragment_device_map_0" yields R.layout.fragment_device_map, while a tag
    // without the _0 suffix is absent from the map.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // HashMap.get returns null for a missing key, and unboxing that null directly to int would
    // throw, so the null is turned into 0 first.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry, so any id outside 0 to 2 yields null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Keys 0, 1 and 2 and their names must stay in step with the constants in BR, or
   * convertBrIdToString returns the wrong name.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "baseViewModel");
      sKeys.put(2, "onboardingViewModel");
    }
  }

  /**
   * Each key is the exact tag that a case of getDataBinder accepts, and each value is the resource
   * id that INTERNAL_LAYOUT_ID_LOOKUP maps to that same case, so passing getLayoutId(tag) back
   * into getDataBinder selects the case whose tag check passes.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

    static {
      sKeys.put("layout/activity_account_settings_0", R.layout.activity_account_settings);
      sKeys.put("layout/activity_add_item_0", R.layout.activity_add_item);
      sKeys.put("layout/activity_choose_device_0", R.layout.activity_choose_device);
      sKeys.put("layout/activity_item_settings_0", R.layout.activity_item_settings);
      sKeys.put("layout/activity_manage_group_0", R.layout.activity_manage_group);
      sKeys.put("layout/activity_manage_groups_0", R.layout.activity_manage_groups);
      sKeys.put("layout/activity_on_boarding_pairing_device_0", R.layout.activity_on_boarding_pairing_device);
      sKeys.put("layout/fragment_device_map_0", R.layout.fragment_device_map);
      sKeys.put("layout/fragment_manage_group_devices_0", R.layout.fragment_manage_group_devices);
      sKeys.put("layout/fragment_manage_group_members_0", R.layout.fragment_manage_group_members);
      sKeys.put("layout/fragment_share_devices_0", R.layout.fragment_share_devices);
      sKeys.put("layout/fragment_share_devices_dialog_0", R.layout.fragment_share_devices_dialog);
    }
  }
}
