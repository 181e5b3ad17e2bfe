/*
 * Fills the share-devices binding by locating its six views and keeping a dirty flag for its
 * single BaseViewModel variable. mapBindings uses the static id table to put each view in its
 * numbered slot, with the ViewFlipper root in slot 0. The private constructor passes those slots
 * to the superclass in the order its parameters expect. Setting the view model only stores the
 * reference; invalidateAll and executeBindings set and clear the flag under the instance lock
 * without touching any view.
 */
package com.tallelor.itemtracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;

public class FragmentShareDevicesBindingImpl extends FragmentShareDevicesBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot numbers here decide the indexes read in the private constructor; for example,
        // R.id.header maps to 3, so the header TextView arrives as bindings[3].
        sViewsWithIds.put(R.id.circular_progress_bar, 1);
        sViewsWithIds.put(R.id.share_items_alert_dialog, 2);
        sViewsWithIds.put(R.id.header, 3);
        sViewsWithIds.put(R.id.view, 4);
        sViewsWithIds.put(R.id.rv_device_list, 5);
    }

    public FragmentShareDevicesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus the five ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentShareDevicesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (android.widget.ViewFlipper) bindings[0]
            , (android.widget.LinearLayout) bindings[2]
            , (android.view.View) bindings[4]
            );
        // Clears the root's tag after mapping and before setRootTag stores this binding on the
        // root view.
        this.shareDevicesRoot.setTag(null);
        setRootTag(root);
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
        if (1 == variableId) {
            // A variable of another type passed under id 1 fails this cast with a
            // ClassCastException; null passes.
            setBaseViewModel((com.tallelor.itemtracker.activity.viewmodels.BaseViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBaseViewModel(@Nullable com.tallelor.itemtracker.activity.viewmodels.BaseViewModel BaseViewModel) {
        this.mBaseViewModel = BaseViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag to zero makes hasPendingBindings return false until the next
            // invalidateAll.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
