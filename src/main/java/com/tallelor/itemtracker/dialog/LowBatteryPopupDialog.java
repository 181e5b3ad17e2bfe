/*
 * Bottom-anchored popup that warns that a tracker's battery is low or critical and offers to order
 * a replacement. checkAndShowLowBatteryPopup decides whether to show it. For each tracker it keeps
 * in preferences the band that was last shown, so each band is shown once until the level rises
 * above 90. The caller sets the item and a click listener on the new fragment before showing it.
 * The order button hands control to BatteryReplacementProgram, which fetches eligibility or opens
 * the order or issue screen.
 */
package com.tallelor.itemtracker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.prefs.Preferences;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.DeviceSelectorFragment;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.utility.BatteryUtils;

/**
 * Dialog for Alerting users that an item's battery level is low.
 */

public class LowBatteryPopupDialog extends DialogFragment implements View.OnClickListener{
    private static final String LOG_TAG = LowBatteryPopupDialog.class.getSimpleName();
    /**
     * The tracker id is appended to this prefix, giving one stored band per tracker: 0 for none,
     * 35 for low, 25 for critical.
     */
    public static final String KEY_DISPLAYED_BATTERY_POPUP = "DISPLAYED_BATTERY_POPUP_";

    private LinearLayout linearlayoutDismiss;
    private Button buttonOrderBattery;
    private TextView textviewLowBatteryWarning;
    private ImageView imageviewBattery;
    private TextView textviewLowBatteryDescription;

    /**
     * Kept from onCreateDialog so that onClick can pass it to the listener as the DialogInterface.
     */
    private Dialog dialog;
    private TrackrItem item;
    private DialogInterface.OnClickListener onClickListener;

