/*
 * Fills the choose-device binding's view fields and tracks whether a rebind is pending. The public
 * constructor builds a 46-slot array through mapBindings and the static id table. The private
 * constructor casts each slot into the superclass constructor, clears the ViewFlipper's tag,
 * attaches the binding to the root and calls invalidateAll. The base view model arrives through
 * setBaseViewModel or setVariable and is only stored. The dirty flag word is guarded by this
 * object's monitor: invalidateAll sets it, executeBindings clears it, and hasPendingBindings reads
 * it.
 */
package com.tallelor.itemtracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

public class ActivityChooseDeviceBindingImpl extends ActivityChooseDeviceBinding {

  /**
   * Null because the layout has no included layouts for mapBindings to resolve.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Gives each named view its slot, 1 to 45; slot 0 is absent from the table and holds the view
   * cast to ViewFlipper.
   */
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.main_choose_device_screen, 1);
    sViewsWithIds.put(R.id.bravo_frame, 2);
    sViewsWithIds.put(R.id.bravo_image, 3);
    sViewsWithIds.put(R.id.bravo_title, 4);
    sViewsWithIds.put(R.id.alexa_frame, 5);
    sViewsWithIds.put(R.id.alexa_image, 6);
    sViewsWithIds.put(R.id.alexa_title, 7);
    sViewsWithIds.put(R.id.alexa_separator, 8);
    sViewsWithIds.put(R.id.pixel_frame, 9);
    sViewsWithIds.put(R.id.pixel_image, 10);
    sViewsWithIds.put(R.id.pixel_title, 11);
    sViewsWithIds.put(R.id.spot_frame, 12);
    sViewsWithIds.put(R.id.spot_image, 13);
    sViewsWithIds.put(R.id.spot_title, 14);
    sViewsWithIds.put(R.id.sticker_frame, 15);
    sViewsWithIds.put(R.id.sticker_image, 16);
    sViewsWithIds.put(R.id.sticker_title, 17);
    sViewsWithIds.put(R.id.wallet_frame, 18);
    sViewsWithIds.put(R.id.wallet_button, 19);
    sViewsWithIds.put(R.id.wallet_text, 20);
    sViewsWithIds.put(R.id.wwtkr_frame, 21);
    sViewsWithIds.put(R.id.wwtkr_image, 22);
    sViewsWithIds.put(R.id.wwtkr_title, 23);
    sViewsWithIds.put(R.id.works_with_trackr_screen, 24);
    sViewsWithIds.put(R.id.barc_frame, 25);
    sViewsWithIds.put(R.id.barc_image, 26);
    sViewsWithIds.put(R.id.barc_title, 27);
    sViewsWithIds.put(R.id.cross_frame, 28);
    sViewsWithIds.put(R.id.cross_image, 29);
    sViewsWithIds.put(R.id.cross_title, 30);
    sViewsWithIds.put(R.id.ekster_frame, 31);
    sViewsWithIds.put(R.id.ekster_image, 32);
    sViewsWithIds.put(R.id.ekster_title, 33);
    sViewsWithIds.put(R.id.issara_frame, 34);
    sViewsWithIds.put(R.id.issara_image, 35);
    sViewsWithIds.put(R.id.issara_title, 36);
    sViewsWithIds.put(R.id.keyport_frame, 37);
    sViewsWithIds.put(R.id.keyport_image, 38);
    sViewsWithIds.put(R.id.keyport_title, 39);
    sViewsWithIds.put(R.id.proteca_frame, 40);
    sViewsWithIds.put(R.id.proteca_image, 41);
    sViewsWithIds.put(R.id.proteca_title, 42);
    sViewsWithIds.put(R.id.ultion_frame, 43);
    sViewsWithIds.put(R.id.ultion_image, 44);
    sViewsWithIds.put(R.id.ultion_title, 45);
  }

  public ActivityChooseDeviceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 46 is the 45 table slots plus slot 0; a slot number at or past the size would fall outside
    // the array.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 46, sIncludes, sViewsWithIds));
  }

  private ActivityChooseDeviceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // Each index follows the table. For example, mainChooseDeviceScreen receives bindings[1] cast
    // to LinearLayout because main_choose_device_screen was put at slot 1, and the ScrollView
    // argument is bindings[24]. Arguments run in the superclass parameter order, not slot order,
    // so adding a view means changing the table, the array size and this list together. The 0
    // field count matches onFieldChange returning false.
    super(bindingComponent, root, 0, (android.widget.RelativeLayout) bindings[5],
        (android.widget.ImageView) bindings[6], (android.view.View) bindings[8],
        (android.widget.TextView) bindings[7], (android.widget.RelativeLayout) bindings[25],
        (android.widget.ImageView) bindings[26], (android.widget.TextView) bindings[27],
        (android.widget.RelativeLayout) bindings[2], (android.widget.ImageView) bindings[3],
        (android.widget.TextView) bindings[4], (android.widget.RelativeLayout) bindings[28],
        (android.widget.ImageView) bindings[29], (android.widget.TextView) bindings[30],
        (android.widget.RelativeLayout) bindings[31], (android.widget.ImageView) bindings[32],
        (android.widget.TextView) bindings[33], (android.widget.RelativeLayout) bindings[34],
        (android.widget.ImageView) bindings[35], (android.widget.TextView) bindings[36],
        (android.widget.RelativeLayout) bindings[37], (android.widget.ImageView) bindings[38],
        (android.widget.TextView) bindings[39], (android.widget.LinearLayout) bindings[1],
        (android.widget.RelativeLayout) bindings[9], (android.widget.ImageView) bindings[10],
        (android.widget.TextView) bindings[11], (android.widget.RelativeLayout) bindings[40],
        (android.widget.ImageView) bindings[41], (android.widget.TextView) bindings[42],
        (android.widget.ViewFlipper) bindings[0], (android.widget.RelativeLayout) bindings[12],
        (android.widget.ImageView) bindings[13], (android.widget.TextView) bindings[14],
        (android.widget.RelativeLayout) bindings[15], (android.widget.ImageView) bindings[16],
        (android.widget.TextView) bindings[17], (android.widget.RelativeLayout) bindings[43],
        (android.widget.ImageView) bindings[44], (android.widget.TextView) bindings[45],
        (android.widget.ImageView) bindings[19], (android.widget.RelativeLayout) bindings[18],
        (android.widget.TextView) bindings[20], (android.widget.ScrollView) bindings[24],
        (android.widget.RelativeLayout) bindings[21], (android.widget.ImageView) bindings[22],
        (android.widget.TextView) bindings[23]);
    // The ViewFlipper's tag is cleared and the binding then attached to the root, before
    // invalidateAll requests the first rebind.
    this.scrollContainer.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Nonzero, so hasPendingBindings returns true until executeBindings clears it; requestRebind
      // is called outside the lock.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Read under the same lock as the writes in invalidateAll and executeBindings.
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Only id 1 is accepted; any other id returns false and leaves the model unchanged. A non-null
    // value that is not a BaseViewModel fails the cast, while null clears the stored model.
    boolean variableSet = true;
    // 1 is the binding variable id of baseViewModel
    if (1 == variableId) {
      setBaseViewModel((com.tallelor.itemtracker.activity.viewmodels.BaseViewModel) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setBaseViewModel(@Nullable BaseViewModel BaseViewModel) {
    // Stores the reference without setting a dirty flag or requesting a rebind, so this call alone
    // does not refresh the views.
    this.mBaseViewModel = BaseViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Always false: with no observable fields registered, no field change asks for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      // Clears all flags and writes nothing into the views; a later invalidateAll sets them again.
      mDirtyFlags = 0;
    }
  }

  // dirty flag
  private long mDirtyFlags = 0xffffffffffffffffL;
}
