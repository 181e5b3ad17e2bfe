/*
 * Shows and edits the settings of one tracked item, whose address arrives as an intent extra:
 * name, icon, separation and crowd-locate alerts, alarm sound and duration, battery and firmware
 * status, and removal. onResume reloads the item and starts UpdateTrackrItemTask, which fills the
 * views and starts a timer that keeps asking the bound service for connection state and signal
 * strength; onPause stops all of that and saves the item. The service answers through the listener
 * interfaces, and onConnectionStateUpdate caches the state that the toggle handlers and the
 * firmware tap read. Picking an alarm sound runs through the permission and activity-result
 * callbacks into SetAlarmTask, and removal runs through StopTrackingTask, which waits for a local
 * broadcast.
 */
package com.tallelor.itemtracker.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.IntentChecker;
import com.tallelor.common.Log;
import com.tallelor.common.PermissionChecker;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.InternetConnectivityStateListener;
import com.tallelor.itemtracker.databinding.ActivityItemSettingsBinding;
import com.tallelor.itemtracker.dialog.BatteryReplacementProgram;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.utility.ViewFadeDrawable;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItemConnectionStateListener;
import com.tallelor.trackr.TrackrItemFirmwareVersionListener;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.utility.BatteryUtils;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public class ItemSettingsActivity extends AppCompatActivity
        implements TrackrItemFirmwareVersionListener, TrackrItemConnectionStateListener, TextWatcher, BatteryReplacementProgram.ILowBatteryDialog, View.OnClickListener {

    public static final String LOG_TAG = "ItemSettingsActivity";

    public static final String EXTRA_ITEM_ADDRESS = "com.tallelor.itemtracker.activity.itemsettingsactivity.extra.item_address";
    /**
     * Request code that ties the audio picker's result back to onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_SONG = 1297;
    private final TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
    /**
     * Counts taps on the firmware row; three taps start a firmware read, and the count is reset on
     * every resume.
     */
    private int firmwareVersionTaps;
    private UpdateTrackrItemTask updateTrackrItemTask;
    private SetAlarmTask setAlarmTask;
    private StopTrackingTask stopTrackingTask;
    /**
     * When true, updateTrackrItem reloads the item from the intent extra; it is false only while
     * SetAlarmTask owns the current item object.
     */
    private boolean refreshTrackrItem = true;

    /**
     * Period in milliseconds between background requests for connection state and signal strength.
     */
    private static final int ITEM_DATA_REQUEST_PERIOD = 10000;

    private static final int PERMISSION_REQUEST_STORAGE = 20;

    @Inject GCMRegistrationPreference gcmRegistration;

    /**
     * Last state delivered for this item by onConnectionStateUpdate; null until the first delivery
     * after a resume, because onPause clears it.
     */
    private TrackrItem.ConnectionState connectionState;
    private Timer requestItemDataTimer;

    @Inject SeparationAlertsPreference separationAlertsPref;

    @Inject AnalyticsHelper analyticsHelper;

    TrackrItem trackrItem;
    ActivityItemSettingsBinding b;
    ProgressBar progressBar;

    private AsyncTask batteryReplacementUrlTask;
    private Toast toast;

    private TrackRAlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so the preference and analytics fields are set
        // before any callback can use them.
        DaggerAndroid.inject(this);

        super.onCreate(savedInstanceState);

        b = DataBindingUtil.setContentView(this, R.layout.activity_item_settings);

        b.containerFirmware.setOnClickListener(this);
        b.containerBattery.setOnClickListener(this);
        b.buttonCustomizeAlerts.setOnClickListener(this);
        b.containerIcon.setOnClickListener(this);
        b.buttonStopTracking.setOnClickListener(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        trackrServiceClient.setFirmwareVersionListener(this);
        trackrServiceClient.setItemConnectionStateListener(this);

        progressBar = b.progressBar;

        b.iconBattery.setImageResource(R.drawable.battery_unknown);
        b.iconBattery.setVisibility(View.VISIBLE);
        b.valueBattery.setText(R.string.unknown);
        b.valueBattery.setVisibility(View.VISIBLE);

        b.deviceName.addTextChangedListener(this);

        // Inside these lambdas the parameter b is the switch's checked value, which shadows the
        // binding field b.
        b.switchCrowdLocateNotifications.setOnCheckedChangeListener((compoundButton, b) -> ItemSettingsActivity.this.onToggleNotificationAlertSwitch(b));
        b.switchDeviceSeparationAlerts.setOnCheckedChangeListener((compoundButton, b) -> ItemSettingsActivity.this.onToggleDeviceAlertSwitch(b));
        b.switchPhoneSeparationAlerts.setOnCheckedChangeListener((compoundButton, b) -> ItemSettingsActivity.this.onTogglePhoneAlertSwitch(b));

        b.sliderCustomizeAlerts.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider can report changes before the item has loaded, so changes are ignored
                // until trackrItem is set.
                if (trackrItem != null) {
                    ItemSettingsActivity.this.onSlideAlertDurationSeekbar(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextView versionName = (TextView) findViewById(R.id.label_version);
        versionName.setText("4.1.0");
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.tallelor.common.Log.d(LOG_TAG, "onStart");

        trackrServiceClient.bind(getApplicationContext());
    }

    @Override
    protected void onStop() {

        if (batteryReplacementUrlTask != null) {
            batteryReplacementUrlTask.cancel(false);
            batteryReplacementUrlTask = null;
        }

        // Local changes are pushed to the remote store before the service is unbound.
        PhSyncService.pushImmediatelyLocalToRemote(this);
        trackrServiceClient.unbind(getApplicationContext());

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.tallelor.common.Log.d(LOG_TAG, "onResume");

        // Reloads the item and starts the task that refreshes every view, which also restarts the
        // periodic data timer.
        updateTrackrItem();

        firmwareVersionTaps = 0;

        if (trackrItem != null) {
            // The battery-replacement eligibility check runs only for the owner of the item and
            // only when the network is available.
            if (trackrItem.isOwner(TrackrUser.getCurrentUser(this)) && InternetConnectivityStateListener.isNetworkAvailable()) {
                BatteryReplacementProgram program = new BatteryReplacementProgram(this, this, trackrItem);
                program.updateEligibility();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.tallelor.common.Log.d(LOG_TAG, "onPause");

        // Stops the periodic data requests started by UpdateTrackrItemTask.
        if (requestItemDataTimer != null) {
            requestItemDataTimer.cancel();
        }

        if (updateTrackrItemTask != null) {
            updateTrackrItemTask.cancel(true);
            updateTrackrItemTask = null;
        }

        if (setAlarmTask != null) {
            setAlarmTask.cancel(true);
            setAlarmTask = null;
            // A cancelled SetAlarmTask never reaches onPostExecute, so the reload flag is restored
            // here; otherwise the next resume would keep a stale item.
            refreshTrackrItem = true;
        }

        if (stopTrackingTask != null) {
            stopTrackingTask.cancel();
            stopTrackingTask = null;
        }

        if (trackrItem != null) {
            trackrItem.save();
        }
        // With the state cleared, the device and crowd-locate toggle handlers return early until
        // the service reports again, so setting switches while the views are refilled does not
        // send commands to the item.
        connectionState = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Plays the slide animation for leaving this screen instead of the default transition.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit to the name field is copied to the item at once; it is saved when the screen
        // pauses.
        onChangeDeviceName();
    }

    private void showFirstTimeToast() {
        Toast.makeText(this, R.string.toggle_alert_interference_notice, Toast.LENGTH_LONG).show();
        // Clears the flag so the interference notice is shown only once across both alert
        // switches.
        separationAlertsPref.setIsFirstTime(false);
    }

    private void onToggleNotificationAlertSwitch(boolean isChecked) {
        // Without notifications enabled, a dialog asks for them first; OK enables them and runs
        // this handler again with the same value, and No only records that they stay off.
        if (!gcmRegistration.areNotificationsEnabled()) {
            TrackRAlertDialog dialog = new TrackRAlertDialog();
            dialog.setTitle(getString(R.string.permissions_request_push_notifications));
            dialog.setMessage(getString(R.string.permission_request_notification_message));
            dialog.setNotDismissible();
            dialog.setPositiveButton(getString(android.R.string.ok), (dialog1, selection) -> {
                gcmRegistration.setIsNotificationsEnabled(true);
                onToggleNotificationAlertSwitch(isChecked);
            });
            dialog.setNegativeButton(getString(android.R.string.no), (dialog1, selection) -> gcmRegistration.setIsNotificationsEnabled(false));

            dialog.show(getSupportFragmentManager(), null);

            // The switch keeps the value the user chose while the dialog is open.
            b.switchCrowdLocateNotifications.setChecked(isChecked);
        } else {
            // With no known connection state the choice is left on the switch and nothing is
            // written to the item.
            if (connectionState == null) {
                b.switchCrowdLocateNotifications.setChecked(isChecked);
                return;
            }

            if (trackrItem != null) {
                if (trackrServiceClient.isConnected()) {
                    try {
                        // The decision below uses connectionState as last delivered to
                        // onConnectionStateUpdate, not a value returned by this request.
                        trackrServiceClient.requestItemConnectionState(trackrItem);
                        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG, "connectionState: " + connectionState);
                        }
                        // Crowd-locate mode is the lost flag: while the item is not connected,
                        // switching on marks it lost and switching off clears it; while it is
                        // connected it is always cleared and the switch is forced off, with a
                        // notice if the user tried to switch it on.
                        if (connectionState != TrackrItem.ConnectionState.CONNECTED) {
                            if (isChecked) {
                                if (!trackrItem.isLost()) {
                                    trackrItem.setIsLost(true);
                                    trackrItem.save();
                                }
                                b.switchCrowdLocateNotifications.setChecked(true);
                            } else {
                                if (trackrItem.isLost()) {
                                    trackrItem.setIsLost(false);
                                    trackrItem.save();
                                }
                                b.switchCrowdLocateNotifications.setChecked(false);
                            }
                        } else {
                            if (isChecked) {
                                if (trackrItem.isLost()) {
                                    trackrItem.setIsLost(false);
                                    trackrItem.save();
                                }
                                b.switchCrowdLocateNotifications.setChecked(false);
                                Toast.makeText(this, R.string.device_is_already_connected, Toast.LENGTH_LONG).show();
                            } else {
                                if (trackrItem.isLost()) {
                                    trackrItem.setIsLost(false);
                                    trackrItem.save();
                                }
                                b.switchCrowdLocateNotifications.setChecked(false);
                            }
                        }
                    } catch (Exception e) {
                        if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            Log.w(LOG_TAG, "Could not retrieve item's connection state", e);
                        }
                        b.switchCrowdLocateNotifications.setChecked(isChecked);
                    }
                } else {
                    b.switchCrowdLocateNotifications.setChecked(isChecked);
                }
            } else {
                b.switchCrowdLocateNotifications.setChecked(isChecked);
            }
        }
    }

    private void onToggleDeviceAlertSwitch(boolean isChecked) {
        // With no known connection state the switch change is ignored, which is what keeps view
        // refreshes from writing alert settings.
        if (connectionState == null) {
            return;
        }

        if (isChecked) {
            // Switching on needs the bound service; if the service is not connected nothing is
            // sent and the switch stays on.
            if (trackrServiceClient.isConnected()) {
                TrackrItem.AlertSetting newAlertSetting = TrackrItem.AlertSetting.THREE_RINGS;
                try {
                    trackrServiceClient.requestItemConnectionState(trackrItem);
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.d(LOG_TAG, "connectionState: " + connectionState);
                    }
                    // Any state other than DISCONNECTED counts as reachable here; a disconnected
                    // item gets the switch turned back off and a prompt to connect.
                    if (connectionState != TrackrItem.ConnectionState.DISCONNECTED) {
                        trackrServiceClient.setItemAlertSetting(trackrItem, newAlertSetting);
                        trackrItem.save();
                    } else {
                        b.switchDeviceSeparationAlerts.setChecked(false);

                        Toast.makeText(this, R.string.ensure_device_is_connected, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                        Log.w(LOG_TAG, "Could not set alert", e);
                    }
                    b.switchDeviceSeparationAlerts.setChecked(false);
                }

                if (separationAlertsPref.isFirstTime()) {
                    showFirstTimeToast();
                }
            }
        } else {
            // Switching off sends NONE whether or not the service reports the item as connected;
            // failures are only logged.
            TrackrItem.AlertSetting newAlertSetting = TrackrItem.AlertSetting.NONE;
            try {
                trackrServiceClient.setItemAlertSetting(trackrItem, newAlertSetting);
                trackrItem.save();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Could not set alert", e);
                }
            }
        }
    }

    private void onTogglePhoneAlertSwitch(boolean enabled) {
        if (trackrItem != null) {
            // The slider thumb, enabled state and progress tint follow the switch, matching what
            // UpdateTrackrItemTask sets when the screen loads.
            if (enabled) {
                analyticsHelper.addEvent("Device Settings", "Phone Alert Toggle", "On");
                b.sliderCustomizeAlerts.setThumb(ContextCompat.getDrawable(this, R.drawable.slider_thumb));
                if (separationAlertsPref.isFirstTime()) {
                    showFirstTimeToast();
                }
            } else {
                analyticsHelper.addEvent("Device Settings", "Phone Alert Toggle", "Off");
                b.sliderCustomizeAlerts.setThumb(ContextCompat.getDrawable(this, R.drawable.slider_thumb_disabled));
            }
            trackrItem.setIsAudibleAlarmEnabled(enabled);
            b.sliderCustomizeAlerts.setEnabled(enabled);

            // Grey out the seekBar's progress while it is disabled
            if (enabled) {
                b.sliderCustomizeAlerts.getProgressDrawable().clearColorFilter();
            } else {
                b.sliderCustomizeAlerts.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN));
            }
            trackrItem.save();
        }
    }

    private void onChangeDeviceName() {
        if (trackrItem != null) {
            String defaultName = trackrItem.getIcon() != null ? trackrItem.getIcon().getDefaultName(getApplicationContext()) : null;
            String newDeviceName = b.deviceName.getText().toString();

            // An empty name or one equal to the icon's default name is stored as null, so with a
            // default name of Keys, typing Keys stores no custom name.
            if (newDeviceName.isEmpty() || Objects.equals(defaultName, newDeviceName)) {
                trackrItem.setName(null);
            } else {
                trackrItem.setName(newDeviceName);
            }
        }
    }

    private void onSlideAlertDurationSeekbar(int progress) {
        analyticsHelper.addEvent("Device Settings", "Phone Alert Duration Changed", Integer.toString(progress));
        // The slider position is stored directly as the alarm duration; the seconds string is a
        // MessageFormat pattern with the position as its only argument.
        trackrItem.setAudibleAlarmDuration(progress);
        b.labelCustomizeAlerts.setText(MessageFormat.format(getString(R.string.seconds), progress));
        trackrItem.save();
    }

    private void setAlert(int selection) {

        // Selection is the index into the items set in onClick: 1 is the custom entry and opens
        // the audio picker, and any other index restores the default alarm sound.
        switch (selection) {
            case 1:
                if (!PermissionChecker.isStoragePermissionGranted(this)) {
                    // Without storage permission the picker is not opened here;
                    // onRequestPermissionsResult opens it if the permission is granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
                } else {
                    if (IntentChecker.isIntentAvailable(getApplicationContext(), Intent.ACTION_PICK)) {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        // The picker is started only if some activity resolves the intent;
                        // otherwise a notice is shown.
                        if (intent.resolveActivity(this.getApplicationContext().getPackageManager()) != null) {
                            startActivityForResult(intent, REQUEST_CODE_PICK_SONG);
                        } else {
                            Log.w(LOG_TAG, "Media picker not found");
                            Toast.makeText(getApplicationContext(), R.string.media_picker_not_available, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            default:
                trackrItem.setAudibleAlarmUri(TrackrItem.DEFAULT_AUDIBLE_ALARM_URI);
                trackrItem.save();
                break;
        }
    }

    @Override
    public void onBatteryUpdate(TrackrItem trackrItem, int newBatteryLevel) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onBatteryUpdate(..., " + newBatteryLevel + ")");
        }

        // Updates for other items are ignored; the level is mapped to a range and each range picks
        // the icon and text shown.
        if (this.trackrItem != null && this.trackrItem.equals(trackrItem)) {
            BatteryUtils.BatteryRange batteryRange = BatteryUtils.BatteryRange.getBatteryRange(newBatteryLevel);

            switch (batteryRange) {
                case ORDERED:
                    b.headerBattery.setText(R.string.battery_ordered);
                    b.valueBattery.setVisibility(View.GONE);
                    break;
                case LOW_BATTERY:
                    analyticsHelper.addEvent("Battery", "Low Battery");
                    b.iconBattery.setImageResource(R.drawable.battery50);
                    b.valueBattery.setVisibility(View.GONE);
                    break;
                case CRITICAL_BATTERY:
                    analyticsHelper.addEvent("Battery", "Low Battery");
                    b.iconBattery.setImageResource(R.drawable.battery25);
                    b.valueBattery.setText(R.string.tap_to_replace);
                    b.valueBattery.setVisibility(View.VISIBLE);
                    break;
                case HIGH_BATTERY:
                    b.iconBattery.setImageResource(R.drawable.battery_full);
                    b.valueBattery.setVisibility(View.GONE);
                    break;
                default:
                    b.iconBattery.setImageResource(R.drawable.battery_unknown);
                    b.valueBattery.setText(R.string.unknown);
                    b.valueBattery.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onFreeBatteryEligibilityResult(TrackrItem trackrItem) {
        if (trackrItem != null) {
            // Results are matched to this screen's item by id, ignoring case.
            if (this.trackrItem != null && trackrItem.getTrackrId().equalsIgnoreCase(this.trackrItem.getTrackrId())) {
                // Unless a free battery is already ordered, the battery row invites the user to
                // tap for a replacement.
                if (!trackrItem.getFreeBatteryUrl().equalsIgnoreCase("FREE_BATTERY_IS_ORDERED")) {
                    b.headerBattery.setText(R.string.battery);
                    b.valueBattery.setText(R.string.tap_to_replace);
                    b.valueBattery.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onFirmwareVersionRead(TrackrItem trackrItem, String firmwareVersion) {
        // A null version leaves the spinner showing.
        if (firmwareVersion != null) {
            b.valueFirmware.setVisibility(View.VISIBLE);
            b.spinnerFirmware.setVisibility(View.GONE);
            b.spacerFirmware.setVisibility(View.GONE);
            b.valueFirmware.setText(firmwareVersion);
        }
    }

    /**
     * Runs on the timer thread every ITEM_DATA_REQUEST_PERIOD milliseconds as well as on the UI
     * thread.
     */
    private void requestItemDataUpdate() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "requestItemDataUpdate()");
        }

        if (trackrServiceClient.isConnected()) {
            try {
                trackrServiceClient.requestItemConnectionState(trackrItem);
                // The signal-strength request is skipped only when the cached state is
                // DISCONNECTED; a null state still sends it.
                if (connectionState != TrackrItem.ConnectionState.DISCONNECTED) {
                    trackrServiceClient.requestItemRssiUpdate(trackrItem);
                }
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Could not request device settings states", e);
                }
            }
        }
    }

    @Override
    public void onConnectionStateUpdate(TrackrItem trackrItem, TrackrItem.ConnectionState connectionState) {
        // The service reports every item, so only updates for this screen's item are cached.
        if (trackrItem != null && trackrItem.equals(this.trackrItem)) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onConnectionStateUpdate(thisItem, " + connectionState + ")");
            }

            this.connectionState = connectionState;
        } else {
            Log.v(LOG_TAG, "onConnectionStateUpdate for other item");
        }
    }

    /**
     * Synchronized because StopTrackingTask calls it from its broadcast callback.
     */
    synchronized void clearOverlay() {
        b.container.getOverlay().clear();
    }

    private void updateTrackrItem() {
        // While SetAlarmTask is writing the picked sound, the current item object is kept instead
        // of being reloaded from the extra.
        if (refreshTrackrItem) {
            if (getIntent().hasExtra(EXTRA_ITEM_ADDRESS)) {
                String address = getIntent().getStringExtra(EXTRA_ITEM_ADDRESS);
                trackrItem = TrackrItem.getTrackrItem(address);
                // An unknown address or a missing extra closes the screen, but the update task
                // still starts and, finding no item, cancels itself.
                if (trackrItem == null) {
                    finish();
                }
            } else {
                finish();
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Started without TrackrItem extra");
                }
            }
        }
        updateTrackrItemTask = new UpdateTrackrItemTask();
        updateTrackrItemTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent fileIntent = null;

        switch (requestCode) {
            case REQUEST_CODE_PICK_SONG:
                // onActivityResult runs before onResume, so clearing the flag here stops the
                // following resume from replacing the item SetAlarmTask is about to write.
                if (resultCode == RESULT_OK) {
                    // Start the SetAlarmTask
                    fileIntent = data;
                    refreshTrackrItem = false;
                    setAlarmTask = new SetAlarmTask();
                    setAlarmTask.execute(fileIntent);
                }
                break;
        }
        // Cleared for every result, whichever request it answers.
        alertDialog = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0) {
                    List<String> permissionList = Arrays.asList(permissions);
                    // The result arrays are matched by position, so the grant result is read at
                    // the index where READ_EXTERNAL_STORAGE appears among the permissions.
                    if (permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (grantResults[permissionList.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)] == PackageManager.PERMISSION_GRANTED) {
                            if (IntentChecker.isIntentAvailable(getApplicationContext(), Intent.ACTION_PICK)) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, REQUEST_CODE_PICK_SONG);
                            }
                        }
                    }
                }
        }
    }

    @Override
    public void setBatteryReplacementUrlTask(AsyncTask task) {
        // Stored so onStop can cancel the battery-replacement request the dialog started.
        batteryReplacementUrlTask = task;
    }

    private void makeAndShowToast(Context context, String text, int duration) {
        // Cancelling the previous toast keeps quick repeated taps from queueing several messages.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    @Override
    public void onClick(View v) {
        if (v == b.containerFirmware) {
            firmwareVersionTaps++;
            // Each tap before the third shows how many remain: after the first tap the count is 1
            // and the message says 2, after the second it says 1, and the third swaps the value
            // for a spinner, resets the count and asks the item for its version.
            if (firmwareVersionTaps == 3) {
                b.valueFirmware.setVisibility(View.GONE);
                b.spacerFirmware.setVisibility(View.VISIBLE);
                b.spinnerFirmware.setVisibility(View.VISIBLE);
                firmwareVersionTaps = 0;
                if (trackrServiceClient.isConnected()) {
                    try {
                        trackrServiceClient.requestItemConnectionState(trackrItem);
                        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG, "connectionState: " + connectionState);
                        }
                        // The version request is sent unless the cached state is DISCONNECTED; the
                        // answer arrives in onFirmwareVersionRead.
                        if (connectionState != TrackrItem.ConnectionState.DISCONNECTED) {
                            String text = getString(R.string.attempting_to_read_firmware_version);
                            makeAndShowToast(this, text, Toast.LENGTH_SHORT);

                            trackrServiceClient.requestFirmwareVersion(trackrItem);
                            trackrItem.save();
                        } else {
                            String text = getString(R.string.wait_until_device_is_connected);
                            makeAndShowToast(this, text, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            Log.w(LOG_TAG, "Could not request Firmware version read", e);
                        }
                    }
                }
            } else {
                String text = getString(R.string.requesting_firmware_version, String.valueOf(3 - firmwareVersionTaps));
                makeAndShowToast(this, text, Toast.LENGTH_SHORT);
            }
        } else if (v == b.containerBattery) {
            // Only the owner can use the battery row: a dialog appears if the level is within the
            // low-battery threshold, and eligibility is refreshed when the network is available.
            if (trackrItem.isOwner(TrackrUser.getCurrentUser(getApplicationContext()))) {
                BatteryReplacementProgram program = new BatteryReplacementProgram(this, this, trackrItem);
                int batteryLevel = trackrItem.getBatteryLevel();
                boolean isEligible = BatteryUtils.BatteryRange.isBatteryRangeInLowBatteryEligibilityThreshold(batteryLevel);
                if (isEligible) {
                    program.requestShowLowBatteryDialog();
                }
                if (InternetConnectivityStateListener.isNetworkAvailable()) {
                    program.updateEligibility();
                }
            }
        } else if (v == b.buttonCustomizeAlerts) {
            TrackRAlertDialog dialog = new TrackRAlertDialog();
            // The order of these items sets the selection indexes that setAlert checks.
            dialog.setItems(new String[]{getString(R.string.default_string), getString(R.string.custom)});
            dialog.setPositiveButton(getString(R.string.submit), (dialog1, selection) -> setAlert(selection));
            dialog.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog1, selection) -> {
            });
            dialog.setMessage(getResources().getString(R.string.alarm_song), R.style.text_title);
            dialog.show(getSupportFragmentManager(), null);
        } else if (v == b.containerIcon) {
            Intent intent = new Intent(getApplicationContext(), IconSelectorActivity.class);
            intent.putExtra("com.tallelor.trackr.extra.trackritem", trackrItem);
            startActivity(intent);
        } else if (v == b.buttonStopTracking) {
            alertDialog = new TrackRAlertDialog();
            alertDialog.setTitle(getResources().getString(R.string.stop_tracking_title));
            alertDialog.setMessage(getResources().getString(R.string.stop_tracking_confirmation));
            alertDialog.setPositiveButton(getString(android.R.string.ok), (dialog, selection) -> {
                progressBar.setVisibility(View.VISIBLE);
                try {
                    // The fade overlay and progress bar stay until StopTrackingTask's receiver
                    // clears the overlay or hides the progress bar.
                    b.container.getOverlay().add(new ViewFadeDrawable(ContextCompat.getColor(this, R.color.creamer)));
                    stopTrackingTask = new StopTrackingTask(this, trackrItem);
                    stopTrackingTask.execute();
                } catch (Exception e) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                        Log.w(LOG_TAG, "Could not stop tracking device", e);
                    }
                }
                dialog.dismiss();
            });
            alertDialog.setNegativeButton(getString(R.string.cancel_text), (dialog, selection) -> {
                dialog.dismiss();
            });
            alertDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Loads the firmware version off the UI thread, then fills every view from the item and
     * restarts the periodic data requests.
     */
    private class UpdateTrackrItemTask extends AsyncTask<Void, Void, Void> {
        private String name;
        private String firmwareVersion;

        @Override
        protected Void doInBackground(Void... params) {
            if (trackrItem != null) {
                firmwareVersion = PhProvider.getFirmwareVersion(getApplicationContext(), trackrItem.getTrackrId());
            } else {
                // With no item the task cancels itself and closes the screen, so onPostExecute
                // does nothing.
                cancel(true);
                finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled() && trackrItem != null) {
                if (trackrItem.getIcon() != null) {
                    b.icon.setImageResource(trackrItem.getIcon().getResourceIdGreen());
                }
                name = trackrItem.getName();

                // The watcher is removed while the saved name is put in the field, so loading it
                // does not run onChangeDeviceName.
                b.deviceName.removeTextChangedListener(ItemSettingsActivity.this);
                b.deviceName.setText(name);
                b.deviceName.addTextChangedListener(ItemSettingsActivity.this);

                onBatteryUpdate(trackrItem, trackrItem.getBatteryLevel());

                if (trackrItem.getAlertSetting() == TrackrItem.AlertSetting.NONE) {
                    // Setting the switches can run their listeners; the device and crowd-locate
                    // handlers return early while connectionState is still null.
                    b.switchDeviceSeparationAlerts.setChecked(false);
                } else {
                    b.switchDeviceSeparationAlerts.setChecked(true);
                }

                if (trackrItem.isLost() && gcmRegistration.areNotificationsEnabled()) {
                    b.switchCrowdLocateNotifications.setChecked(true);
                } else {
                    b.switchCrowdLocateNotifications.setChecked(false);
                }

                if (trackrItem.isAudibleAlarmEnabled()) {
                    b.switchPhoneSeparationAlerts.setChecked(true);
                    b.sliderCustomizeAlerts.setEnabled(true);
                    b.sliderCustomizeAlerts.getProgressDrawable().clearColorFilter();
                } else {
                    b.switchPhoneSeparationAlerts.setChecked(false);
                    b.sliderCustomizeAlerts.setEnabled(false);
                    // Grey out the seekBar's progress while it is disabled
                    b.sliderCustomizeAlerts.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN));
                }

                int progress = trackrItem.getAudibleAlarmDuration();
                b.sliderCustomizeAlerts.setProgress(progress);
                b.labelCustomizeAlerts.setText(MessageFormat.format(getString(R.string.seconds), progress));

                if (firmwareVersion != null) {
                    b.valueFirmware.setText(firmwareVersion);
                }

                // Any earlier timer is cancelled so only one timer sends requests at a time.
                if (requestItemDataTimer != null) {
                    requestItemDataTimer.cancel();
                }
                requestItemDataTimer = new Timer();
                // The first timer request runs 200 ms after scheduling and then every
                // ITEM_DATA_REQUEST_PERIOD ms, on the timer's own thread.
                requestItemDataTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        requestItemDataUpdate();
                    }
                }, 200L, ITEM_DATA_REQUEST_PERIOD);

                // One immediate request so the state does not wait for the timer's first run.
                requestItemDataUpdate();
                updateTrackrItemTask = null;
            }
        }
    }

    /**
     * Stores the picked audio URI on the item off the UI thread, then reloads the screen.
     * refreshTrackrItem stays false from when the task is started until onPostExecute, or until
     * onPause cancels the task.
     */
    private class SetAlarmTask extends AsyncTask<Intent, Void, String> {
        @Override
        protected String doInBackground(Intent... params) {
            Intent intent = params[0];
            // Nothing is stored if the task was cancelled or the picker returned no audio URI.
            if (intent != null && !isCancelled()) {
                Uri alarmUri = intent.getData();
                if (alarmUri != null) {
                    trackrItem.setAudibleAlarmUri(alarmUri);
                    trackrItem.save();
                }
            }
            // The empty string is passed to onPostExecute and becomes the analytics label.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            analyticsHelper.addEvent("Device Settings", "Custom Sound", result);
            setAlarmTask = null;
            // The flag is set back before reloading so updateTrackrItem reads the item with the
            // new sound from the extra's address.
            refreshTrackrItem = true;
            updateTrackrItem();
        }
    }

    /**
     * Requests that the TrackrService stop tracking an item and listens for the broadcast
     * reporting the result. The {@link ItemSettingsActivity} parent activity is used to reset
     * the UI (progress bar and overlay) once the result arrives.
     */
    static class StopTrackingTask extends BroadcastReceiver {
        private final ItemSettingsActivity activity;
        private final TrackrItem trackrItem;
        /**
         * Set by cancel; once true, execute sends nothing and onItemNoLongerTracked leaves the
         * activity as it is.
         */
        private boolean isCanceled = false;
        /**
         * Keeps register and unregister from registering or removing the receiver twice.
         */
        private boolean isRegistered = false;

        /**
         * Constructs a new {@link StopTrackingTask}.
         * @param activity The {@link ItemSettingsActivity} that is having its UI disabled.
         *            This is a reference back to the parent, in order to reset the UI.
         * @param trackrItem The {@link TrackrItem} of the relationship to be severed.
         */
        public StopTrackingTask(ItemSettingsActivity activity, TrackrItem trackrItem) {
            this.activity = activity;
            this.trackrItem = trackrItem;
        }

        /**
         * Registers for the result broadcast and requests that the item stop being tracked.
         */
        protected synchronized void execute() {
            if (!isCanceled) {
                Log.d(LOG_TAG, "StopTrackingTask.execute");

                // The receiver is registered before the request is sent, so a result broadcast
                // cannot arrive before it is listening.
                register();
                TrackrServiceClient.requestStopTrackingItemOnClientAndServer(activity, trackrItem);
            }
        }

        protected synchronized void cancel() {
            isCanceled = true;

            notifyAll();
            // Cancelling also stops listening, so later result broadcasts no longer reach this
            // receiver.
            unregister();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "StopTrackingTask.onReceive");

            // The overlay is cleared on any broadcast received, whether removal worked or not.
            activity.clearOverlay();

            // Removal counts as done only for the untracked action, for this same item, with an
            // HTTP 200 response code; a missing code reads as -1 and counts as failure.
            if (intent != null &&
                    "com.tallelor.trackr.action.itemuntracked".equals(intent.getAction()) &&
                    trackrItem.equals(intent.getParcelableExtra("com.tallelor.trackr.extra.trackritem")) &&
                    intent.getIntExtra("com.tallelor.trackr.extra.responsecode", -1) == HttpURLConnection.HTTP_OK) {

                unregister();

                activity.runOnUiThread(this::onItemNoLongerTracked);
            } else {
                // On failure the receiver stays registered and the progress bar is hidden so the
                // user can try again.
                Toast.makeText(context, R.string.unable_to_remove, Toast.LENGTH_LONG).show();

                activity.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        synchronized void register() {
            if (!isRegistered) {
                isRegistered = true;
                TrackrApp.registerLocalReceiver(this, new IntentFilter("com.tallelor.trackr.action.itemuntracked"));
            }
        }

        synchronized void unregister() {
            if (isRegistered) {
                isRegistered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        synchronized void onItemNoLongerTracked() {
            Log.d(LOG_TAG, "StopTrackingTask.onItemNoLongerTracked, isCanceled: ");

            if (!isCanceled) {
                activity.progressBar.setVisibility(View.INVISIBLE);

                activity.analyticsHelper.addEvent("Delete Item", trackrItem.getTrackrId(), trackrItem.getBluetoothAddress());
                activity.analyticsHelper.addEvent("Delete Item", trackrItem.getBluetoothAddress(), -1L);

                // Clearing the activity's item means its onPause will not save the removed item.
                activity.trackrItem = null;
                activity.finish();
            }
            // Unregisters in every case, including after a cancel.
            unregister();
        }
    }
}
