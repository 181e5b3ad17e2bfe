/*
 * Dialog fragment that offers to turn on item history for the item passed under ARG_ITEM. The
 * enable button records an analytics event, sets the item's setting to ON, notes that it was
 * enabled, reports the switch state to the listener and closes the dialog. Closing it any other
 * way sets the setting to OFF_ASKED and saves the item, so the decline is kept.
 */
package com.tallelor.itemtracker.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.utility.analytics.AnalyticsHelper;

import javax.inject.Inject;

public class ItemHistoryDialog extends DialogFragment {
    public static final String ARG_ITEM = "item";
    @Inject
    AnalyticsHelper analyticsHelper;
    private TrackrItem item;
    private OnItemHistoryEnabledListener onItemHistoryEnabledListener;

    public interface OnItemHistoryEnabledListener {
        void onItemHistoryEnabled(boolean switchChecked);
    }

    private boolean enabled = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fills analyticsHelper, which the enable button's handler needs.
        DaggerAndroid.inject(this);

        View root = View.inflate(getActivity(), R.layout.dialog_item_history, null);

        // the dialog
        Dialog dialog = new Dialog(getActivity(), R.style.TrackR_Dialog);
        dialog.setContentView(root);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_item_history, container, false);
        // Needs an arguments bundle that carries ARG_ITEM; onDismiss also reads this item.
        item = getArguments().getParcelable(ARG_ITEM);

        root.findViewById(R.id.button_enable_item_history).setOnClickListener(v -> {
            analyticsHelper.addEvent("Searching Usability", "Enabled", "Item History");
            item.setItemHistorySetting(TrackrItem.ItemHistorySetting.ON);
            enabled = true;
            // The listener must already be set through setOnItemHistoryEnabledListener when the
            // button is pressed.
            onItemHistoryEnabledListener.onItemHistoryEnabled(((Switch)root.findViewById(R.id.switch_item_history)).isChecked());
            dismiss();
        });

        root.findViewById(R.id.close).setOnClickListener(v -> dismiss());

        return root;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The enable handler sets enabled before calling dismiss, so that path skips the OFF_ASKED
        // write.
        if(!enabled) {
            item.setItemHistorySetting(TrackrItem.ItemHistorySetting.OFF_ASKED);
            item.save();
        }
        super.onDismiss(dialog);
    }

    public void setOnItemHistoryEnabledListener(OnItemHistoryEnabledListener onItemHistoryEnabledListener) {
        this.onItemHistoryEnabledListener = onItemHistoryEnabledListener;
    }
}
