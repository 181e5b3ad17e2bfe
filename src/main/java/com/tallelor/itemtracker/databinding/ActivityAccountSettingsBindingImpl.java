/*
 * Concrete binding for activity_account_settings. It locates every id-bearing view once through
 * mapBindings and stores them in the fields inherited from ActivityAccountSettingsBinding. Pending
 * work is tracked in a dirty-flag word guarded by synchronized(this). A static table assigns each
 * view id a slot in the array that mapBindings fills, with slot 0 for the root, and the private
 * constructor reads the slots back in the superclass parameter order. Construction ends by marking
 * work pending and requesting a rebind. executeBindings writes to no view, and setBaseViewModel
 * neither marks work pending nor requests a rebind, so attaching a view model leaves the views as
 * inflated.
 */
package com.tallelor.itemtracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;

public class ActivityAccountSettingsBindingImpl extends ActivityAccountSettingsBinding  {

    /**
     * No included layouts are tracked, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each R.id value to the slot in the bindings array where mapBindings stores the view
     * carrying that id. Slots 1 through 33 are used, and slot 0 is left for the root.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.main_appbar, 1);
        sViewsWithIds.put(R.id.main_collapsing, 2);
        sViewsWithIds.put(R.id.toolbar_account_settings, 3);
        sViewsWithIds.put(R.id.statistics_card_view, 4);
        sViewsWithIds.put(R.id.statistics_view, 5);
        sViewsWithIds.put(R.id.phone_rings_container, 6);
        sViewsWithIds.put(R.id.phone_rings, 7);
        sViewsWithIds.put(R.id.phone_rings_label, 8);
        sViewsWithIds.put(R.id.separator1, 9);
        sViewsWithIds.put(R.id.device_rings_container, 10);
        sViewsWithIds.put(R.id.device_rings, 11);
        sViewsWithIds.put(R.id.device_rings_label, 12);
        sViewsWithIds.put(R.id.separator2, 13);
        sViewsWithIds.put(R.id.separation_alert_view, 14);
        sViewsWithIds.put(R.id.separation_alerts, 15);
        sViewsWithIds.put(R.id.separator3, 16);
        sViewsWithIds.put(R.id.crowd_discovery_alert_view, 17);
        sViewsWithIds.put(R.id.crowd_tracked, 18);
        sViewsWithIds.put(R.id.alerts_card, 19);
        sViewsWithIds.put(R.id.ring_always_container, 20);
        sViewsWithIds.put(R.id.always_alert_title, 21);
        sViewsWithIds.put(R.id.ring_always_switch, 22);
        sViewsWithIds.put(R.id.notification_separator_view_1, 23);
        sViewsWithIds.put(R.id.vibrate_item, 24);
        sViewsWithIds.put(R.id.vibrate_mode_switch, 25);
        sViewsWithIds.put(R.id.general_card, 26);
        sViewsWithIds.put(R.id.groups, 27);
        sViewsWithIds.put(R.id.change_notifications, 28);
        sViewsWithIds.put(R.id.shake_to_send_feedback_container, 29);
        sViewsWithIds.put(R.id.shake_to_send_feedback_text, 30);
        sViewsWithIds.put(R.id.shake_to_send_feedback_mode_switch, 31);
        sViewsWithIds.put(R.id.change_password_title, 32);
        sViewsWithIds.put(R.id.sign_out_title, 33);
    }
    /**
     * The root CoordinatorLayout taken from slot 0. It has no public field, so only this class
     * holds it.
     */
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public ActivityAccountSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 34 is the array size: the root in slot 0 plus the 33 slots in sViewsWithIds. If the
        // table gains a higher slot, this count has to cover the largest slot plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 34, sIncludes, sViewsWithIds));
    }
    private ActivityAccountSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields are passed because nothing observable is watched. Each cast picks the
        // slot that sViewsWithIds gave that view's id; for example, alertsCard takes bindings[19]
        // because R.id.alerts_card maps to 19. A slot holding a view of another class throws
        // ClassCastException here.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[19]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[32]
            , (android.widget.LinearLayout) bindings[17]
            , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[18]
            , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[12]
            , (androidx.cardview.widget.CardView) bindings[26]
            , (android.widget.TextView) bindings[27]
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (com.google.android.material.appbar.CollapsingToolbarLayout) bindings[2]
            , (android.view.View) bindings[23]
            , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[7]
            , (android.widget.LinearLayout) bindings[6]
            , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[8]
            , (android.widget.RelativeLayout) bindings[20]
            , (android.widget.Switch) bindings[22]
            , (android.widget.LinearLayout) bindings[14]
            , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[15]
            , (android.view.View) bindings[9]
            , (android.view.View) bindings[13]
            , (android.view.View) bindings[16]
            , (android.widget.LinearLayout) bindings[29]
            , (android.widget.Switch) bindings[31]
            , (com.lb.auto_fit_textview.AutoResizeTextView) bindings[30]
            , (android.widget.TextView) bindings[33]
            , (androidx.cardview.widget.CardView) bindings[4]
            , (androidx.percentlayout.widget.PercentRelativeLayout) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (android.widget.RelativeLayout) bindings[24]
            , (android.widget.Switch) bindings[25]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Clears the plain tag the inflated root carried. setRootTag then stores this binding on
        // the root under the data binding key, which is where DataBindingUtil.getBinding looks for
        // it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first binding pass through requestRebind.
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

    /**
     * Only id 1 is recognised: the object is cast to BaseViewModel and stored, and the method
     * returns true. Any other id changes nothing and returns false. A non-null object of another
     * type passed with id 1 throws ClassCastException.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the id of the baseViewModel variable
        if (1 == variableId) {
            setBaseViewModel((com.tallelor.itemtracker.activity.viewmodels.BaseViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the reference only. It neither sets a dirty flag nor requests a rebind, so this call
     * refreshes no view.
     */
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
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set. Java runs this initializer after the superclass constructor and
     * before the constructor body, so the invalidateAll call in the constructor then replaces the
     * value with 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
