/*
 * Drives the main tracking screen: left and right drawers, a device pager, a bottom sheet that
 * covers or uncovers the map, a distance message area with two animated bars, and a multi-step
 * rating prompt. onCreate injects dependencies before inflating the layout and wiring views,
 * gestures and drawer callbacks. onResume replays an unconsumed launch intent, counts the use,
 * registers the reload receiver, starts a check that sends the user to LaunchActivity when nothing
 * is tracked, and may open the notification or rating dialogs; onPause undoes those registrations.
 * Drawer changes are announced through local broadcasts, and DeviceControllerFragment drives the
 * message area and pager through the listener methods.
 */
package com.tallelor.itemtracker.activity.home;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mapbox.mapboxsdk.Mapbox;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.ServiceUtils;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.itemtracker.activity.home.map.MapFragment;
import com.tallelor.itemtracker.connections.ReviewRequestClient;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.fragment.ItemListFragment;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService;
import com.tallelor.itemtracker.utility.ImageScaler;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.RatingPreference;
import com.tallelor.trackr.data.preferences.RatingRequestPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.util.Random;

import javax.inject.Inject;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener,
    ItemListFragment.ItemSelectionListener,
    DeviceControllerFragment.DeviceControllerFragmentListener {

    private static final String LOG_TAG = "HomeActivity";
    /**
     * Launch-intent action handled in executeRetrievedIntent, which opens the lost-item dialog on
     * the map fragment.
     */
    public static final String ACTION_SHOW_LOST_ITEM_FOUND_DIALOG =
        "com.tallelor.itemtracker.activity.home.map.MapFragment.showLostItemFoundDialog";
    /**
     * Local broadcast actions telling listeners that the drawers have covered or uncovered the
     * main content, or are moving.
     */
    public static final String ACTION_ON_CONTENT_HIDDEN =
        "com.tallelor.itemtracker.activity.oncontenthidden";
    public static final String ACTION_ON_CONTENT_SHOWN =
        "com.tallelor.itemtracker.activity.oncontentshown";
    public static final String ACTION_ON_DRAWER_CHANGING =
        "com.tallelor.itemtracker.activity.ondrawerchanging";

    /**
     * True once the current intent has been acted on; it is saved in onSaveInstanceState so
     * recreation does not replay the intent, and onNewIntent resets it.
     */
    private boolean consumedIntent;
    private final String SAVED_INSTANCE_STATE_CONSUMED_INTENT = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";

    private DeviceSelectorFragment deviceSelectorFragment;
    private View devicePagerIndicator;
    private DrawerLayout drawer;
    private TextView textviewItemDistance;
    @Inject
    RatingRequestPreference ratingRequestPrefs;
    @Inject
    AlexaRegistrationPreference alexaRegistrationPref;
    @Inject
    RatingPreference ratingPrefs;
    @Inject
    AppUseCountWithDevicesPreference appUseCountWithDevicesPref;
    @Inject
    AnalyticsHelper analyticsHelper;
    @Inject
    GCMRegistrationPreference gcmRegistrationPreference;
    @Inject
    TosPreference tosAcceptancePreference;

    /**
     * At most one check runs at a time, since every start cancels the previous task first.
     */
    private CheckTrackedItemCount checkTrackedItemCount;
    /**
     * Stops repeated onResume calls from stacking rating prompts; only the No thanks button clears
     * it.
     */
    private boolean ratingDialogShown = false;
    private CoordinatorLayout snackbarCoordinator;
    private TrackrTSnackbarManager trackrTSnackbarManager;

    private BottomSheetBehavior bottomSheetBehavior;
    private FrameLayout bottomSheetFrameLayout;
    private LinearLayout mapButtonsContainer;
    private ConstraintLayout constraintLayoutSettings;
    private ImageView chevronUp;
    private ImageView chevronDown;
    private GestureDetectorCompat gestureDetector;
    private ConstraintLayout constraintLayoutMessageCenter;

    private ImageView imageviewLineStart;
    private ImageView imageviewLineEnd;

    /**
     * Limits the notification prompt to once per activity instance.
     */
    private boolean hasPushNotificationBeenShown = false;

    /**
     * Last value chosen on the rating bar, default 5, read by every rating dialog and copied into
     * each RatingTask.
     */
    private float localRating = 5;

    private ReloadReceiver reloadReceiver = new ReloadReceiver();
    /**
     * Set when the user toggles the map; while true, most distance updates in setItemDistanceText
     * leave the map state alone.
     */
    public boolean mapManualVisibility = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_STATE_CONSUMED_INTENT, consumedIntent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Injection happens before super.onCreate, so the injected fields are already set when
        // fragments restored by the superclass are created.
        DaggerAndroid.inject(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_CONSUMED_INTENT);
        }

        // Mapbox is initialised with the access token before setContentView inflates the layout
        // that holds the map fragment.
        Mapbox.getInstance(
            this,
            getString(R.string.mapbox_access_token));

        setContentView(R.layout.activity_home);

        drawer = findViewById(R.id.drawer);
        snackbarCoordinator = findViewById(R.id.snackbar_coordinator);
        textviewItemDistance = findViewById(R.id.textview_item_distance);

        devicePagerIndicator = findViewById(R.id.device_pager_indicator_fragment);
        deviceSelectorFragment = (DeviceSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.device_selector_fragment);
        constraintLayoutSettings = findViewById(R.id.constraintlayout_settings);
        mapButtonsContainer = findViewById(R.id.map_button_container);
        chevronUp = findViewById(R.id.chevron_up);
        chevronDown = findViewById(R.id.chevron_down);
        constraintLayoutMessageCenter = findViewById(R.id.constraintlayout_message_center);
        imageviewLineStart = findViewById(R.id.imageview_line_start);
        imageviewLineEnd = findViewById(R.id.imageview_line_end);

        constraintLayoutSettings.setOnClickListener(this);
        mapButtonsContainer.setOnClickListener(this);

        gestureDetector = new GestureDetectorCompat(this, new MyGestureDetector());
        bottomSheetFrameLayout = findViewById(R.id.bottom_sheet_container);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetFrameLayout);

        // Every touch on the sheet goes to the fling detector and the listener returns true, so
        // the sheet consumes its touches; horizontal flings page between devices.
        bottomSheetFrameLayout.setOnTouchListener((v, event) -> {
            Log.w(LOG_TAG, "ontouchevent");
            gestureDetector.onTouchEvent(event);
            return true;
        });

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_menu);
        }

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Minimum gap in milliseconds between drawer-changing broadcasts sent from
            // onDrawerSlide.
            private static final long MIN_TIME_LAST_SENT = 500;
            private long timeLastChangedSent;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "onDrawerStateChanged");

                // Throttle how often this broadcast is sent while the drawer slides.
                if (SystemClock.uptimeMillis() - timeLastChangedSent > MIN_TIME_LAST_SENT) {
                    // Example: if the last send was at uptime 1000 ms, slide callbacks at 1300 and
                    // 1500 are dropped, and one at 1501 broadcasts and restarts the window.
                    timeLastChangedSent = SystemClock.uptimeMillis();
                    TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_DRAWER_CHANGING));
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "onDrawerOpened");
                TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_CONTENT_HIDDEN));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "onDrawerClosed");
                TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_CONTENT_SHOWN));
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "onDrawerStateChanged");
                // State changes broadcast immediately and restart the window, so slide callbacks
                // within the next 500 ms stay silent.
                timeLastChangedSent = SystemClock.uptimeMillis();
                TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_DRAWER_CHANGING));
            }
        });

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        trackrTSnackbarManager = new TrackrTSnackbarManager(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        executeRetrievedIntent();
        requestPushNotificationsPermissions();

        // The use count feeds the rating condition checked later in this method, so the increment
        // must come before checkShouldShowRatingsDialog.
        appUseCountWithDevicesPref.incrementUses();

        // Registered here and unregistered in onPause, so item-load notices are acted on only
        // while the activity is in the foreground; register ignores repeated calls.
        reloadReceiver.register(this);
        // A check left over from an earlier resume is cancelled, so only the latest result can
        // finish the activity.
        if(null != checkTrackedItemCount && !checkTrackedItemCount.isCancelled()){
            checkTrackedItemCount.cancel(true);
        }
        checkTrackedItemCount = new CheckTrackedItemCount();
        checkTrackedItemCount.execute();

        PhSyncService.syncImmediately(this);
        // Tells TrackrService to stop ringing the phone each time this screen resumes.
        Intent stopRingingIntent = new Intent(this, TrackrService.class);
        stopRingingIntent.setAction("com.tallelor.trackr.action.stopringingphone");
        ServiceUtils.Companion.startService(this, stopRingingIntent);

        // Alexa verification starts only when a PIN is stored; an empty PIN skips it.
        if(!alexaRegistrationPref.getPin().isEmpty()) {

            Intent verifyWithAlexaIntent = new Intent(this, VerifyAlexaIntentService.class);
            verifyWithAlexaIntent.setAction("com.tallelor.service.gcm.verifyalexaintentservice.action.verify");
            ServiceUtils.Companion.startService(this, verifyWithAlexaIntent);
        }
        checkShouldShowRatingsDialog();

        // Sends the current visibility on each resume, hidden if either drawer is open, so
        // listeners match the drawer state.
        if(drawer.isDrawerOpen(Gravity.START) || drawer.isDrawerOpen(Gravity.END)) {
            TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_CONTENT_HIDDEN));
        } else {
            TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_CONTENT_SHOWN));
        }

        trackrTSnackbarManager.register(this, snackbarCoordinator);
        trackrTSnackbarManager.show();
    }

    @Override
    protected void onPause() {

        // Only the right drawer is closed here; an open left drawer stays open across the pause.
        if(drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
        // Cancelling and clearing the task keeps its onPostExecute from starting LaunchActivity
        // while the activity is paused.
        if(checkTrackedItemCount != null && !checkTrackedItemCount.isCancelled()){
            checkTrackedItemCount.cancel(true);
            checkTrackedItemCount = null;
        }

        if (trackrTSnackbarManager != null) {
            trackrTSnackbarManager.unregister();
        }

        reloadReceiver.unregister(this);

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the one getIntent returns and consumedIntent is cleared, so the
        // onResume that follows handles it; a null intent is ignored.
        if(intent != null){
            super.onNewIntent(intent);
            super.setIntent(intent);
            consumedIntent = false;
        }
    }

    /**
     * Handles the current intent at most once, and skips it when the system marks it with
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, as for a relaunch from recents.
     */
    private void executeRetrievedIntent() {
        if(getIntent() != null){
            Intent intent = getIntent();
            String action = intent.getAction();
            boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            if(!launchedFromHistory && !consumedIntent){
                // Marked consumed before the switch, so an empty, null or unknown action also
                // counts as handled.
                consumedIntent = true;
                if(action != null && !action.isEmpty()){
                    switch(action){
                        case ACTION_SHOW_LOST_ITEM_FOUND_DIALOG:
                            // The dialog needs both a TrackrItem extra and a map fragment that
                            // exists while the activity is not finishing; otherwise the intent is
                            // dropped and never retried.
                            if(intent.getExtras() != null && intent.getExtras().getParcelable("com.tallelor.trackr.extra.trackritem") != null){
                                TrackrItem item = intent.getExtras().getParcelable("com.tallelor.trackr.extra.trackritem");
                                MapFragment map = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
                                if(map != null && !isFinishing()){
                                    map.showLostItemSpottedDialog(item);
                                }
                            }
                            break;
                        case "com.tallelor.itemtracker.action.requestselectitem":
                            // Pass the selection request on to the local listeners
                            intent.setComponent(null);
                            // The component used to launch this activity is cleared above, so the
                            // local broadcast is matched on its action alone.
                            TrackrApp.sendLocalBroadcast(intent);
                            if(intent.getExtras() != null && intent.getExtras().getParcelable("com.tallelor.itemtracker.extra.item") != null) {
                                TrackrItem item = (TrackrItem)intent.getExtras().getParcelable("com.tallelor.itemtracker.extra.item");
                                if(item != null){
                                    // Cancel the notifications for this item named in the intent
                                    if(intent.hasExtra("LOSTITEM")) {
                                        NotificationUtility.cancelNotification(getApplicationContext(), NotificationUtility.NotificationId.LOST_ITEM_FOUND,
                                                NotificationUtility.getLostItemTag(item.getTrackrId()));
                                    }
                                    // Both markers may be present, in which case both
                                    // notifications for the item are cancelled.
                                    if(intent.hasExtra("LOWBATTERY")) {
                                        NotificationUtility.cancelNotification(getApplicationContext(), NotificationUtility.NotificationId.LOW_BATTERY,
                                                NotificationUtility.getLowBatteryAlertTag(item.getTrackrId()));
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The right-drawer menu is inflated only while that drawer is unlocked; enableRightDrawer
        // and disableRightDrawer call invalidateOptionsMenu so this check runs again after a lock
        // change.
        if(drawer != null && drawer.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            getMenuInflater().inflate(R.menu.menu_home, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the right drawer only if it is still unlocked, sending the content-hidden
            // broadcast before the drawer moves.
            case R.id.action_right_drawer:
                if(drawer.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED){
                    TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_CONTENT_HIDDEN));
                    drawer.openDrawer(Gravity.END);
                }
                return true;
            // The toolbar navigation icon set in onCreate arrives as android.R.id.home and opens
            // the left drawer.
            case android.R.id.home:
                TrackrApp.sendLocalBroadcast(new Intent(ACTION_ON_CONTENT_HIDDEN));
                drawer.openDrawer(Gravity.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)){
            Log.v(LOG_TAG, "onBackPressed(), left drawer open: " + drawer.isDrawerOpen(Gravity.START)
                    + ", right drawer open: " + drawer.isDrawerOpen(Gravity.END));
        }
        // Back closes the left drawer first, then the right, and leaves the activity only when
        // neither is open.
        if(drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }else if(drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }else{
            super.onBackPressed();
        }
    }

    // start ItemListFragment.ItemSelectionListener implementation
    @Override
    public void onItemSelectedInList(TrackrItem trackrItem) {
        if(drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
        // Uses the same action and extra key that executeRetrievedIntent forwards, so list taps
        // and notification taps reach the same local listeners.
        Intent intent = new Intent("com.tallelor.itemtracker.action.requestselectitem");
        intent.putExtra("com.tallelor.itemtracker.extra.item", trackrItem);
        TrackrApp.sendLocalBroadcast(intent);
    }
    // end ItemListFragment.ItemSelectionListener implementation

    private class RatingTask extends AsyncTask<Void, Void, Void> {
        String emailForRateReview;
        Float localRating;
        String comment;
        String appReviewed;

        /**
         * The values are copied in when the task is built, so later changes to the activity's
         * localRating do not alter a submission already queued.
         */
        RatingTask(final String emailForRateReview, final float rating, final String comment, final String appReviewed){
            this.emailForRateReview = emailForRateReview;
            this.localRating = rating;
            this.comment = comment;
            this.appReviewed = appReviewed;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the review off the main thread; nothing is returned to the UI.
            ReviewRequestClient.reviewRequest(emailForRateReview, localRating, comment, appReviewed);
            return null;
        }

    }

    public void checkShouldShowRatingsDialog() {
        // Prompts only when no rating has been stored, the use count is above 3 (4 passes, 3 does
        // not), and more than 86400000 ms, one day, has passed since the last prompt.
        if(!ratingPrefs.hasLastRating() && appUseCountWithDevicesPref.getUses() > 3
                && ratingRequestPrefs.getTimeSinceLastRequest() > 86400000L) {
            if(!ratingDialogShown){
                showRateDialog();
            }
        }
    }

    private void showRateDialog() {
        // The flag and the request time are recorded before the dialog shows, so a resume while it
        // is open cannot add a second one, and the one-day wait restarts even if it is dismissed.
        ratingDialogShown = true;
        ratingRequestPrefs.recordRequest();

        TrackRAlertDialog ratingAlertDialog = new TrackRAlertDialog();
        ratingAlertDialog.setTitle(getString(R.string.rate_experience));
        ratingAlertDialog.setMessage(getString(R.string.enjoying_trackr));
        ratingAlertDialog.setRatingBarListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
                localRating = rating;
                // Any rating under 2, such as 0.5 or 1.5, is snapped to 1 on the bar.
                if(rating < 2) {
                    ratingBar.setRating(1);
                }
            }
        });
        ratingAlertDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The rating is stored with the current time before branching: more than 3 stars
                // (4 or 5) leads to the store review prompt, 3 or fewer to the support form.
                ratingPrefs.setLastRating(new RatingPreference.Rating(System.currentTimeMillis(), localRating));

                if(localRating > 3) {
                    showGoogleRateDialog();
                } else {
                    showContactSupportDialog();
                }
            }
        });

        ratingAlertDialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining only clears the flag; the request time recorded in showRateDialog
                // still delays the next prompt by a day.
                ratingDialogShown = false;
            }
        });
        ratingAlertDialog.show(getSupportFragmentManager(), null);
    }

    private void showGoogleRateDialog() {
        TrackRAlertDialog googleRateDialog = new TrackRAlertDialog();

        googleRateDialog.setTitle(getString(R.string.write_review));

        googleRateDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
                // With no current user, the name sent is "unknown" followed by a random number
                // from 0 to 99999999.
                String emailForRateReview = user != null ? user.getName() : "unknown" + new Random().nextInt(100000000);
                // Submits the rating with appReviewed set to yes, then opens the store listing at
                // the application's store URL.
                new RatingTask(emailForRateReview, localRating, "", "yes").execute();

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ItemtrackerApplication.Companion.getURL_STORE())));
            }
        });

        googleRateDialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
                String emailForRateReview = user != null ? user.getName() : "unknown" + new Random().nextInt(100000000);
                // Declining the store review still submits the rating, with appReviewed set to no.
                new RatingTask(emailForRateReview, localRating, "", "no").execute();
            }
        });
        googleRateDialog.show(getSupportFragmentManager(), null);
    }


    private void showContactSupportDialog() {
        TrackRAlertDialog ratingAlertDialog = new TrackRAlertDialog();
        // Turns on the feedback field that the OK handler later finds by R.id.feedback_edit_text.
        ratingAlertDialog.setEditText(true);
        ratingAlertDialog.setTitle(getString(R.string.contact_support));
        ratingAlertDialog.setMessage(getString(R.string.feedback));
        ratingAlertDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                TrackrUser user = TrackrUser.getCurrentUser(getApplicationContext());
                String emailForRateReview = user != null ? user.getName() : "unknown" + new Random().nextInt(100000000);
                String comment = "";
                // The dialog passed to the handler is cast to Dialog to reach the field; an empty
                // field sends an empty comment.
                EditText editText = Dialog.class.cast(dialog).findViewById(R.id.feedback_edit_text);
                if(editText.getText() !=  null) {
                    comment =  editText.getText().toString();
                }
                new RatingTask(emailForRateReview, localRating, comment, "no").execute();
            }
        });
        // Cancelling the support form sends nothing, so the rating stored earlier is the only
        // record of this prompt.
        ratingAlertDialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        ratingAlertDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Runs when item loading finishes, so the tracked count is checked against fresh data,
     * replacing any check still running.
     */
    private void onDoneLoadingItems() {
        if(checkTrackedItemCount != null && !checkTrackedItemCount.isCancelled()) {
            checkTrackedItemCount.cancel(true);
        }
        checkTrackedItemCount = new CheckTrackedItemCount();
        checkTrackedItemCount.execute();
    }

    @Override
    public void setItemDistanceText(int messageResId, int signalAveRssi) {
        // Maps each status message to a screen state: the three proximity messages show or hide
        // the bars and cross-fade the background, the other three set a flat colour and clear the
        // background tag, and any other id changes nothing.
        switch (messageResId) {
            case R.string.close_distance:
                setVisibilityOfBars(true);

                // The map is hidden unless the user has chosen to show it.
                if(!mapManualVisibility) {
                    setMapVisibility(false);
                }

                textviewItemDistance.setText(messageResId);
                transitionLinesWithAnimation(signalAveRssi);
                transitionToBackgroundWithAnimation(R.drawable.background_item_is_nearby_keep_searching);
                break;
            // far_away hides the bars and skips the line animation, so signalAveRssi is ignored
            // here.
            case R.string.far_away:
                setVisibilityOfBars(false);

                if(!mapManualVisibility) {
                    setMapVisibility(false);
                }

                textviewItemDistance.setText(messageResId);
                transitionToBackgroundWithAnimation(R.drawable.background_getting_further);
                break;
            case R.string.near:
                setVisibilityOfBars(true);

                if(!mapManualVisibility) {
                    setMapVisibility(false);
                }

                textviewItemDistance.setText(messageResId);
                transitionLinesWithAnimation(signalAveRssi);
                transitionToBackgroundWithAnimation(R.drawable.background_getting_closer);
                break;
            case R.string.tap_last_seen_on_the_map:
                setVisibilityOfBars(false);

                // The only status that opens the map whatever mapManualVisibility holds.
                setMapVisibility(true);

                // Clearing the tag makes the next proximity message set its background outright
                // instead of cross-fading from a drawable that is no longer shown.
                textviewItemDistance.setTag(null);
                constraintLayoutMessageCenter.setBackgroundColor(TrackrApp.getAppContext().getResources().getColor(R.color.grey_dark));
                textviewItemDistance.setText(messageResId);
                break;
            case R.string.you_can_now_search_for_your_item:
                setVisibilityOfBars(false);

                if(!mapManualVisibility) {
                    setMapVisibility(false);
                }

                textviewItemDistance.setTag(null);
                constraintLayoutMessageCenter.setBackgroundColor(TrackrApp.getAppContext().getResources().getColor(R.color.green_medium));
                textviewItemDistance.setText(messageResId);
                break;
            case R.string.your_item_is_nearby_please_wait:
                setVisibilityOfBars(false);

                if(!mapManualVisibility) {
                    setMapVisibility(false);
                }

                textviewItemDistance.setTag(null);
                constraintLayoutMessageCenter.setBackgroundColor(TrackrApp.getAppContext().getResources().getColor(R.color.green_medium));
                textviewItemDistance.setText(messageResId);
                break;
        }
    }

    @Override
    public void hidePager() {
        // INVISIBLE keeps the indicator's layout space, and disabling swipe pins the current
        // device page.
        devicePagerIndicator.setVisibility(View.INVISIBLE);
        deviceSelectorFragment.setSwipeAbility(false);
    }

    @Override
    public void showPager() {
        devicePagerIndicator.setVisibility(View.VISIBLE);
        deviceSelectorFragment.setSwipeAbility(true);
    }

    @Override
    public void enableRightDrawer() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        invalidateOptionsMenu();
    }

    @Override
    public void disableRightDrawer() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        invalidateOptionsMenu();
    }

    @Override
    public void setMapManualVisibility(boolean mapVisibility) {
        this.mapManualVisibility = mapVisibility;
    }

    @Override
    public boolean getMapManualVisibility() {
        return mapManualVisibility;
    }

    /**
     * Each flag is false while its bar animates; an RSSI update that arrives before both finish is
     * ignored, not queued.
     */
    boolean isLineStartAnimationDone = true;
    boolean isLineEndAnimationDone = true;
    private void transitionLinesWithAnimation(int signalAveRssi){
        if(!isLineStartAnimationDone || !isLineEndAnimationDone) {
            return;
        }
        isLineStartAnimationDone = false;
        isLineEndAnimationDone = false;

        // Approximate distance from the RSSI.
        int convertMeterstoDps = 10;
        // The spread is d times 10 dp: RSSI -60 gives e^(0.5*3.25) ≈ 5.08, minus 3 is 2.08, so d=2
        // and 20 dp; -90 gives ≈ 11.44, so d=8 and 80 dp; at -30, 2.25 minus 3 is negative, and
        // abs then truncation give d=0.
        final int d = (int) Math.abs(Math.pow(Math.exp(Math.abs(signalAveRssi) / 120.0), 3.25) - 3);
        int distanceInMeters = d * convertMeterstoDps;

        // The X offset is the current right margin minus the new one, matching where the bar sits
        // once onAnimationEnd applies the margin; fillAfter is false because the layout change
        // makes the move permanent.
        final TranslateAnimation translateAnimationLineStart = new TranslateAnimation(
            0,
            ((ViewGroup.MarginLayoutParams) imageviewLineStart.getLayoutParams()).rightMargin - (int)ImageScaler.convertDpToPixel((float)distanceInMeters), 0, 0);
        translateAnimationLineStart.setDuration(500);
        translateAnimationLineStart.setFillAfter(false);
        translateAnimationLineStart.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the margin is set, so the translated frame is
                // not added on top of the new layout position.
                imageviewLineStart.clearAnimation();
                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) imageviewLineStart.getLayoutParams();
                layoutParams.rightMargin = (int)ImageScaler.convertDpToPixel((float)d * (float)convertMeterstoDps);
                imageviewLineStart.setLayoutParams(layoutParams);

                isLineStartAnimationDone = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageviewLineStart.startAnimation(translateAnimationLineStart);


        // Mirrors the start bar using the left margin, so both bars move by the same target
        // distance.
        final TranslateAnimation translateAnimationLineEnd = new TranslateAnimation(
            0, (int)ImageScaler.convertDpToPixel((float)distanceInMeters) - ((ViewGroup.MarginLayoutParams) imageviewLineEnd.getLayoutParams()).leftMargin, 0, 0);
        translateAnimationLineEnd.setDuration(500);
        translateAnimationLineEnd.setFillAfter(false);
        translateAnimationLineEnd.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageviewLineEnd.clearAnimation();
                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) imageviewLineEnd.getLayoutParams();
                layoutParams.leftMargin = (int)ImageScaler.convertDpToPixel((float) d * (float)convertMeterstoDps);
                imageviewLineEnd.setLayoutParams(layoutParams);

                isLineEndAnimationDone = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageviewLineEnd.startAnimation(translateAnimationLineEnd);
    }

    /**
     * @param visible sets visibility of the two bars next to the message
     * showing how far away our item is.  Deactivates animation when
     * setting the visibility to gone.
     */
    private void setVisibilityOfBars(boolean visible){
        if(visible) {
            imageviewLineStart.setVisibility(View.VISIBLE);
            imageviewLineEnd.setVisibility(View.VISIBLE);
        } else {
            imageviewLineStart.clearAnimation();
            imageviewLineEnd.clearAnimation();
            imageviewLineStart.setVisibility(View.GONE);
            imageviewLineEnd.setVisibility(View.GONE);
        }
    }

    /**
     * Switches only between VISIBLE and GONE; an INVISIBLE coordinator is left unchanged either
     * way.
     */
    public void setSnackbarVisibility(boolean visible) {
        if(visible && snackbarCoordinator.getVisibility() == View.GONE) {
            snackbarCoordinator.setVisibility(View.VISIBLE);
        } else if(!visible && snackbarCoordinator.getVisibility() == View.VISIBLE) {
            snackbarCoordinator.setVisibility(View.GONE);
        }
    }

    private static final int TRANSITION_DURATION = 1000;
    /**
     * @param backgroundResId a R.drawable.whatyouwant
     *
     * Intended to make the transition
     */
    private void transitionToBackgroundWithAnimation(@DrawableRes int backgroundResId){
        // The text view's tag holds the drawable id now shown: with no tag the background is set
        // outright, with the same id nothing happens, and otherwise a TransitionDrawable
        // cross-fades from the old id to the new one over TRANSITION_DURATION, 1000 ms.
        if(textviewItemDistance.getTag() == null) {
            constraintLayoutMessageCenter.setBackground(ContextCompat.getDrawable(this, backgroundResId));
            textviewItemDistance.setTag(backgroundResId);
        } else if((Integer)textviewItemDistance.getTag() == backgroundResId) {
            //Do nothing, the user is already seeing it.
        } else {
            Drawable last = getResources().getDrawable((Integer)textviewItemDistance.getTag());
            Drawable next = getResources().getDrawable(backgroundResId);

            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{last, next});
            constraintLayoutMessageCenter.setBackground(transition);
            textviewItemDistance.setTag(backgroundResId);
            transition.startTransition(TRANSITION_DURATION);
        }
    }

    @Override
    public void toggleMapVisibility() {
        // The manual flag flips on every toggle, so a second toggle hands the map back to the
        // distance updates.
        mapManualVisibility = !mapManualVisibility;

        // An expanded bottom sheet means the map is hidden, so show it; otherwise hide it
        if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // Analytics records only the opening of the map, not its closing.
            analyticsHelper.addEvent("Searching Usability", "Map Opened",
                                     "Connected View");
            setMapVisibility(true);
        }else {
            setMapVisibility(false);
        }
    }

    public void setMapVisibility(boolean isVisible) {
        // Showing the map collapses the bottom sheet, dims the distance text to 0.9 alpha and
        // swaps in the up chevron; hiding it expands the sheet and restores full opacity.
        if(isVisible) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            textviewItemDistance.setAlpha(0.9f);
            chevronDown.setVisibility(View.GONE);
            chevronUp.setVisibility(View.VISIBLE);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            textviewItemDistance.setAlpha(1.0f);
            chevronDown.setVisibility(View.VISIBLE);
            chevronUp.setVisibility(View.GONE);
        }
    }

    public void closeItemHistory() {
        // The history fragment is removed only when the 400 ms slide finishes, so it stays on
        // screen while it animates out.
        Animation animationSlideToBottom = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.slide_to_bottom);
        animationSlideToBottom.setDuration(400);
        animationSlideToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Fragment itemHistoryFragment = getSupportFragmentManager().findFragmentById(R.id.item_history);
                getSupportFragmentManager().beginTransaction().remove(itemHistoryFragment).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.item_history).startAnimation(animationSlideToBottom);
    }

    private void requestPushNotificationsPermissions() {
        // Shown at most once per activity instance, and only while the preference says
        // notifications are off; setNotDismissible forces an OK or No answer, which is stored in
        // the preference.
        if(gcmRegistrationPreference != null && !gcmRegistrationPreference.areNotificationsEnabled() && !hasPushNotificationBeenShown) {
            hasPushNotificationBeenShown = true;
            TrackRAlertDialog gcmRegistrationNotice = new TrackRAlertDialog();
            gcmRegistrationNotice.setTitle(getString(R.string.permissions_request_push_notifications));
            gcmRegistrationNotice.setMessage(getString(R.string.permission_request_notification_message));
            gcmRegistrationNotice.setNotDismissible();

            gcmRegistrationNotice.setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) ->
            gcmRegistrationPreference.setIsNotificationsEnabled(true));

            gcmRegistrationNotice.setNegativeButton(getString(android.R.string.no), (dialogInterface, i) ->
            gcmRegistrationPreference.setIsNotificationsEnabled(false));

            gcmRegistrationNotice.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Both the map button row and the settings row are forwarded to the device page now shown,
        // so that fragment decides what the click does; clicks on other views are ignored.
        if(view == mapButtonsContainer || view == constraintLayoutSettings) {
            Fragment currentDeviceSelectorFragment = getSupportFragmentManager()
                .findFragmentById(R.id.device_selector_fragment);
            DeviceControllerFragment deviceControllerFragment;

            if (currentDeviceSelectorFragment != null &&
                currentDeviceSelectorFragment instanceof DeviceSelectorFragment) {
                // The current page is cast to DeviceControllerFragment and used only if it is
                // added, so a page not attached to the activity ignores the click.
                deviceControllerFragment = (DeviceControllerFragment) ((DeviceSelectorFragment)currentDeviceSelectorFragment).getCurrentPage();
                if(deviceControllerFragment != null && deviceControllerFragment.isAdded()) {
                    deviceControllerFragment.onClick(view);
                }
            }

        }
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is not treated as a page swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // A leftward fling of over 120 px at more than 200 px/s selects the next device
                // and a rightward one goes back; for example, 400 to 250 px at -900 px/s is a 150
                // px drag and selects next.
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if(deviceSelectorFragment != null) {
                        deviceSelectorFragment.onNext();
                    }
                }
                else if ( e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if(deviceSelectorFragment != null) {
                        deviceSelectorFragment.onBack();
                    }
                }

            } catch (Exception e) {
                // Any exception while reading the events is logged, and the fling is left
                // unhandled.
                Log.w(LOG_TAG, "Couldn't calculate fling", e);
            }
            // Every path returns false, so the fling is never reported as consumed.
            return false;
        }
    }

	/**
	 * Thresholds for onFling in raw pixels and pixels per second, with no density scaling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private class CheckTrackedItemCount extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            if(!isCancelled()){
                // Reads the tracked-peripheral list off the main thread; true means nothing is
                // tracked.
                return (TrackrItem.getTrackedPeripherals().size() <= 0);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(!isCancelled() && aBoolean) {
                // With nothing tracked, LaunchActivity is started and this activity finished, so
                // Back does not return to an empty home screen.
                startActivity(new Intent(getApplicationContext(), LaunchActivity.class));
                finish();
            }
        }
    }

    class ReloadReceiver extends BroadcastReceiver {
        /**
         * Keeps register and unregister idempotent, so repeated lifecycle calls neither register
         * twice nor remove a receiver that is not registered; both methods synchronize on the
         * receiver.
         */
        boolean isRegistered = false;

        public synchronized void register(Context c) {
            if(!isRegistered){
                isRegistered = true;
                TrackrApp.registerLocalReceiver(this, new IntentFilter("com.tallelor.itemtrackr.done_loading_items"));
            }
        }

        public synchronized void unregister(Context c) {
            if(isRegistered){
                isRegistered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here even though the filter passed to
            // registerLocalReceiver already limits it.
            if("com.tallelor.itemtrackr.done_loading_items".equals(intent.getAction())){
                onDoneLoadingItems();
            }
        }
    }
}
