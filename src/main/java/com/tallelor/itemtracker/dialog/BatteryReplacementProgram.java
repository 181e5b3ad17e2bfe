/*
 * Decides, for one tracker item, whether to open the free-battery order screen or the battery
 * replacement issue screen, and asks the server for eligibility first when the item has no stored
 * URL yet. requestShowLowBatteryDialog checks the network, then either opens a screen at once or
 * sets shouldShowLowBatteryDialog and starts the fetch through updateEligibility. When the fetch
 * finishes, onPostExecute writes a URL or a marker into the item's free battery URL field, informs
 * the host listener, and opens the screen if the flag is set.
 */
package com.tallelor.itemtracker.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.BatteryOrderActivity;
import com.tallelor.itemtracker.activity.BatteryReplacementIssueActivity;
import com.tallelor.itemtracker.activity.home.InternetConnectivityStateListener;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.utility.BatteryUtils;

public class BatteryReplacementProgram {
    /**
     * Value the server sends in the battery field instead of a level; onPostExecute treats it as
     * "already ordered".
     */
    private static final int BATTERY_URL_ORDERED = -2;
    /**
     * This marker and the one below take the place of a real URL in the item's free battery URL
     * field, so that one string holds a URL, "ordered" or "ineligible".
     */
    public static final String FREE_BATTERY_IS_ORDERED = "FREE_BATTERY_IS_ORDERED";
    private static final String INELIGIBLE_FOR_FREE_BATTERY = "INELIGIBLE_FOR_FREE_BATTERY";
    /**
     * Set only by requestShowLowBatteryDialog, so a fetch started by a direct updateEligibility
     * call updates the item without opening a screen.
     */
    private boolean shouldShowLowBatteryDialog;
    private final AppCompatActivity activity;
    private ILowBatteryDialog iLowBatteryDialog;
    private TrackrItem trackrItem;

    public interface ILowBatteryDialog {
        void onFreeBatteryEligibilityResult(TrackrItem trackrItem);

        void setBatteryReplacementUrlTask(AsyncTask asyncTask);

        void onBatteryUpdate(TrackrItem trackrItem, int i);
    }

    public BatteryReplacementProgram(AppCompatActivity activity, ILowBatteryDialog iLowBatteryRequest, TrackrItem trackrItem) {
        this.activity = activity;
        this.iLowBatteryDialog = iLowBatteryRequest;
        this.trackrItem = trackrItem;
    }

    /**
     * With no network, only a toast is shown. An empty URL means eligibility is unknown, so the
     * fetch runs and opens the screen when it finishes; any stored value, markers included, opens
     * the screen at once.
     */
    public void requestShowLowBatteryDialog() {
        if (!InternetConnectivityStateListener.isNetworkAvailable()) {
            Toast.makeText(activity, activity.getString(R.string.valid_internet_connection_needed), Toast.LENGTH_LONG).show();
        } else if (trackrItem.getFreeBatteryUrl().isEmpty()) {
            shouldShowLowBatteryDialog = true;
            updateEligibility();
        } else {
            showLowBatteryDialog();
        }
    }

    private void showLowBatteryDialog() {
        // Nothing opens once the item reports the battery as ordered; the ineligible marker or a
        // still empty URL leads to the issue screen, and any other value goes to the order screen
        // as the URL extra.
        if (!trackrItem.isBatteryOrdered()) {
            if ( trackrItem.getFreeBatteryUrl().equalsIgnoreCase(INELIGIBLE_FOR_FREE_BATTERY) || trackrItem.getFreeBatteryUrl().isEmpty() ) {
                Intent batteryReplacementIssue = new Intent(activity, BatteryReplacementIssueActivity.class);
                activity.startActivity(batteryReplacementIssue);
            } else {
                Intent batteryOrder = new Intent(activity, BatteryOrderActivity.class);
                batteryOrder.putExtra("URL", trackrItem.getFreeBatteryUrl());
                activity.startActivity(batteryOrder);
            }
            activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
        }
    }

    public void updateEligibility() {
        // The fetch starts only when the item's current level is inside the eligibility threshold
        // and the network is up; otherwise no task runs and no callback fires.
        if (BatteryUtils.BatteryRange.isBatteryRangeInLowBatteryEligibilityThreshold(trackrItem.getBatteryLevel()) && InternetConnectivityStateListener.isNetworkAvailable()) {
            BatteryReplacementUrlTask batteryReplacementUrlTask = new BatteryReplacementUrlTask();
            iLowBatteryDialog.setBatteryReplacementUrlTask(batteryReplacementUrlTask);
            batteryReplacementUrlTask.execute(trackrItem);
        }
    }

    private class BatteryReplacementUrlTask extends AsyncTask<TrackrItem, Void, Bundle> {
        protected Bundle doInBackground(TrackrItem... params) {
            TrackrUser trackrUser = TrackrUser.getCurrentUser(TrackrApp.getAppContext());
            // With no signed-in user, the token is null. The tracker id comes from the program's
            // own item, not from params.
            return CrowdClient.retrieveTrackerWithUserToken((trackrUser!=null ? trackrUser.getAuthToken(TrackrApp.getAppContext()) : null), trackrItem.getTrackrId());
        }

        protected void onPostExecute(Bundle bundle) {
            // A null or empty result leaves the item unchanged and skips the callbacks.
            if (bundle != null && !bundle.isEmpty()) {
                Float updateBatteryLevel = null;
                String batteryOrderUrl = null;
                if (bundle.containsKey("battery")) {
                    updateBatteryLevel = bundle.getFloat("battery");
                }
                if (bundle.containsKey("batteryOrderUrl")) {
                    batteryOrderUrl = bundle.getString("batteryOrderUrl");
                }
                // A URL together with a level inside the threshold wins, and the level is cast to
                // int, so 24.9 is checked as 24. Otherwise a level of exactly -2.0 marks the
                // battery as ordered, and anything else, such as a missing URL, is marked
                // ineligible.
                if (batteryOrderUrl != null && updateBatteryLevel != null && BatteryUtils.BatteryRange.isBatteryRangeInLowBatteryEligibilityThreshold((int) updateBatteryLevel.floatValue())) {
                    trackrItem.setFreeBatteryUrl(batteryOrderUrl);
                } else if (updateBatteryLevel != null && updateBatteryLevel.floatValue() == (float) BATTERY_URL_ORDERED) {
                    trackrItem.setFreeBatteryUrl(FREE_BATTERY_IS_ORDERED);
                } else {
                    trackrItem.setFreeBatteryUrl(INELIGIBLE_FOR_FREE_BATTERY);
                }
                // The screen opens only if a host listener exists and the fetch came from
                // requestShowLowBatteryDialog.
                if (iLowBatteryDialog != null) {
                    iLowBatteryDialog.onFreeBatteryEligibilityResult(trackrItem);
                    if (shouldShowLowBatteryDialog) {
                        showLowBatteryDialog();
                    }
                }
            }
        }
    }
}
