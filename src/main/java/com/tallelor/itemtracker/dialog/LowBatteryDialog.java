/*
 * Shows a low-battery prompt only when the device's default locale equals Locale.US; for any other
 * locale show returns without doing anything. The positive button opens a fixed web address
 * through an ACTION_VIEW intent, and the negative button only closes the dialog.
 */
package com.tallelor.itemtracker.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.tallelor.itemtracker.R;

import java.util.Locale;

public class LowBatteryDialog {
    private static final Uri BATTERY_URI = Uri
            .parse("https://www.batteryprogram.example/battery-program/bravo/checkout/8f64998d4f75cc1b26be?utm_source=item_app&utm_medium=androidapp_LowBatteryButton&utm_campaign=androidapp_LowBatteryButton");

    public static void show(final Activity context) {
        // Locale.equals compares language, country and variant, so en_GB or es_US defaults do not
        // match and no dialog is shown.
        if (Locale.US.equals(Locale.getDefault())) {
            TrackRAlertDialog batteryDialog = new TrackRAlertDialog();
            final Resources r = context.getResources();

            batteryDialog.setTitle(r.getString(R.string.low_battery));
            batteryDialog.setMessage(r.getString(R.string.low_battery_message));

            batteryDialog.setPositiveButton(r.getString(R.string.learn_more), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, final int id) {

                    Intent browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(BATTERY_URI);

                    // The activity passed to show is captured by this listener and is used to
                    // launch the viewer before the dialog closes.
                    context.startActivity(browser);
                    dialog.dismiss();
                }
            });

            batteryDialog.setNegativeButton(r.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int id) {

                    dialog.dismiss();
                }
            });

            // The cast requires the caller to pass a FragmentActivity, otherwise a
            // ClassCastException is thrown. The null tag adds the dialog without a tag for later
            // lookup.
            batteryDialog.show(((androidx.fragment.app.FragmentActivity) context).getSupportFragmentManager(), null);
        }
    }
}
