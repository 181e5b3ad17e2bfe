/*
 * Implements the manage-groups binding by finding its four views in one pass over the inflated
 * tree and recording in mDirtyFlags whether a rebind is pending. The constructor runs mapBindings,
 * hands the views to the parent class, tags the root and calls invalidateAll. requestRebind then
 * leads the library to call executeBindings, which only clears the flags because it writes no view
 * values.
 */
package com.tallelor.itemtracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;

public class ActivityManageGroupsBindingImpl extends ActivityManageGroupsBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.swipe_refresh_layout, 1);
    sViewsWithIds.put(R.id.rv_device_list, 2);
    sViewsWithIds.put(R.id.create_group_button, 3);
  }

  /**
   * Starts with all bits set, so the binding counts as pending from the start; reads and writes
   * lock on this.
   */
  private long mDirtyFlags = -1;

  public ActivityManageGroupsBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private ActivityManageGroupsBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[3]
        , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
        , (androidx.recyclerview.widget.RecyclerView) bindings[2]
        , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]
        );
    // Clears the root's plain tag, which mapBindings read, before setRootTag attaches this binding
    // to the root so later lookups on that view find it.
    this.mainContent.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Any nonzero value makes hasPendingBindings return true until executeBindings resets it to
      // 0.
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
    // Variable id 1 is the only id accepted; any other id returns false so the caller knows
    // nothing was set.
    if (1 == variableId) {
      setBaseViewModel((com.tallelor.itemtracker.activity.viewmodels.BaseViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setBaseViewModel(@Nullable com.tallelor.itemtracker.activity.viewmodels.BaseViewModel BaseViewModel) {
    // Only stores the reference; it neither sets a dirty bit nor requests a rebind.
    this.mBaseViewModel = BaseViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
