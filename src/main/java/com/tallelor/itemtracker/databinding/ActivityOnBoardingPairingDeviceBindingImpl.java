/*
 * Implements the onboarding pairing binding by finding all thirteen views in one pass over the
 * inflated tree and then tracking pending work in mDirtyFlags. The constructor maps the views,
 * passes them to the parent class in parameter order, tags the root and calls invalidateAll.
 * executeBindings only clears the flags, because it writes no view values from the view model.
 */
package com.tallelor.itemtracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel;

public class ActivityOnBoardingPairingDeviceBindingImpl extends ActivityOnBoardingPairingDeviceBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.onboard_name_next_button, 1);
    sViewsWithIds.put(R.id.exit_button, 2);
    sViewsWithIds.put(R.id.bottom_container, 3);
    sViewsWithIds.put(R.id.title, 4);
    sViewsWithIds.put(R.id.text_description, 5);
    sViewsWithIds.put(R.id.text_description2, 6);
    sViewsWithIds.put(R.id.name_input, 7);
    sViewsWithIds.put(R.id.image_holder, 8);
    sViewsWithIds.put(R.id.background, 9);
    sViewsWithIds.put(R.id.background_circle, 10);
    sViewsWithIds.put(R.id.device_type_view, 11);
    sViewsWithIds.put(R.id.fab, 12);
  }

  /**
   * Starts with every bit set, so the binding is pending until the first executeBindings; guarded
   * by this.
   */
  private long mDirtyFlags = -1;

  public ActivityOnBoardingPairingDeviceBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
  }

  private ActivityOnBoardingPairingDeviceBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // Reorders slots into the parent's alphabetical parameters. For example, background is the
    // first parameter but comes from bindings[9], and scrollContainer, the root, comes from
    // bindings[0].
    super(bindingComponent, root, 0
        , (android.widget.RelativeLayout) bindings[9]
        , (android.widget.ImageView) bindings[10]
        , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[3]
        , (android.widget.ImageView) bindings[11]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.ImageView) bindings[12]
        , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[8]
        , (android.widget.EditText) bindings[7]
        , (android.widget.TextView) bindings[1]
        , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[0]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[4]
        );
    // Clears the root's plain tag that mapBindings read, before setRootTag attaches this binding
    // to the root view.
    this.scrollContainer.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Any nonzero value keeps hasPendingBindings true until executeBindings sets it back to 0.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Variable id 2 is the only one accepted here; any other id leaves the binding unchanged and
    // returns false.
    if (2 == variableId) {
      setOnboardingViewModel((com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setOnboardingViewModel(@Nullable OnboardingViewModel OnboardingViewModel) {
    // Stores the reference only: no dirty bit is set and no rebind is requested.
    this.mOnboardingViewModel = OnboardingViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Resets the flags so hasPendingBindings returns false; no view is written.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
