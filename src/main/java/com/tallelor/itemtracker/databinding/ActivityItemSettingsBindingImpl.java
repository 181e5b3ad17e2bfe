/*
 * Concrete binding for the item settings layout. A static table assigns each view id a slot
 * number, the library's mapBindings walks the inflated tree into an array of 42 slots, and the
 * private constructor casts each slot into the typed fields of ActivityItemSettingsBinding, with
 * slot 0 as the root. The layout binds no expressions, so the dirty-flag mask only records whether
 * a rebind is pending. invalidateAll sets it, executeBindings clears it and hasPendingBindings
 * reads it, each under this object's lock.
 */
package com.tallelor.itemtracker.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

public class ActivityItemSettingsBindingImpl extends ActivityItemSettingsBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Example: R.id.icon maps to 2, so the view with that id lands in bindings[2], which the
    // constructor casts to ImageView for the icon field. Changing a number here without changing
    // the matching cast below wires the wrong view or throws ClassCastException.
    sViewsWithIds.put(R.id.container_icon, 1);
    sViewsWithIds.put(R.id.icon, 2);
    sViewsWithIds.put(R.id.device_name, 3);
    sViewsWithIds.put(R.id.container_crowd_locate_notifications, 4);
    sViewsWithIds.put(R.id.header_crowd_locate_notifications, 5);
    sViewsWithIds.put(R.id.title_crowd_locate_notifications, 6);
    sViewsWithIds.put(R.id.switch_crowd_locate_notifications, 7);
    sViewsWithIds.put(R.id.container_battery, 8);
    sViewsWithIds.put(R.id.header_battery, 9);
    sViewsWithIds.put(R.id.icon_battery, 10);
    sViewsWithIds.put(R.id.value_battery, 11);
    sViewsWithIds.put(R.id.container_premium_features, 12);
    sViewsWithIds.put(R.id.header_premium_features, 13);
    sViewsWithIds.put(R.id.title_premium_features, 14);
    sViewsWithIds.put(R.id.container_ring_phone, 15);
    sViewsWithIds.put(R.id.header_ring_phone, 16);
    sViewsWithIds.put(R.id.title_ring_phone, 17);
    sViewsWithIds.put(R.id.subtitle_ring_phone, 18);
    sViewsWithIds.put(R.id.container_device_separation_alerts, 19);
    sViewsWithIds.put(R.id.header_device_separation_alerts, 20);
    sViewsWithIds.put(R.id.title_device_separation_alerts, 21);
    sViewsWithIds.put(R.id.subtitle_device_separation_alerts, 22);
    sViewsWithIds.put(R.id.switch_device_separation_alerts, 23);
    sViewsWithIds.put(R.id.container_phone_separation_alerts, 24);
    sViewsWithIds.put(R.id.header_phone_separation_alerts, 25);
    sViewsWithIds.put(R.id.title_phone_separation_alerts, 26);
    sViewsWithIds.put(R.id.subtitle_phone_separation_alerts, 27);
    sViewsWithIds.put(R.id.switch_phone_separation_alerts, 28);
    sViewsWithIds.put(R.id.container_customize_alerts, 29);
    sViewsWithIds.put(R.id.title_customize_alerts, 30);
    sViewsWithIds.put(R.id.label_customize_alerts, 31);
    sViewsWithIds.put(R.id.slider_customize_alerts, 32);
    sViewsWithIds.put(R.id.button_customize_alerts, 33);
    sViewsWithIds.put(R.id.container_firmware, 34);
    sViewsWithIds.put(R.id.value_firmware, 35);
    sViewsWithIds.put(R.id.spacer_firmware, 36);
    sViewsWithIds.put(R.id.spinner_firmware, 37);
    sViewsWithIds.put(R.id.container_version, 38);
    sViewsWithIds.put(R.id.label_version, 39);
    sViewsWithIds.put(R.id.button_stop_tracking, 40);
    // 41 is the highest slot, which is why mapBindings is asked for 42 entries (slots 0 through
    // 41).
    sViewsWithIds.put(R.id.progress_bar, 41);
  }

  public ActivityItemSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings runs before the private constructor and produces the array it consumes, with the
    // root placed in slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 42, sIncludes, sViewsWithIds));
  }
  /**
   * Casts the slots in the order ActivityItemSettingsBinding's constructor declares its
   * parameters. The 0 passed as the field count means no observable fields are tracked, which
   * matches onFieldChange always returning false.
   */
  private ActivityItemSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.Button) bindings[33]
        , (android.widget.TextView) bindings[40]
        , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
        , (android.widget.RelativeLayout) bindings[8]
        , (android.widget.RelativeLayout) bindings[4]
        , (android.widget.RelativeLayout) bindings[29]
        , (android.widget.RelativeLayout) bindings[19]
        , (android.widget.LinearLayout) bindings[34]
        , (android.widget.RelativeLayout) bindings[1]
        , (android.widget.RelativeLayout) bindings[24]
        , (android.widget.LinearLayout) bindings[12]
        , (android.widget.RelativeLayout) bindings[15]
        , (android.widget.LinearLayout) bindings[38]
        , (android.widget.EditText) bindings[3]
        , (android.widget.TextView) bindings[9]
        , (android.widget.LinearLayout) bindings[5]
        , (android.widget.LinearLayout) bindings[20]
        , (android.widget.LinearLayout) bindings[25]
        , (android.widget.RelativeLayout) bindings[13]
        , (android.widget.LinearLayout) bindings[16]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.ImageView) bindings[10]
        , (android.widget.TextView) bindings[31]
        , (android.widget.TextView) bindings[39]
        , (android.widget.ProgressBar) bindings[41]
        , (android.widget.SeekBar) bindings[32]
        , (android.widget.Space) bindings[36]
        , (android.widget.ProgressBar) bindings[37]
        , (android.widget.TextView) bindings[22]
        , (android.widget.TextView) bindings[27]
        , (android.widget.TextView) bindings[18]
        , (android.widget.Switch) bindings[7]
        , (android.widget.Switch) bindings[23]
        , (android.widget.Switch) bindings[28]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[30]
        , (android.widget.TextView) bindings[21]
        , (android.widget.TextView) bindings[26]
        , (android.widget.TextView) bindings[14]
        , (android.widget.TextView) bindings[17]
        , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[11]
        , (android.widget.TextView) bindings[35]
        );
    // Clears the root container's view tag now that mapping has finished.
    this.container.setTag(null);
    // Records this binding on the root view so later library lookups on that view find this
    // instance.
    setRootTag(root);
    // Runs after the field initializer has set mDirtyFlags to all ones; it replaces that with 0x2
    // and requests a rebind.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    // Takes the same lock that hasPendingBindings and executeBindings use on mDirtyFlags.
    synchronized(this) {
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any non-zero bit means a rebind is pending; once executeBindings has run the mask is 0 and
      // this returns false.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only variable id 1 is accepted and routed to setBaseViewModel, and a value of the wrong type
    // there throws ClassCastException. Any other id returns false, telling the caller this layout
    // has no such variable.
    if (1 == variableId) {
      setBaseViewModel((BaseViewModel) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  @Override
  public void setBaseViewModel(@Nullable BaseViewModel BaseViewModel) {
    // Only stores the reference: it neither changes mDirtyFlags nor requests a rebind, and
    // executeBindings does not read it.
    this.mBaseViewModel = BaseViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Always false: with no observable fields registered, there is no field change to react to.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Clears every flag without touching any view, since nothing is bound. hasPendingBindings
      // then returns false until invalidateAll runs again.
      mDirtyFlags = 0;
    }
  }
  /**
   * Starts with all bits set and is overwritten with 0x2 by invalidateAll in the constructor;
   * either value counts as pending in hasPendingBindings.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
