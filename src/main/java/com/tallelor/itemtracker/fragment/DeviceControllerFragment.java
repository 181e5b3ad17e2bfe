/*
 * Shows one tracker item as a screen with a ring button, a distance indicator, a status line, its
 * icon and a low-battery badge. newInstance stores the item in the arguments, and onCreate reads
 * it back and creates a TrackrServiceClient that reports RSSI, connection state and alerts to this
 * fragment. While the fragment is resumed, a Timer polls the service, and the callbacks store a
 * five-sample RSSI average and the latest connection state. The fragment redraws on the UI thread
 * through updateConnectionStateViews and updateItemUi. onPause cancels the polling, unbinds the
 * client and broadcast receiver, and clears the connection state, so each resume starts from an
 * unknown state.
 */
package com.tallelor.itemtracker.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.IconSelectorActivity;
import com.tallelor.itemtracker.dialog.LowBatteryDialog;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItem.ConnectionState;
import com.tallelor.trackr.TrackrItemAlertListener;
import com.tallelor.trackr.TrackrItemConnectionStateListener;
import com.tallelor.trackr.TrackrItemRssiListener;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.utility.analytics.AnalyticsHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public class DeviceControllerFragment extends Fragment implements OnClickListener,
        TrackrItemRssiListener, TrackrItemConnectionStateListener,
        TrackrItemAlertListener, TrackrItem.Observer {

    public static final String LOG_TAG = "DeviceCtrlFrag";
    private static final String KEY_ITEM = "item";
    /**
     * Lower bounds of the distance bands, from -108 up to -60. updateConnectionStateViews picks
     * the first bound the averaged RSSI exceeds, checking from -60 downward, and stores it in
     * distanceRange, so a larger value means a closer band.
     */
    private static final int DISTANCE_0 = -108;
    private static final int DISTANCE_1 = -100;
    private static final int DISTANCE_2 = -92;
    private static final int DISTANCE_3 = -84;
    private static final int DISTANCE_4 = -76;
    private static final int DISTANCE_5 = -68;
    private static final int DISTANCE_6 = -60;
    private ImageView button;
    private AnimationDrawable ringingAnimation;
    private Animation shakingAnimation;
    /**
     * Decides whether a tap on the button stops or starts the alert. onClick, onAlertUpdate and
     * the stop-animation broadcast all change it.
     */
    private boolean isRinging = false;
    private StopAnimationListener stopAnimationListener = new StopAnimationListener();
    private ImageView distanceIndicator;
    private TrackrItem item;
    private TrackrServiceClient trackrServiceClient;
    private ConnectionState connectionState;
    private TextView titleView;
    private AnimationDrawable indicatorDisconnectedAnimation;
    private TextView statusText;
    /**
     * The latest five-sample average. It is null until the first reading and again after a
     * DISCONNECTED state; while it is null, no distance band is drawn.
     */
    private Integer rssi;
    private ImageView icon;
    private Timer updateRequestTimer;
    /**
     * Milliseconds between status requests, used as the Timer's fixed rate.
     */
    private static final long PERIOD_UPDATE_REQUEST = 1470;
    /**
     * Delay in milliseconds before the first resume stops the item's alert, unless
     * stopForceStopAlert cancels that stop first.
     */
    private int READ_ALERT_TIME = 3000;
    /**
     * The Handler and the Runnable exist only while the delayed alert stop is pending;
     * stopForceStopAlert sets both to null.
     */
    private Handler handler;
    private Runnable stopAlertRunnable;
    private ImageView lowBatteryView;
    /**
     * Set on the first onResume, so the delayed alert stop is scheduled once per fragment instance
     * and not on every resume.
     */
    private boolean hasResumed = false;
    /**
     * A sliding window of at most five raw RSSI readings for this item. onRssiUpdate averages it,
     * and a DISCONNECTED state clears it.
     */
    private List<Integer> rssiList;
    /**
     * The last RSSI that was drawn. 0 means nothing has been drawn since creation or the last
     * DISCONNECTED, so the next reading gets an absolute label such as "close" instead of a trend.
     */
    private int prevRssi = 0;
    private ImageView groupIcon;
    /**
     * The band drawn last time and the band drawn now; the status line compares them to choose
     * between getting closer and getting further.
     */
    private int prevDistanceRange = 0;
    private int distanceRange = 0;

    /**
     * DaggerAndroid.inject fills this field through the generated adapter, which sets it directly,
     * so it must not be private.
     */
    @Inject
    AnalyticsHelper analyticsHelper;

    @Override
    public void onChange(TrackrItem item) {
        // Item observer callback; it redraws the name, the icon and the battery badge.
        updateItemUi(item);
    }

    /**
     * Runs the update through runOnUiThread, so callers on any thread can use it. It does nothing
     * for a null item or a detached fragment. With no icon, it shows the four_square image and the
     * title TrackR; with an icon but no name, it uses the icon's default name.
     */
    private void updateItemUi(final TrackrItem item) {
        if ((item != null) && (getActivity() != null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DefaultIcon itemIcon = item.getIcon();
                    String name = item.getName();
                    int imageResource = R.drawable.four_square;
                    if (itemIcon != null) {
                        imageResource = itemIcon.getResourceIdGreenSmall();
                        if (name == null) {
                            name = itemIcon.getDefaultName();
                        }
                        titleView.setText(name);
                    } else {
                        titleView.setText("TrackR");
                    }
                    icon.setImageResource(imageResource);
                    // The badge shows only for a battery level other than -1 and 0 that is below
                    // 76: for example 50 shows it, while 80 or -1 hides it. It also shows only
                    // when the default locale equals Locale.US, and each such redraw logs a Low
                    // Battery analytics event.
                    if (item.getBatteryLevel() != -1 && item.getBatteryLevel() != 0 &&
                            item.getBatteryLevel() < 76) {
                        if (Locale.US.equals(Locale.getDefault())) {
                            lowBatteryView.setVisibility(View.VISIBLE);
                            analyticsHelper.addEvent("Battery",
                                    "Low Battery");
                        } else {
                            lowBatteryView.setVisibility(View.GONE);
                        }
                    } else {
                        lowBatteryView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public Handler getObserverHandler() {
        return null;
    }

    /**
     * Runs on the Timer's background thread. It always requests the connection state and requests
     * RSSI unless the last known state is DISCONNECTED. A null state, before the first reply or
     * right after resume, therefore still asks for RSSI.
     */
    private class DeviceStatusRequestUpdater extends TimerTask {

        @Override
        public void run() {
            try {
                Log.d(LOG_TAG, "Requesting updates.");
                trackrServiceClient.requestItemConnectionState(item);
                if (connectionState != ConnectionState.DISCONNECTED) {
                    trackrServiceClient.requestItemRssiUpdate(item);
                }
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't request update: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The item goes into the arguments as a Parcelable, and onCreate reads it back. Because the
     * arguments outlive a re-created fragment instance, the item survives recreation too.
     */
    public static DeviceControllerFragment newInstance(TrackrItem item) {
        Log.d(LOG_TAG, "newInstance(" + item + ")");
        DeviceControllerFragment f = new DeviceControllerFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, item);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        DaggerAndroid.inject(this);

        Log.v(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Later lifecycle methods use item without a null check, so the fragment has to be created
        // through newInstance.
        Bundle b = getArguments();
        if (b != null) {
            item = (TrackrItem) b.get(KEY_ITEM);
        }

        rssiList = new ArrayList<Integer>();
        // The listeners are set here, before onResume binds the client, so replies arriving right
        // after binding reach this fragment.
        trackrServiceClient = new TrackrServiceClient();
        trackrServiceClient.setItemRssiListener(this);
        trackrServiceClient.setItemConnectionStateListener(this);
        trackrServiceClient.setItemAlertListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        DaggerAndroid.inject(this);

        Log.v(LOG_TAG, "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_device_controller, container, false);

        button = (ImageView) v.findViewById(R.id.button);
        button.setOnClickListener(this);

        distanceIndicator = (ImageView) v.findViewById(R.id.distance);

        titleView = (TextView) v.findViewById(R.id.title);
        icon = (ImageView) v.findViewById(R.id.icon);
        groupIcon = (ImageView) v.findViewById(R.id.group_icon);
        statusText = (TextView) v.findViewById(R.id.status);
        lowBatteryView = (ImageView) v.findViewById(R.id.low_battery);
        lowBatteryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLowBattery();
            }
        });
        // Only the owner, whose user name equals the item's owner email, gets a tappable icon that
        // opens IconSelectorActivity with the item. Another user sees the group icon, but only
        // when the owner email is not null.
        TrackrUser user = TrackrUser.getCurrentUser();
        if (null != user) {
            String userName = user.getName();
            String itemOwnerName = item.getOwnersEmail();
            if (userName.equals(itemOwnerName)) {
                icon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), IconSelectorActivity.class);
                        i.putExtra("trackrItem", item);
                        startActivity(i);
                    }
                });
            } else if (item.getOwnersEmail() != null) {
                groupIcon.setVisibility(View.VISIBLE);
            }
        }

        // Draws the starting state. With no connection state and no RSSI yet, this only sets the
        // disconnected button images, so it does not need the animations loaded in
        // onActivityCreated.
        updateConnectionStateViews();


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // updateConnectionStateViews and onClick use these drawables and the shake animation,
        // which are loaded once per activity attachment.
        ringingAnimation =
                (AnimationDrawable) getResources().getDrawable(R.drawable.ring_animation);

        shakingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_shake);

        indicatorDisconnectedAnimation =
                (AnimationDrawable) getResources().getDrawable(R.drawable.indicator_disconnected);

    }

    @Override
    public synchronized void onResume() {
        Log.v(LOG_TAG, "onResume");
        super.onResume();
        trackrServiceClient.bind(getActivity());
        stopAnimationListener.bind();
        updateRequestTimer = new Timer();
        updateRequestTimer.scheduleAtFixedRate(new DeviceStatusRequestUpdater(), 20,
                PERIOD_UPDATE_REQUEST);

        item.registerObserver(this, getActivity());
        updateItemUi(item);

        // On the first resume only, this schedules a stop of the item's alert after
        // READ_ALERT_TIME. The Handler is created here on the main thread, so the stop runs there.
        // A user ring or an alert update for this item cancels it through stopForceStopAlert.
        if (!hasResumed) {
            handler = new Handler();
            stopAlertRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        trackrServiceClient.stopItemAlert(item);
                    } catch (RemoteException e) {
                        Log.v(LOG_TAG, "Could not stop alert");
                    }
                }
            };
            handler.postDelayed(stopAlertRunnable, READ_ALERT_TIME);
            hasResumed = true;

        }
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "onPause");

        // Cancels polling first, so no timer task calls the client after it is unbound.
        if (updateRequestTimer != null) {
            updateRequestTimer.cancel();
            updateRequestTimer = null;
        }
        item.unregisterObserver(this);
        trackrServiceClient.unbind(getActivity());
        stopAnimationListener.unbind();
        // With the state cleared, onClick ignores taps until a new state arrives, and the timer
        // keeps requesting RSSI.
        connectionState = null;
        super.onPause();
    }

    private void onClickLowBattery() {
        LowBatteryDialog.show(getActivity());
        // The helper is null-checked here because the badge listener can fire independently of
        // injection timing.
        if (null != analyticsHelper) {
            analyticsHelper.addEvent("Battery",
                    "Replace Battery");
        }
    }

    @Override
    public void onClick(View v) {
        Log.v(LOG_TAG, "onClick");
        if ((connectionState != null) && (connectionState == ConnectionState.CONNECTED)) {
            if (isRinging) {
                if (ringingAnimation != null) {
                    ringingAnimation.stop();
                }
                button.clearAnimation();
                button.setImageResource(R.drawable.button_item_ring_3);
                isRinging = false;
                try {
                    analyticsHelper.addEvent("Device Interactions",
                            "Ring Device", "Off");
                    trackrServiceClient.stopItemAlert(item);
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Couldn't stop ringing item " + item + ": " + e.getMessage(), e);
                }
            } else {
                button.setImageDrawable(ringingAnimation);
                ringingAnimation.start();
                button.startAnimation(shakingAnimation);
                isRinging = true;
                // Cancels the pending first-resume stop, so it cannot silence the ring the user
                // just started.
                stopForceStopAlert();
                try {
                    analyticsHelper.addEvent("Device Interactions",
                            "Ring Device", "On");
                    trackrServiceClient.startItemAlert(item);
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Couldn't start ringing item " + item + ": " + e.getMessage(),
                            e);
                }
            }

        }
    }

    @Override
    public void onAlertUpdate(TrackrItem item, int alertLevel) {
        Log.v(LOG_TAG, "DeviceControllerFragment on device: " + item.getBluetoothAddress()
                + " - OnAlertUpdate: " + alertLevel);
        if (item.getBluetoothAddress().equals(this.item.getBluetoothAddress())) {
            stopForceStopAlert();
            if (alertLevel == 2 && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ringingAnimation.isRunning()) {
                            button.setImageDrawable(ringingAnimation);
                            ringingAnimation.start();
                            button.startAnimation(shakingAnimation);
                        }
                        isRinging = true;
                    }
                });
            }
        }
    }

    /**
     * Synchronized with onResume, which creates the handler. Because the fields are nulled
     * afterwards, later calls do nothing.
     */
    private synchronized void stopForceStopAlert() {
        if (handler != null) {
            handler.removeCallbacks(stopAlertRunnable);
            stopAlertRunnable = null;
            handler = null;
        }
    }

    @Override
    public void onRssiUpdate(TrackrItem item, int rssi) {
        if (item != null && item.equals(this.item)) {

            if (rssiList.size() >= 5) {
                rssiList.remove(0);
            }
            rssiList.add(rssi);
            int sum = 0;
            for (int i = 0; i < rssiList.size(); i++) {
                sum += rssiList.get(i);
            }
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "Averaging list of Rssi Values " + rssiList + " => " + sum
                                / rssiList.size());
            }
            setRssi(sum / rssiList.size());
        } else {
            Log.v(LOG_TAG, "onRssiUpdate for other item");
        }
    }

    /**
     * Stores the value without redrawing; the next connection-state update draws it.
     */
    public void setRssi(int rssi) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onRssiUpdate(thisItem, " + rssi + ")");
        }
        this.rssi = rssi;
    }

    @Override
    public void onConnectionStateUpdate(TrackrItem item, ConnectionState connectionState) {
        if (item != null && item.equals(this.item)) {
            Log.d(LOG_TAG, "onConnectionStateUpdate(thisItem, " + connectionState + ")");
            this.connectionState = connectionState;
            updateConnectionStateViews();
        } else {
            Log.v(LOG_TAG, "onConnectionStateUpdate for other item");
        }

    }

    private void updateConnectionStateViews() {
        // Picks the button background, the indicator and the status text from connectionState and
        // rssi on the UI thread. CONNECTING and DISCONNECTED show the animated disconnected
        // indicator. CONNECTED, or an unknown state with an RSSI present, draws the distance band.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isConnected = false;
                    if (connectionState != null) {
                        switch (connectionState) {
                            case CONNECTING: {
                                button.setBackgroundResource(R.drawable.button_item_disconnected);
                                button.setImageResource(R.drawable.button_item_ring_3);
                                button.clearAnimation();
                                distanceIndicator
                                        .setImageDrawable(indicatorDisconnectedAnimation);
                                indicatorDisconnectedAnimation.start();
                                statusText.setText(R.string.discovered_connecting);
                                break;
                            }
                            case DISCONNECTED: {
                                // Resets all reading state, so the next connection starts with an
                                // empty window and an absolute label instead of a trend.
                                rssi = null;
                                rssiList.clear();
                                prevRssi = 0;
                                distanceRange = 0;
                                prevDistanceRange = 0;
                                button.setBackgroundResource(R.drawable.button_item_disconnected);
                                button.setImageResource(R.drawable.button_item_ring_3);
                                button.clearAnimation();
                                distanceIndicator
                                        .setImageDrawable(indicatorDisconnectedAnimation);
                                indicatorDisconnectedAnimation.start();
                                statusText.setText(R.string.searching_for_device);
                                break;
                            }
                            case CONNECTED: {
                                isConnected = true;
                                indicatorDisconnectedAnimation.stop();
                                // Shows the closest band until an RSSI exists; the band code below
                                // replaces it once rssi is set.
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_6);
                                if (rssi == null) {
                                    statusText.setText(R.string.connected);
                                }
                                break;
                            }
                        }
                    } else {
                        // With no known state, an existing RSSI counts as connected, so the last
                        // band stays visible between a resume and the first state reply.
                        if (rssi != null) {
                            isConnected = true;
                        } else {
                            button.setBackgroundResource(R.drawable.button_item_disconnected);
                            button.setImageResource(R.drawable.button_item_ring_3);
                        }
                    }
                    if (isConnected) {
                        button.setBackgroundResource(R.drawable.button_item_connected);
                        if (rssi != null) {
                            // Example: -65 is not above -60 but is above -68, so it draws
                            // indicator 5, sets distanceRange to -68 and, on a first reading,
                            // shows "very close". Values of -100 or below fall to band 0.
                            if (rssi > DISTANCE_6) {
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_6);
                                distanceRange = DISTANCE_6;
                                if (prevRssi == 0) {
                                    statusText.setText(R.string.right_here);
                                }
                            } else if (rssi > DISTANCE_5) {
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_5);
                                distanceRange = DISTANCE_5;
                                if (prevRssi == 0) {
                                    statusText.setText(R.string.very_close);
                                }
                            } else if (rssi > DISTANCE_4) {
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_4);
                                distanceRange = DISTANCE_4;
                                if (prevRssi == 0) {
                                    statusText.setText(R.string.close);
                                }
                            } else if (rssi > DISTANCE_3) {
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_3);
                                distanceRange = DISTANCE_3;
                                if (prevRssi == 0) {
                                    statusText.setText(R.string.near_by);
                                }
                            } else if (rssi > DISTANCE_2) {
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_2);
                                distanceRange = DISTANCE_2;
                                if (prevRssi == 0) {
                                    statusText.setText(R.string.far);
                                }
                            } else if (rssi > DISTANCE_1) {
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_1);
                                distanceRange = DISTANCE_1;
                                if (prevRssi == 0) {
                                    statusText.setText(R.string.very_far);
                                }
                            } else {
                                distanceIndicator.setImageResource(R.drawable.distance_indicator_0);
                                distanceRange = DISTANCE_0;
                                if (prevRssi == 0) {
                                    statusText.setText(R.string.very_far);
                                }
                            }

                            // After the first reading, the text changes only when the band
                            // changes. Moving from the -76 band to the -68 band shows "getting
                            // closer"; staying in the same band keeps the previous text.
                            if (prevRssi != 0) {

                                if (distanceRange > prevDistanceRange) {
                                    statusText.setText(R.string.getting_closer);
                                } else if (distanceRange < prevDistanceRange) {
                                    statusText.setText(R.string.getting_further);
                                }

                            }
                            // Remembering the band and the raw average here is what makes the next
                            // call show a trend instead of an absolute label.
                            prevDistanceRange = distanceRange;
                            prevRssi = rssi;
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the stopanimation broadcast and resets the button to its still image, marking it as
     * not ringing. isBound keeps register and unregister paired, so repeated bind or unbind calls
     * do nothing.
     */
    private class StopAnimationListener extends BroadcastReceiver {

        private boolean isBound = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null)
                    && (intent.getAction().equals("com.tallelor.itemtracker.action.stopanimation"))) {
                // Registered without a Handler, so it runs on the main thread and can touch the
                // button directly.
                button.clearAnimation();
                button.setImageResource(R.drawable.button_item_ring_3);
                isRinging = false;
            }
        }

        /**
         * onPause calls this while the activity is still attached, which getActivity needs here.
         */
        public synchronized void unbind() {
            if (isBound) {
                isBound = false;
                getActivity().unregisterReceiver(this);
            }
        }

        /**
         * onResume calls this; each registration listens only for the stopanimation action.
         */
        public synchronized void bind() {
            if (!isBound) {
                isBound = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.tallelor.itemtracker.action.stopanimation");
                getActivity().registerReceiver(this, filter);
            }
        }
    }

}
