/*
 * Binds the add-item screen's views to fields and tracks whether a rebind is pending. The public
 * constructor collects the views through mapBindings and the static id-to-slot table. The private
 * constructor casts each slot into the superclass constructor, clears the ViewFlipper's tag,
 * attaches the binding to the root and calls invalidateAll. The onboarding view model can be set
 * directly or through setVariable, and both only store the reference. The dirty flag word is
 * guarded by this object's monitor: invalidateAll sets it, executeBindings clears it, and
 * hasPendingBindings reports whether it is nonzero.
 */
package com.tallelor.itemtracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;

public class ActivityAddItemBindingImpl extends ActivityAddItemBinding {

    /**
     * Null because the layout has no included layouts for mapBindings to resolve.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array, using slots 1 to 20; slot 0 is not in
     * the table and is taken by the view cast to ViewFlipper.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.background, 1);
        sViewsWithIds.put(R.id.connecting_view, 2);
        sViewsWithIds.put(R.id.text_title, 3);
        sViewsWithIds.put(R.id.loader, 4);
        sViewsWithIds.put(R.id.text_description, 5);
        sViewsWithIds.put(R.id.connected_view, 6);
        sViewsWithIds.put(R.id.animation_holder, 7);
        sViewsWithIds.put(R.id.dotted_lines, 8);
        sViewsWithIds.put(R.id.mobile_phone, 9);
        sViewsWithIds.put(R.id.device_type_view, 10);
        sViewsWithIds.put(R.id.container1, 11);
        sViewsWithIds.put(R.id.bottom_container, 12);
        sViewsWithIds.put(R.id.connected_view_text_header1, 13);
        sViewsWithIds.put(R.id.connected_View_text_header2, 14);
        sViewsWithIds.put(R.id.exit_add_item_activity_button, 15);
        sViewsWithIds.put(R.id.image_holder, 16);
        sViewsWithIds.put(R.id.connected_view_image_container, 17);
        sViewsWithIds.put(R.id.connected_view_background_circle, 18);
        sViewsWithIds.put(R.id.connected_view_device_icon, 19);
        sViewsWithIds.put(R.id.connected_view_fab, 20);
    }

    public ActivityAddItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 21 is the 20 table slots plus slot 0; a view added to the table at slot 21
        // would also need this size raised.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    private ActivityAddItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order, and each index must match the table:
        // bindings[7] is the animation_holder view because the table put it at slot 7. The 0 means
        // no observable fields are watched, which matches onFieldChange returning false.
        super(bindingComponent, root, 0
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[7]
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[1]
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[2]
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[11]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.TextView) bindings[15]
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[16]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ViewFlipper) bindings[0]
            );
        // Clears the ViewFlipper's tag before setRootTag attaches this binding to the root view.
        this.viewFlipper.setTag(null);
        setRootTag(root);
        // Runs last so every field is assigned before a rebind is requested.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value makes hasPendingBindings return true; requestRebind runs after
                // the lock is released.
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
        // Any id other than 2 returns false and leaves the model unchanged; a non-null value of
        // another type fails the cast, while null passes it.
        boolean variableSet = true;
        // 2 is the binding variable id of onboardingViewModel
        if (2 == variableId) {
            setOnboardingViewModel((com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setOnboardingViewModel(@Nullable com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel OnboardingViewModel) {
        // Only stores the reference; no dirty flag is set and no rebind is requested.
        this.mOnboardingViewModel = OnboardingViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears every flag and writes nothing into the views, so hasPendingBindings returns
            // false until invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }

    /* Flag for invalidateAll()/registered listeners. */
    private long mDirtyFlags = 0xffffffffffffffffL;
}
