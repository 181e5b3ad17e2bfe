/*
 * Shows and controls one tracked item on the home screen: its name and icon, where it was last
 * seen, a button that starts and ends a ringing search, and buttons for ordering a battery and
 * marking the item lost. onResume binds a TrackrServiceClient and registers listeners, and onPause
 * undoes them. Connection and RSSI callbacks, alerting broadcasts, Bluetooth changes and dialog
 * dismissal lead to updateUi, which sets the views from the item, connectionState,
 * isBluetoothEnabled and the distance fields. While searching, a background HandlerThread asks for
 * an RSSI reading every 100 ms. The readings are averaged in batches of ten to pick a strong,
 * medium or weak distance label, and the RSSI state is static, so all instances share it. Button
 * texts double as state: onClick compares them with string resources to decide what a tap does.
 */
package com.tallelor.itemtracker.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tallelor.ble.official.BluetoothStateListener;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.IconSelectorActivity;
import com.tallelor.itemtracker.activity.ItemSettingsActivity;
import com.tallelor.itemtracker.dialog.BatteryReplacementProgram;
import com.tallelor.itemtracker.dialog.LowBatteryPopupDialog;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.dialog.TrackrConfirmationDialog;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItemAlertListener;
import com.tallelor.trackr.TrackrItemConnectionStateListener;
import com.tallelor.trackr.TrackrItemRssiListener;
import com.tallelor.trackr.TrackrLocation;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.utility.BatteryUtils;
import com.tallelor.utility.LocationUtils;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

