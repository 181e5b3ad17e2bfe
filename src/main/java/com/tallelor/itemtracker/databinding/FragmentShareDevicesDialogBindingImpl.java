/*
 * Fills the share-devices dialog binding by finding its fifteen views and keeping a dirty flag for
 * its one BaseViewModel variable. The static id table tells mapBindings which slot each view goes
 * in, with the ViewFlipper root in slot 0. The private constructor then reads the slots in the
 * superclass's parameter order. The dirty flag is set by invalidateAll, read by hasPendingBindings
 * and cleared by executeBindings, always under the instance lock; the view model setter only
 * stores its reference.
 */
package com.tallelor.itemtracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;

public class FragmentShareDevicesDialogBindingImpl extends FragmentShareDevicesDialogBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot numbers fix which bindings index each view is read from; slot 0 is left for the
        // root, so numbering starts at 1.
        sViewsWithIds.put(R.id.circular_progress_bar, 1);
        sViewsWithIds.put(R.id.share_items_alert_dialog, 2);
        sViewsWithIds.put(R.id.title, 3);
        sViewsWithIds.put(R.id.scroll_container, 4);
        sViewsWithIds.put(R.id.image_container, 5);
        sViewsWithIds.put(R.id.icon_background, 6);
        sViewsWithIds.put(R.id.icon, 7);
        sViewsWithIds.put(R.id.message, 8);
        sViewsWithIds.put(R.id.etContainer, 9);
        sViewsWithIds.put(R.id.add_new_member_button, 10);
        sViewsWithIds.put(R.id.etEmail, 11);
        sViewsWithIds.put(R.id.rv_device_list, 12);
        sViewsWithIds.put(R.id.negative_button, 13);
        sViewsWithIds.put(R.id.positive_button, 14);
    }

    public FragmentShareDevicesDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Fifteen slots: the root plus the fourteen ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private FragmentShareDevicesDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order, not slot order. The first view
        // argument, addNewMemberButton, has R.id.add_new_member_button, which the table maps to
        // 10, so it is read from bindings[10]. A view in the layout whose type differs from its
        // cast fails here with a ClassCastException.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ProgressBar) bindings[1]
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[9]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[11]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.TextView) bindings[8]
            , (android.widget.Button) bindings[13]
            , (android.widget.Button) bindings[14]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (android.widget.ScrollView) bindings[4]
            , (android.widget.ViewFlipper) bindings[0]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        // Clears the root's tag after mapping, and setRootTag then stores this binding on the root
        // view.
        this.shareDevicesDialogRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A nonzero value means a rebind is pending; requestRebind below schedules one.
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
            // A variable of another type passed under id 1 fails this cast; null is accepted and
            // clears the stored model.
            setBaseViewModel((com.tallelor.itemtracker.activity.viewmodels.BaseViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBaseViewModel(@Nullable com.tallelor.itemtracker.activity.viewmodels.BaseViewModel BaseViewModel) {
        // Stores the reference only; it neither changes the dirty flag nor requests a rebind.
        this.mBaseViewModel = BaseViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // After this, hasPendingBindings returns false until invalidateAll sets the flag
            // again.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
