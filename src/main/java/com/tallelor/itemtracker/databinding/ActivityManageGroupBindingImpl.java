/*
 * Concrete binding for the manage group layout. A static table gives each view id a slot,
 * mapBindings fills a 12-slot array from the inflated tree, and the private constructor casts the
 * slots into ActivityManageGroupBinding's fields, with the root in slot 0. No expressions are
 * bound, so mDirtyFlags only tracks whether a rebind is pending, guarded by this object's lock.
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

public class ActivityManageGroupBindingImpl extends ActivityManageGroupBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Slots run from 1 to 11. For example, R.id.viewpager maps to 10, and the constructor casts
    // bindings[10] to CustomViewPager.
    sViewsWithIds.put(R.id.appbar, 1);
    sViewsWithIds.put(R.id.main_collapsing, 2);
    sViewsWithIds.put(R.id.main, 3);
    sViewsWithIds.put(R.id.icon, 4);
    sViewsWithIds.put(R.id.group_title, 5);
    sViewsWithIds.put(R.id.heading, 6);
    sViewsWithIds.put(R.id.toolbar, 7);
    sViewsWithIds.put(R.id.tabs, 8);
    sViewsWithIds.put(R.id.swipe_refresh_layout, 9);
    sViewsWithIds.put(R.id.viewpager, 10);
    sViewsWithIds.put(R.id.fab, 11);
  }

  public ActivityManageGroupBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 12 entries cover the root at slot 0 plus the 11 ids above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
  }
  private ActivityManageGroupBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (com.google.android.material.appbar.AppBarLayout) bindings[1]
        , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[11]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[6]
        , (android.widget.ImageView) bindings[4]
        , (android.widget.LinearLayout) bindings[3]
        , (com.google.android.material.appbar.CollapsingToolbarLayout) bindings[2]
        , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
        , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[9]
        , (com.google.android.material.tabs.TabLayout) bindings[8]
        , (androidx.appcompat.widget.Toolbar) bindings[7]
        , (com.tallelor.itemtracker.activity.family.customviews.CustomViewPager) bindings[10]
        );
    // Clears the root's view tag; setRootTag then records this binding on the root view.
    this.mainContent.setTag(null);
    setRootTag(root);
    // Replaces the all-ones initial mask with 0x2 and requests a rebind.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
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
    // Only id 1 is handled and routed to setBaseViewModel; any other id returns false.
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
    this.mBaseViewModel = BaseViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // False because zero observable fields were passed to the superclass.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Only clears the mask and changes no view, so hasPendingBindings turns false until
      // invalidateAll runs again.
      mDirtyFlags = 0;
    }
  }
  /**
   * Starts with all bits set; any non-zero value counts as pending.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