public class DeviceControllerFragment extends Fragment implements
        View.OnClickListener,
        TrackrItemRssiListener,
        TrackrItemConnectionStateListener,
        TrackrItemAlertListener,
        TrackrItem.Observer,
        BatteryReplacementProgram.ILowBatteryDialog,
        DialogInterface.OnDismissListener,
        BluetoothStateListener.BluetoothAdapterListener {
    public static final String LOG_TAG = "DeviceCtrlFrag";
    /**
     * Set to true in onCreate and cleared by the first CONNECTED update that starts a battery
     * eligibility check, so connection updates start that check at most once per fragment
     * creation.
     */
    boolean firstTimeConnection = true;
    private TrackrItem item;
    private TrackrServiceClient trackrServiceClient;
    private AlertingReceiver alertingReceiver = new AlertingReceiver();
    private Button buttonStartSearching;
    private LinearLayout imageViewMapButtonContainer;
    private Button buttonOrderBattery;
    private Button buttonEnableNotifications;
    private ImageView imageviewRinging;
    private ImageView imageviewIcon;
    private TextView textviewTitle;
    private TextView textviewLastSeenBy;
    private LinearLayout linearlayoutGroup;
    private DeviceControllerFragmentListener listener;
    private Handler handler;
    /**
     * Last state from onConnectionStateUpdate. It is null from onPause until the first update
     * after the next onResume, and while ringing, updateUi treats null like CONNECTED for the
     * distance text.
     */
    private TrackrItem.ConnectionState connectionState;
    /**
     * Handed in through setBatteryReplacementUrlTask; onPause cancels it without interrupting a
     * running task and drops the reference.
     */
    private AsyncTask batteryReplacementUrlTask;
    private BluetoothStateListener bluetoothAdapterStateListener;
    private boolean isBluetoothEnabled = false;
    @Inject
    AnalyticsHelper analyticsHelper;
    @Inject
    GCMRegistrationPreference gcmRegistration;

    /**
     * Distance levels returned by determineCurrentDistance. SIGNAL_UNKNOWN is the reset value
     * before the first batch completes, and updateUi shows no distance text for it.
     */
    public static final int SIGNAL_UNKNOWN = 0;
    public static final int SIGNAL_STRONG = 3;
    public static final int SIGNAL_MEDIUM = 2;
    public static final int SIGNAL_WEAK = 1;

    private ConstraintLayout constraintLayoutSettings;
    public static final String KEY_ITEM = "item";
    /**
     * currentDistance and previousDistance are the two latest batch results; updateUi shows a
     * distance label only when they match, so a label needs two consecutive batches that agree.
     */
    private int currentDistance;
    private int previousDistance;

    /**
     * Hysteresis margin: a level already held is kept while the average stays up to 3 below its
     * threshold, e.g. STRONG holds down to -85 rather than dropping below -82.
     */
    private static final int TOLERANCE = -3;
    /**
     * Trimmed averages at or above -82 count as strong, -95 to -83 as medium, and anything lower
     * as weak.
     */
    private static final int RSSI_STRONG = -82;
    private static final int RSSI_MEDIUM = -95;
    private Runnable updateRequestTimer;

    private static final long PERIOD_UPDATE_REQUEST = 100;
    private static final int NUMBER_OF_VALUES = 10;
    /**
     * Static, so shared by every instance of this fragment; it holds the raw readings of the batch
     * in progress.
     */
    private static List<Integer> rssiList = new ArrayList<>();
    /**
     * Trimmed mean of the last completed batch. determineCurrentDistance writes it, each distance
     * text passes it to the host, and starting or stopping polling resets it to 0.
     */
    private static int averageRssi = 0;

    /**
     * Host activity callbacks. onAttach picks them up if the context implements this interface and
     * onDetach clears them, so every use checks for null.
     */
    public interface DeviceControllerFragmentListener {
        void setItemDistanceText(int distanceText, int rssi);

        void setMapManualVisibility(boolean mapManualVisibility);

        boolean getMapManualVisibility();

        void disableRightDrawer();

        void enableRightDrawer();

        void hidePager();

        void showPager();

        void toggleMapVisibility();
    }

    /**
     * Carries the item in the argument bundle so onCreate can read it back, including after the
     * system recreates the fragment from its arguments.
     */
    public static DeviceControllerFragment newInstance(TrackrItem item) {
        Log.d(LOG_TAG, "newInstance(" + item + ")");
        final DeviceControllerFragment fragment = new DeviceControllerFragment();
        fragment.setArguments(newInstanceArgs(item));
        return fragment;
    }

    static Bundle newInstanceArgs(TrackrItem item) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, item);
        return args;
    }

    /**
     * Observer callback registered in onResume. It posts to the main looper so the eligibility
     * check and updateUi run on the UI thread, whatever thread delivers the change.
     */
    @Override
    public void onChange(TrackrItem item) {
        Handler handler = new Handler(TrackrApp.getAppContext().getMainLooper());
        handler.post(() -> {
            onFreeBatteryEligibilityResult(item);
            updateUi();
        });
    }

    @Override
    public Handler getObserverHandler() {
        return null;
    }

    /**
     * Sets every view from current state rather than applying changes, so any caller can invoke it
     * after altering item, connectionState, isBluetoothEnabled or the distance fields.
     */
    public void updateUi() {
        final Context context = getContext();
        // Only update for the currently selected item.
        if (item == null || !item.getTrackrId().equalsIgnoreCase(DeviceSelectorFragment.getSelectedTrackrId())) {
            return;
        }
        // Context is null once the fragment is detached, e.g. when a posted callback runs after
        // onDetach; the views are then left untouched.
        if (context == null) {
            return;
        }
        Boolean isOwner = item.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext()));
        Boolean isRinging = item.isRinging();
        Resources resources = getResources();

        // The title falls back first to the icon's default name, then to the generic trackr
        // string.
        String deviceName = item.getName();
        if (deviceName == null && item.getIcon() != null) {
            deviceName = item.getIcon().getDefaultName(getActivity());
        } else if (deviceName == null){
            deviceName = TrackrApp.getAppContext().getString(R.string.trackr);
        }
        textviewTitle.setText(deviceName);
        DefaultIcon icon = item.getIcon();
        int resourceIdIcon = R.drawable.four_square;
        if (icon != null) {
            resourceIdIcon = icon.getResourceIdGreenSmall();
        }
        // Only the owner sees a battery drawable in place of the item icon. The tag records which
        // drawable is shown so a tap on the icon in onClick can open the battery dialog instead of
        // the icon picker.
        if (isOwner) {
            switch (BatteryUtils.BatteryRange.getBatteryRange(item.getBatteryLevel())) {
                case LOW_BATTERY:
                    imageviewIcon.setImageResource(R.drawable.battery50);
                    imageviewIcon.setTag(R.drawable.battery50);
                    break;
                case CRITICAL_BATTERY:
                    imageviewIcon.setImageResource(R.drawable.battery25);
                    imageviewIcon.setTag(R.drawable.battery25);
                    break;
                default:
                    imageviewIcon.setImageResource(resourceIdIcon);
                    imageviewIcon.setTag(null);
            }
        } else {
            imageviewIcon.setImageResource(resourceIdIcon);
            imageviewIcon.setTag(null);
        }

        if (listener != null) {
            if (isRinging) {
                listener.hidePager();
            } else {
                listener.showPager();
            }
        }

        // While ringing with a connected or unknown state, the distance text changes only when the
        // last two batches agree. For example, MEDIUM then MEDIUM shows near, while MEDIUM then
        // STRONG leaves the earlier text until another STRONG batch arrives.
        if (listener != null && isRinging && (connectionState == TrackrItem.ConnectionState.CONNECTED || connectionState == null)) {
            if (previousDistance == currentDistance && currentDistance == SIGNAL_STRONG) {
                listener.setMapManualVisibility(false);
                listener.setItemDistanceText(R.string.close_distance, averageRssi);

            } else if (previousDistance == currentDistance && currentDistance == SIGNAL_MEDIUM) {
                listener.setMapManualVisibility(false);
                listener.setItemDistanceText(R.string.near, averageRssi);
            } else if (previousDistance == currentDistance && currentDistance == SIGNAL_WEAK) {
                listener.setMapManualVisibility(false);
                listener.setItemDistanceText(R.string.far_away, averageRssi);
            }
        } else if (listener != null && !isRinging) {
            if (connectionState == TrackrItem.ConnectionState.CONNECTED) {
                listener.setItemDistanceText(R.string.you_can_now_search_for_your_item, averageRssi);
            } else if (connectionState == TrackrItem.ConnectionState.CONNECTING) {
                listener.setItemDistanceText(R.string.your_item_is_nearby_please_wait, averageRssi);
            } else {
                listener.setMapManualVisibility(false);
                listener.setItemDistanceText(R.string.tap_last_seen_on_the_map, averageRssi);
            }
        }

        // The host is cast to HomeActivity; the snackbar stays hidden for the whole search and
        // returns when it ends.
        if (isRinging && getActivity() != null) {
            ((HomeActivity)getActivity()).setSnackbarVisibility(false);
        } else if (getActivity() != null) {
            ((HomeActivity)getActivity()).setSnackbarVisibility(true);
        }

        // Starting a search closes a map the user opened manually.
        if (isRinging && listener != null && listener.getMapManualVisibility()) {
            listener.toggleMapVisibility();
        }

        if (isRinging) {
            textviewLastSeenBy.setText(R.string.ringing);
            textviewLastSeenBy.setTextColor(ContextCompat.getColor(context, R.color.soft_green));
        } else if (connectionState == TrackrItem.ConnectionState.CONNECTING || connectionState == TrackrItem.ConnectionState.CONNECTED) {
            textviewLastSeenBy.setText(R.string.nearby);
            textviewLastSeenBy.setTextColor(ContextCompat.getColor(context, R.color.soft_green));

        } else {
            // With no live connection, the label names who last reported the item, or hides itself
            // when the cached location is not valid.
            TrackrLocation location = item.getCachedLastKnownLocation();
            if (LocationUtils.isProvidedLocationObjectValid(location)) {
                String whoSeenLast;
                if ("CROWD_LOCATE_USER".equals(location.getSeenByType())) {
                    whoSeenLast = getString(R.string.crowd_locate);
                } else if ("GROUP_USER".equals(location.getSeenByType())) {
                    // The group member's name is HTML-escaped because it goes into markup passed
                    // to Html.fromHtml.
                    whoSeenLast = TextUtils.htmlEncode(location.getSeenByName());
                } else {
                    whoSeenLast = getString(R.string.your_phone);
                }
                String htmlText = "<font color='" + ContextCompat.getColor(context, R.color.grey_medium) + "'> " + getString(R.string.last_seen_by) + "</font>";
                htmlText += "<font color='" + ContextCompat.getColor(context, R.color.soft_green) + "'> " + whoSeenLast + "</font>";
                textviewLastSeenBy.setText(Html.fromHtml(htmlText));
                textviewLastSeenBy.setVisibility(View.VISIBLE);
            } else {
                textviewLastSeenBy.setVisibility(View.INVISIBLE);
            }
        }

        if (isRinging && imageviewRinging.getVisibility() != View.VISIBLE) {
            imageviewRinging.setVisibility(View.VISIBLE);
            final Animation animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
            animRotate.setFillAfter(true);
            imageviewRinging.startAnimation(animRotate);
        } else if (!isRinging && imageviewRinging.getVisibility() != View.GONE){
            imageviewRinging.setVisibility(View.GONE);
            imageviewRinging.clearAnimation();
        }

        // This label is what onClick matches: start_searching appears only when CONNECTED and not
        // ringing, and end_search while ringing. The connecting, not_connected and
        // bluetooth_is_disabled labels make a tap do nothing.
        if(isRinging) {
            GradientDrawable backgroundStartSearching = (GradientDrawable)buttonStartSearching.getBackground();
            backgroundStartSearching.setColor(ContextCompat.getColor(context, R.color.soft_green));
            backgroundStartSearching.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                    ContextCompat.getColor(context, R.color.soft_green));
            buttonStartSearching.setText(R.string.end_search);
            buttonStartSearching.setTextColor(ContextCompat.getColor(context, R.color.white));

        }  else if(connectionState == TrackrItem.ConnectionState.CONNECTED) {
            GradientDrawable backgroundStartSearching = (GradientDrawable)buttonStartSearching.getBackground();
            backgroundStartSearching.setColor(ContextCompat.getColor(context, R.color.soft_green));
            backgroundStartSearching.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                    ContextCompat.getColor(context, R.color.soft_green));
            buttonStartSearching.setText(R.string.start_searching);
            buttonStartSearching.setTextColor(ContextCompat.getColor(context, R.color.white));

        } else if(connectionState == TrackrItem.ConnectionState.CONNECTING) {
            GradientDrawable backgroundStartSearching = (GradientDrawable)buttonStartSearching.getBackground();
            backgroundStartSearching.setColor(ContextCompat.getColor(context, R.color.white));
            backgroundStartSearching.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                    ContextCompat.getColor(context, R.color.soft_green), resources.getDimension(R.dimen.item_view_dash_size),
                    resources.getDimension(R.dimen.item_view_dash_size));
            buttonStartSearching.setText(R.string.connecting);
            buttonStartSearching.setTextColor(ContextCompat.getColor(context, R.color.grey_medium));

        } else if (this.isBluetoothEnabled) {
            GradientDrawable backgroundStartSearching = (GradientDrawable)buttonStartSearching.getBackground();
            backgroundStartSearching.setColor(ContextCompat.getColor(context, R.color.white));
            backgroundStartSearching.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                    ContextCompat.getColor(context, R.color.grey_medium), resources.getDimension(R.dimen.item_view_dash_size),
                    resources.getDimension(R.dimen.item_view_dash_size));
            buttonStartSearching.setText(R.string.not_connected);
            buttonStartSearching.setTextColor(ContextCompat.getColor(context, R.color.grey_medium));

        } else {
            GradientDrawable backgroundStartSearching = (GradientDrawable)buttonStartSearching.getBackground();
            backgroundStartSearching.setColor(ContextCompat.getColor(context, R.color.white));
            backgroundStartSearching.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                    ContextCompat.getColor(context, R.color.red_warning), resources.getDimension(R.dimen.item_view_dash_size),
                    resources.getDimension(R.dimen.item_view_dash_size));
            buttonStartSearching.setText(R.string.bluetooth_is_disabled);
            buttonStartSearching.setTextColor(ContextCompat.getColor(context, R.color.red_warning));
        }

        // Shown only to the owner outside a search. In the low and critical ranges it is outlined
        // when connected and filled otherwise; the ORDERED range gets a grey battery_ordered
        // label; every other range hides it.
        if (isOwner && !isRinging) {
            switch (BatteryUtils.BatteryRange.getBatteryRange(item.getBatteryLevel())) {
                case LOW_BATTERY:
                    if (connectionState == TrackrItem.ConnectionState.CONNECTED) {
                        GradientDrawable background = (GradientDrawable)buttonOrderBattery.getBackground();
                        background.setColor(ContextCompat.getColor(context, R.color.white));
                        background.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                                ContextCompat.getColor(context, R.color.orange_light));
                        buttonOrderBattery.setTextColor(ContextCompat.getColor(context, R.color.orange_light));
                        buttonOrderBattery.setText(R.string.order_battery);
                        buttonOrderBattery.setVisibility(View.VISIBLE);
                    } else {
                        GradientDrawable background = (GradientDrawable)buttonOrderBattery.getBackground();
                        background.setColor(ContextCompat.getColor(context, R.color.orange_light));
                        background.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                                ContextCompat.getColor(context, R.color.orange_light));
                        buttonOrderBattery.setTextColor(ContextCompat.getColor(context, R.color.white));
                        buttonOrderBattery.setText(R.string.order_battery);
                        buttonOrderBattery.setVisibility(View.VISIBLE);
                    }
                    break;

                case CRITICAL_BATTERY:
                    if (connectionState == TrackrItem.ConnectionState.CONNECTED) {
                        GradientDrawable background = (GradientDrawable)buttonOrderBattery.getBackground();
                        background.setColor(ContextCompat.getColor(context, R.color.white));
                        background.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                                ContextCompat.getColor(context, R.color.red_soft));
                        buttonOrderBattery.setTextColor(ContextCompat.getColor(context, R.color.red_soft));
                        buttonOrderBattery.setText(R.string.order_battery);
                        buttonOrderBattery.setVisibility(View.VISIBLE);
                    } else {
                        GradientDrawable background = (GradientDrawable)buttonOrderBattery.getBackground();
                        background.setColor(ContextCompat.getColor(context, R.color.red_soft));
                        background.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                                ContextCompat.getColor(context, R.color.red_soft));
                        buttonOrderBattery.setTextColor(ContextCompat.getColor(context, R.color.white));
                        buttonOrderBattery.setText(R.string.order_battery);
                        buttonOrderBattery.setVisibility(View.VISIBLE);
                    }
                    break;
                case ORDERED:
                    GradientDrawable background = (GradientDrawable)buttonOrderBattery.getBackground();
                    background.setColor(ContextCompat.getColor(context, R.color.white));
                    background.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                            ContextCompat.getColor(context, R.color.grey_medium));
                    buttonOrderBattery.setTextColor(ContextCompat.getColor(context, R.color.grey_medium));
                    buttonOrderBattery.setText(R.string.battery_ordered);
                    buttonOrderBattery.setVisibility(View.VISIBLE);
                    break;
                default:
                    buttonOrderBattery.setVisibility(View.GONE);
            }
        } else {
            buttonOrderBattery.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the group area's space in the activity layout for
        // owners.
        if (isOwner) {
            linearlayoutGroup.setVisibility(View.INVISIBLE);
        } else {
            linearlayoutGroup.setVisibility(View.VISIBLE);
        }


        // The alerts button's text drives onClick. A lost item offers turn_off_alerts and a
        // disconnected one offers turn_on_alerts; the lost check comes first, so an owner's lost
        // item outside a search offers turning alerts off even when disconnected.
        if (isOwner && !isRinging && item.isLost()) {
            GradientDrawable background = (GradientDrawable)buttonEnableNotifications.getBackground();
            background.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                    ContextCompat.getColor(context, R.color.red_soft));
            buttonEnableNotifications.setTextColor(ContextCompat.getColor(context, R.color.red_soft));
            buttonEnableNotifications.setVisibility(View.VISIBLE);
            buttonEnableNotifications.setText(R.string.turn_off_alerts);
        } else if(isOwner && !isRinging && connectionState == TrackrItem.ConnectionState.DISCONNECTED) {
            GradientDrawable background = (GradientDrawable)buttonEnableNotifications.getBackground();
            background.setStroke((int)resources.getDimension(R.dimen.item_view_button_border),
                    ContextCompat.getColor(context, R.color.soft_green));
            buttonEnableNotifications.setTextColor(ContextCompat.getColor(context, R.color.soft_green));
            buttonEnableNotifications.setVisibility(View.VISIBLE);
            buttonEnableNotifications.setText(R.string.turn_on_alerts);
        } else {
            buttonEnableNotifications.setVisibility(View.GONE);
        }

        // The map button shows for a connected item outside a search, and for a connecting one in
        // any case.
        if ((!isRinging && connectionState == TrackrItem.ConnectionState.CONNECTED) ||
                connectionState == TrackrItem.ConnectionState.CONNECTING) {
                if (imageViewMapButtonContainer != null) {
                    imageViewMapButtonContainer.setVisibility(View.VISIBLE);
                }
        } else {
            imageViewMapButtonContainer.setVisibility(View.INVISIBLE);
        }

        if (isOwner && !isRinging) {
            constraintLayoutSettings.setVisibility(View.VISIBLE);
        } else {
            constraintLayoutSettings.setVisibility(View.INVISIBLE);
        }

        // The right drawer is locked for the length of a search.
        if (listener != null) {
            if (isRinging) {
                listener.disableRightDrawer();
            } else {
                listener.enableRightDrawer();
            }
        }
    }

    @Override
    public void setBatteryReplacementUrlTask(AsyncTask batteryReplacementUrlTask) {
        this.batteryReplacementUrlTask = batteryReplacementUrlTask;
    }

    @Override
    public void onBatteryUpdate(TrackrItem trackrItem, int batteryLevel) {
        // Reacts only to this item, and only for its owner; the popup helper decides itself
        // whether the level warrants a dialog.
        if (trackrItem != null && trackrItem.equals(this.item) && trackrItem.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext()))) {
            onFreeBatteryEligibilityResult(trackrItem);
            updateUi();
            LowBatteryPopupDialog.checkAndShowLowBatteryPopup((AppCompatActivity) getActivity(), trackrItem, this);
        }
    }

    @Override
    public void onFreeBatteryEligibilityResult(TrackrItem trackrItem) {
        // Records a Low Battery analytics event only when the result is for this item, the level
        // is critical and a free-battery URL is present.
        if (
                trackrItem != null &&
                trackrItem.getTrackrId().equalsIgnoreCase(this.item.getTrackrId()) &&
                BatteryUtils.BatteryRange.getBatteryRange(trackrItem.getBatteryLevel()).equals(BatteryUtils.BatteryRange.CRITICAL_BATTERY) &&
                !trackrItem.getFreeBatteryUrl().isEmpty()) {
            analyticsHelper.addEvent("Battery", "Low Battery");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fills analyticsHelper and gcmRegistration before anything in the fragment can use them.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            item = args.getParcelable(KEY_ITEM);
        }
        // A new fragment instance or recreation re-arms the one-time eligibility check triggered
        // by connection updates.
        firstTimeConnection = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_controller, container, false);

        buttonStartSearching = (Button)v.findViewById(R.id.button_start_searching);
        textviewTitle = (TextView)v.findViewById(R.id.textview_title);
        imageviewIcon = (ImageView)v.findViewById(R.id.imageview_icon);
        buttonOrderBattery = (Button)v.findViewById(R.id.button_order_battery);
        buttonEnableNotifications = (Button)v.findViewById(R.id.button_enable_notifications);
        textviewLastSeenBy = (TextView)v.findViewById(R.id.textview_last_seen_by);
        imageviewRinging = (ImageView)v.findViewById(R.id.imageview_ringing);
        // These three views live in the host activity's layout, not this fragment's, so they are
        // looked up through the activity.
        if (getActivity() != null) {
            linearlayoutGroup = (LinearLayout) getActivity().findViewById(R.id.linearlayout_group);
            constraintLayoutSettings = (ConstraintLayout) getActivity().findViewById(R.id.constraintlayout_settings);
            imageViewMapButtonContainer = (LinearLayout) getActivity().findViewById(R.id.map_button_container);
        }

        buttonStartSearching.setOnClickListener(this);
        buttonOrderBattery.setOnClickListener(this);
        buttonEnableNotifications.setOnClickListener(this);
        imageViewMapButtonContainer.setOnClickListener(this);
        imageviewIcon.setOnClickListener(this);
        return v;
    }


    @Override
    public synchronized void onResume() {
        super.onResume();
        // A new client each time, paired with the unbind in onPause.
        trackrServiceClient = new TrackrServiceClient();
        trackrServiceClient.bind(getActivity());
        trackrServiceClient.setItemRssiListener(this);
        trackrServiceClient.setItemConnectionStateListener(this);
        trackrServiceClient.setItemAlertListener(this);
        alertingReceiver.register();
        try{
            Log.d(LOG_TAG, "Requesting connection updates.");
            // Asks the service for the current state, which comes back through
            // onConnectionStateUpdate and sets connectionState.
            trackrServiceClient.requestItemConnectionState(item);
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "Couldn't request connection state update: " + re.getMessage(), re);
        }

        // The null check together with onPause clearing the field keeps a single Bluetooth
        // listener registered; the initial state is read here because the callbacks only report
        // later changes.
        if (bluetoothAdapterStateListener == null) {
            bluetoothAdapterStateListener = new BluetoothStateListener(this);
            bluetoothAdapterStateListener.register(getActivity());
            this.isBluetoothEnabled = bluetoothAdapterStateListener.getBluetoothState();
        }
        item.registerObserver(this, getActivity());

        // Resumes polling for a search still in progress; the handler check prevents a second
        // polling thread.
        if (item.isRinging() && handler == null) {
            startReceivingRssi();
        }

        // Battery eligibility is refreshed only for the owner of an item near the low-battery
        // threshold, and only with network access.
        if (BatteryUtils.BatteryRange.isBatteryRangeInLowBatteryEligibilityThreshold(item.getBatteryLevel()) &&
                item.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext()))) {
            if (InternetConnectivityStateListener.isNetworkAvailable()) {
                new BatteryReplacementProgram((AppCompatActivity)getActivity(), this, item).updateEligibility();
            }
        }
        updateConnectionStateViews();

    }

    @Override
    public void onPause() {
        // Undoes onResume: polling stops, the receivers and listeners go, and the service is
        // unbound.
        stopReceivingRssi();

        alertingReceiver.unregister();
        trackrServiceClient.setItemRssiListener(null);
        trackrServiceClient.setItemConnectionStateListener(null);
        trackrServiceClient.setItemAlertListener(null);
        if (batteryReplacementUrlTask != null) {
            batteryReplacementUrlTask.cancel(false);
            batteryReplacementUrlTask = null;
        }
        if (bluetoothAdapterStateListener != null) {
            bluetoothAdapterStateListener.unregister(getActivity());
            bluetoothAdapterStateListener = null;
        }
        item.unregisterObserver(this);
        trackrServiceClient.unbind(getActivity());
        // Clearing the state makes updateUi treat the connection as unknown until the next
        // onResume brings a fresh update.
        connectionState = null;

        super.onPause();
    }

    @Override
    public void onClick(View view) {
        if (view == buttonStartSearching) {
            // A tap starts a search only when updateUi has labelled the button start_searching.
            if (buttonStartSearching.getText().toString().equalsIgnoreCase(TrackrApp.getAppContext().getString(R.string.start_searching))) {
                item.setRinging(true);
                // Resetting both distances keeps results from an earlier search from producing a
                // distance label.
                currentDistance = SIGNAL_UNKNOWN;
                previousDistance = SIGNAL_UNKNOWN;
                updateUi();
                try {
                    analyticsHelper.addEvent("Device Interactions", "Ring Device", "On");
                    analyticsHelper.addEvent("Lost Journey", "Local Search", "Searching");
                    trackrServiceClient.startItemAlert(item);
                    startReceivingRssi();
                } catch (RemoteException re) {
                    Log.w(LOG_TAG, "Couldn't start ringing item " + item + ": " + re.getMessage(), re);
                }
            } else if (buttonStartSearching.getText().toString().equalsIgnoreCase(TrackrApp.getAppContext().getResources().getString(R.string.end_search))) {
                item.setRinging(false);
                updateUi();
                try {
                    trackrServiceClient.stopItemAlert(item);
                } catch (RemoteException re) {
                    Log.w(LOG_TAG, "Couldn't stop ringing item " + item + ": " + re.getMessage(), re);
                }

                stopReceivingRssi();

                // nextFloat returns a value in [0, 1), so roughly 3 in 100 ended searches show the
                // did-you-find-it prompt.
                Random rand = new Random();
                float probRating = rand.nextFloat();
                if((probRating <= 0.03F) && getActivity() != null) {
                    TrackRAlertDialog alertDialog = new TrackRAlertDialog();
                    alertDialog.setTitle(getString(R.string.did_you_find_your_item));
                    alertDialog.setMessage(getString(R.string.we_hope_we_were_able_to_help));
                    alertDialog.setNotDismissible();
                    alertDialog.setActionsMode("ACTIONS_MODE_BUTTON_TEXT");
                    alertDialog.setPositiveButton(getString(R.string.yes_i_found_it), (dialogInterface, i) -> {
                        analyticsHelper.addEvent("Search Metrics", "Finished Reason", "Found");
                    });
                    alertDialog.setNegativeButton(getString(R.string.no_still_searching), (dialogInterface, i) -> {
                        analyticsHelper.addEvent("Search Metrics", "Finished Reason", "Searching");
                    });

                    // The option to turn on alerts is offered only when the item is not already
                    // lost.
                    if(!item.isLost()){
                        alertDialog.setNeutralButton(getString(R.string.turn_on_alerts), (dialogInterface, i) -> {
                            analyticsHelper.addEvent("Search Metrics", "Finished Reason", "Lost");
                            // Reuses the alerts button's handler, which acts on that button's
                            // current text.
                            onClick(buttonEnableNotifications);
                        });
                    }
                    analyticsHelper.addEvent("Search Metrics", "Finished Search", "Stop");
                    alertDialog.show(getActivity().getSupportFragmentManager(), null);
                }
            }
        } else if (view == buttonOrderBattery) {
            if (item.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext()))) {
                new BatteryReplacementProgram((AppCompatActivity) getActivity(), this, item).requestShowLowBatteryDialog();
            }
        } else if (view == buttonEnableNotifications) {
            // The alerts button's text, set in updateUi, decides between the enable flow and
            // clearing the lost flag.
            if (buttonEnableNotifications.getText().toString().equalsIgnoreCase(TrackrApp.getAppContext().getString(R.string.turn_on_alerts))) {
                showEnablePushNotificationsDialog();
            } else if(buttonEnableNotifications.getText().toString().equalsIgnoreCase(getString(R.string.turn_off_alerts))) {
                setItemAsLost(false);
                updateUi();
            }
        } else if (view == constraintLayoutSettings) {
            // Opens item settings for this item, passing its Bluetooth address as the key.
            Intent itemSettingsIntent = new Intent(getActivity(), ItemSettingsActivity.class);
            itemSettingsIntent.putExtra("com.tallelor.itemtracker.activity.itemsettingsactivity.extra.item_address", item.getBluetoothAddress());
            startActivity(itemSettingsIntent);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        } else if (view.getId() == R.id.map_button_container) {
            if (listener != null) {
                listener.toggleMapVisibility();
            }
        } else if (view == imageviewIcon) {
            // The tag set in updateUi tells a battery warning icon from the item icon. For the
            // owner outside a search, a warning opens the battery dialog and a normal icon opens
            // the icon picker.
            if (item.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext())) && !item.isRinging() && imageviewIcon.getTag() != null && (((int)imageviewIcon.getTag() == R.drawable.battery25) || ((int)imageviewIcon.getTag() == R.drawable.battery50))) {
                new BatteryReplacementProgram((AppCompatActivity)getActivity(), this, item).requestShowLowBatteryDialog();
            } else if (item.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext())) && !item.isRinging()){
                Intent i = new Intent(getActivity(), IconSelectorActivity.class);
                i.putExtra("com.tallelor.trackr.extra.trackritem", item);
                startActivity(i);
            }
        }
    }

    @Override
    public void onAlertUpdate(TrackrItem trackrItem, int ringingState) {
        // Items are matched by Bluetooth address. A state of 2 sets ringing and 0 clears it on the
        // passed item; any other value leaves it unchanged.
        if (trackrItem.getBluetoothAddress().equals(item.getBluetoothAddress())) {
            if (ringingState == 2) {
                trackrItem.setRinging(true);
            } else if (ringingState == 0) {
                trackrItem.setRinging(false);
            }
        }
    }

    @Override
    public void onRssiUpdate(TrackrItem trackrItem, int rssi) {
        // Readings gather until ten are held. Those ten then yield a new currentDistance, the old
        // one moves to previousDistance, and a fresh list starts the next batch.
        if (trackrItem != null && trackrItem.equals(item)) {

            rssiList.add(rssi);
            if (rssiList.size() > NUMBER_OF_VALUES) {
                rssiList.remove(0);
            }
            if (rssiList.size() >= NUMBER_OF_VALUES) {
                previousDistance = currentDistance;
                currentDistance = determineCurrentDistance(rssiList, previousDistance);
                rssiList = new ArrayList<>();
            }

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Averaging list of Rssi Values " + rssiList + " => " + rssi);
            }
            updateConnectionStateViews();
        } else {
            Log.v(LOG_TAG, "onRssiUpdate for other item");
        }
    }

    @Override
    public void onConnectionStateUpdate(final TrackrItem trackrItem, final TrackrItem.ConnectionState connectionState) {
        if (trackrItem != null && trackrItem.equals(item)) {
            Log.d(LOG_TAG, "onConnectionStateUpdate(" + "thisItem" + ", " + connectionState + ")");
            // The state is stored at once, on the calling thread, before the UI work is posted.
            this.connectionState = connectionState;

            // View updates and dialogs are posted to the main looper.
            Handler handler = new Handler(TrackrApp.getAppContext().getMainLooper());
            handler.post(() -> {
                updateConnectionStateViews();
                // The first CONNECTED update for an owner's item near the low-battery threshold,
                // with network access, starts one eligibility check; this inside the lambda is the
                // fragment.
                if (connectionState == TrackrItem.ConnectionState.CONNECTED && firstTimeConnection &&
                        trackrItem.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext())) &&
                        BatteryUtils.BatteryRange.isBatteryRangeInLowBatteryEligibilityThreshold(trackrItem.getBatteryLevel()) &&
                        InternetConnectivityStateListener.isNetworkAvailable()) {
                    firstTimeConnection = false;
                    new BatteryReplacementProgram((AppCompatActivity)getActivity(), this, trackrItem).updateEligibility();
                }
            });
        } else {
            Log.v(LOG_TAG, "onConnectionStateUpdate for other item");
        }
    }

    private void updateConnectionStateViews() {
        // On disconnect, the partial batch is dropped so old readings are not mixed with those
        // after reconnecting.
        if (connectionState == TrackrItem.ConnectionState.DISCONNECTED) {
            rssiList.clear();
        }
        updateUi();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DeviceControllerFragmentListener) {
            listener = (DeviceControllerFragmentListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Listens on the local broadcast for the alerting action; the isRegistered flag makes repeated
     * register or unregister calls harmless.
     */
    private class AlertingReceiver extends BroadcastReceiver {
        private boolean isRegistered = false;

        private synchronized void register() {
            if (!isRegistered) {
                isRegistered = true;
                TrackrApp.registerLocalReceiver(this, new IntentFilter("com.tallelor.trackr.action.onalerting"));
            }
        }

        private synchronized void unregister() {
            if (isRegistered) {
                isRegistered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.tallelor.trackr.action.onalerting")) {
                TrackrItem alertedItem = intent.getParcelableExtra("com.tallelor.trackr.extra.trackritem");
                // An alert from this item during a search ends the search in the UI and records it
                // as found.
                if (item.equals(alertedItem) && item.isRinging()) {
                    item.setRinging(false);
                    updateUi();
                    analyticsHelper.addEvent("Lost Journey", "Local Search", "Found");
                }
            }
        }
    }

    /**
     * Asks for notification consent first when it is off. Accepting enables notifications and
     * continues to the lost-item dialog if the item is not already lost; declining only stores the
     * refusal.
     */
    private void showEnablePushNotificationsDialog() {
        if (!gcmRegistration.areNotificationsEnabled() && getActivity() != null) {
            TrackRAlertDialog alertDialog = new TrackRAlertDialog();
            alertDialog.setTitle(getString(R.string.permissions_request_push_notifications));
            alertDialog.setMessage(getString(R.string.permission_request_notification_message));
            alertDialog.setNotDismissible();
            alertDialog.setPositiveButton(getString(android.R.string.ok),(dialogInterface, i) -> {
                gcmRegistration.setIsNotificationsEnabled(true);
                if (!item.isLost()) {
                    showLostItemDialog();
                }
            });
            alertDialog.setNegativeButton(getString(android.R.string.no), (dialogInterface, i) -> {
                gcmRegistration.setIsNotificationsEnabled(false);
            });
            alertDialog.show(getActivity().getSupportFragmentManager(), null);
        } else {
            showLostItemDialog();
        }
    }

    private void showLostItemDialog() {
        TrackrConfirmationDialog confirmationDialog = new TrackrConfirmationDialog();
        confirmationDialog.setOnClickListener((dialogInterface, i) -> {
            // Confirming marks the item lost unless it already is.
            if (item != null && !item.isLost()) {
                setItemAsLost(true);
            }
        });
        // Dismissal calls onDismiss, which runs updateUi so the alerts button switches to
        // turn_off_alerts after confirmation.
        confirmationDialog.setOnDismissListener(this);
        if (getActivity() != null) {
            confirmationDialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    private void setItemAsLost(boolean isLost) {
        // Saves locally and then pushes the change to the remote side at once.
        item.setIsLost(isLost);
        item.save();
        PhSyncService.pushImmediatelyLocalToRemote(getActivity());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        updateUi();
    }

    private void stopReceivingRssi() {
        // Resets the shown average even when no polling thread is running.
        averageRssi = 0;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // Quitting the looper ends the HandlerThread; clearing handler stops DeviceRssiUpdater
            // from scheduling itself again.
            handler.getLooper().quit();
            handler = null;
            updateRequestTimer = null;
        }
    }

    private void startReceivingRssi() {
        // Clears distances and the shared batch so a new search starts from SIGNAL_UNKNOWN with no
        // old readings.
        averageRssi = 0;
        currentDistance = SIGNAL_UNKNOWN;
        previousDistance = SIGNAL_UNKNOWN;
        rssiList.clear();
        String handlerThreadName = (item == null || item.getTrackrId() == null)
                ? "DeviceCtrlFrag" : "DeviceCtrlFrag" + ": " + item.getTrackrId();
        // A background-priority thread of its own carries the RSSI requests, so polling never
        // waits on the UI thread.
        HandlerThread handlerThread = new HandlerThread(handlerThreadName, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        updateRequestTimer = new DeviceRssiUpdater();
        handler.post(updateRequestTimer);
    }

    @Override
    public void onBluetoothAdapterTurnedOn() {
        isBluetoothEnabled = true;
        updateUi();
    }

    @Override
    public void onBluetoothAdapterTurnedOff() {
        isBluetoothEnabled = false;
        updateUi();
    }

    /**
     * Sorts the passed list in place, averages all but its lowest and highest values into
     * averageRssi, and picks a level with hysteresis around the current one.
     */
    public static int determineCurrentDistance(List<Integer> rssiList, int currentDistance) {
        int result = 0;
        Collections.sort(rssiList);
        // Average without the lowest and highest values
        for (int i = 1; i < (rssiList.size() - 1); i++) {
            result += rssiList.get(i);
        }
        // Integer division truncates toward zero. For example, a sorted list of -100, -90, -85,
        // -84, -84, -83, -83, -82, -82, -70 keeps the middle eight, which sum to -673; -673 / 8
        // gives -84.
        averageRssi = result / (rssiList.size() - 2);
        // Continuing that example, -84 is below -82 but at least -85, so it stays STRONG only when
        // the current level is already STRONG; otherwise it falls through to MEDIUM.
        if(averageRssi >= RSSI_STRONG || (currentDistance == SIGNAL_STRONG && (averageRssi >= RSSI_STRONG + TOLERANCE))){
            return SIGNAL_STRONG;
        }
        if((averageRssi < RSSI_STRONG && averageRssi >= RSSI_MEDIUM) || (currentDistance == SIGNAL_MEDIUM && (averageRssi >= RSSI_MEDIUM + TOLERANCE))) {
            return SIGNAL_MEDIUM;
        }

        return SIGNAL_WEAK;
    }

    /**
     * Runs on the polling thread: each run requests one RSSI reading, then schedules itself again
     * 100 ms later.
     */
    private class DeviceRssiUpdater implements Runnable {

        @Override
        public void run() {
            try {
                // No request is sent while disconnected, but the loop keeps running so requests
                // resume once the state changes.
                if (connectionState != TrackrItem.ConnectionState.DISCONNECTED) {
                    Log.d(LOG_TAG, "Requesting rssi updates.");
                    trackrServiceClient.requestItemRssiUpdate(item);
                }
            } catch (RemoteException re) {
                Log.w(LOG_TAG, "Couldn't request rssi update: " + re.getMessage(), re);
            }
            // handler is read once, so the null check and the postDelayed call use the same
            // reference even if stopReceivingRssi clears the field in between.
            Handler currentHandler = handler;
            if(currentHandler != null){
                currentHandler.postDelayed(this, PERIOD_UPDATE_REQUEST);
            }
        }
    }
}