    /**
     * Hides the title bar; a theme of 0 keeps the default theme.
     */
    public LowBatteryPopupDialog() {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public static void checkAndShowLowBatteryPopup(AppCompatActivity activity, TrackrItem item, BatteryReplacementProgram.ILowBatteryDialog ILowBatteryDialogRequest) {
        final int batteryLevel = item.getBatteryLevel();
        Preferences prefs = new Preferences(TrackrApp.getAppContext(), "com.tallelor.itemtrackr.provider.prefs", TrackrApp.getAppContext().getPackageName() + ".prefs");
        Preferences.Editor editor = prefs.edit();

        // Should not show dialog
        if (batteryLevel > 90) {
            editor.putLong(KEY_DISPLAYED_BATTERY_POPUP +
                    item.getTrackrId(), 0);
            editor.apply();

        } else {
            // If Dialog has been shown for current battery level range before. Check to see if dialog needed for new range
            int lastDismissedlowBatteryPopupValue = (int) prefs.getLong(KEY_DISPLAYED_BATTERY_POPUP + item.getTrackrId(), 0);

            // Only show the popup for the currently selected item
            if (!item.getTrackrId().equalsIgnoreCase(DeviceSelectorFragment.getSelectedTrackrId())) {
                return;
            }

            // A critical level shows the popup unless critical was already shown; a low level
            // shows it unless low or critical was shown. Example, if 30 falls in LOW and 20 in
            // CRITICAL: stored 0 and level 30 shows it and stores 35; level 20 then sees 35, shows
            // it again and stores 25; back at 30, the stored 25 stops the low popup.
            if ((BatteryUtils.BatteryRange.getBatteryRange(batteryLevel).equals(BatteryUtils.BatteryRange.CRITICAL_BATTERY) && lastDismissedlowBatteryPopupValue != 25)
                    || (BatteryUtils.BatteryRange.getBatteryRange(batteryLevel).equals(BatteryUtils.BatteryRange.LOW_BATTERY) && lastDismissedlowBatteryPopupValue != 35 && lastDismissedlowBatteryPopupValue != 25)) {
                int currentBatteryRange;
                // The stored value comes from these fixed cutoffs, not from the range checked
                // above; a level above 35 stores 0, so the next check may show the popup again.
                if (batteryLevel <= 25) {
                    currentBatteryRange = 25;
                } else if (batteryLevel <= 35) {
                    currentBatteryRange = 35;
                } else {
                    currentBatteryRange = 0;
                }
                // A finishing or destroyed activity gets no popup, and nothing is recorded.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    LowBatteryPopupDialog dialog = new LowBatteryPopupDialog();
                    dialog.setItem(item);
                    // Each press builds a new BatteryReplacementProgram for this activity and
                    // item.
                    dialog.setOnClickListener((dialogInterface, i) ->
                            new BatteryReplacementProgram(activity, ILowBatteryDialogRequest, item).requestShowLowBatteryDialog());
                    try {
                        dialog.show(activity.getSupportFragmentManager(), null);
                        // The band is saved only after show returns; if show throws
                        // IllegalStateException, the error is logged, nothing is stored, and a
                        // later check can try again.
                        editor.putLong(KEY_DISPLAYED_BATTERY_POPUP + item.getTrackrId(), currentBatteryRange);
                        editor.apply();
                    } catch (IllegalStateException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // Anchors the window to the bottom edge and stretches it across the full width.
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (item == null) {
            // Rebuilt by the fragment manager after a rotation or a restart, without the item and
            // listener that checkAndShowLowBatteryPopup set, so the popup is closed.
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.fragment_low_battery_alert, container, false);

        linearlayoutDismiss = (LinearLayout) v.findViewById(R.id.linearlayout_dismiss);
        buttonOrderBattery = (Button) v.findViewById(R.id.button_order_battery);
        textviewLowBatteryWarning = (TextView) v.findViewById(R.id.textview_low_battery_warning);
        imageviewBattery = (ImageView) v.findViewById(R.id.imageview_battery);
        textviewLowBatteryDescription = (TextView) v.findViewById(R.id.textview_low_battery_description);

        linearlayoutDismiss.setOnClickListener(this);
        buttonOrderBattery.setOnClickListener(this);

        Context ctx = getContext();
        if(ctx != null) {
            GradientDrawable buttonBackground = (GradientDrawable) buttonOrderBattery.getBackground();
            // Only CRITICAL and LOW set the icon, texts and button color here; any other range
            // keeps the layout's defaults.
            if(BatteryUtils.BatteryRange.getBatteryRange(item.getBatteryLevel()) == BatteryUtils.BatteryRange.CRITICAL_BATTERY) {
                // CRITICAL
                imageviewBattery.setImageResource(R.drawable.battery25);
                textviewLowBatteryWarning.setTextColor(ContextCompat.getColor(ctx, R.color.red_soft));
                textviewLowBatteryWarning.setText(R.string.critical_battery_warning);
                textviewLowBatteryDescription.setText(R.string.critical_battery_popup_description);
                buttonBackground.setColor(ContextCompat.getColor(ctx, R.color.red_soft));
            } else if (BatteryUtils.BatteryRange.getBatteryRange(item.getBatteryLevel()) == BatteryUtils.BatteryRange.LOW_BATTERY) {
                // LOW
                imageviewBattery.setImageResource(R.drawable.battery50);
                textviewLowBatteryWarning.setTextColor(ContextCompat.getColor(ctx, R.color.orange_light));
                textviewLowBatteryWarning.setText(R.string.low_battery_warning);
                textviewLowBatteryDescription.setText(R.string.low_battery_popup_description);
                buttonBackground.setColor(ContextCompat.getColor(ctx, R.color.orange_light));
            }
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view == linearlayoutDismiss) {
            dismiss();
        } else if (view == buttonOrderBattery) {
            // Reported as the positive button, with the dialog kept from onCreateDialog; the
            // listener must already be set, as checkAndShowLowBatteryPopup does.
            onClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
            dismiss();
        }
    }

    public void setItem(TrackrItem item) {
        this.item = item;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.onClickListener = listener;
    }
}
