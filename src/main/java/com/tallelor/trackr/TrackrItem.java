package com.tallelor.trackr;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Place;
import com.tallelor.trackr.data.PlacePersistor;
import com.tallelor.utility.LocationUtils;
import com.tallelor.utility.security.SecurityUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * An object that represents a "tracked" peripheral.
 */
public class TrackrItem implements Parcelable {

    public static final int LOW_BATTERY_LEVEL = 35;
    public static final int CRITICAL_BATTERY_LEVEL = 25;
    static final String ACTION_DATA_UPDATED = "com.tallelor.trackr.alarmupdated";
    static final String PERMANENT_URI_AUTHORITY = "com.tallelor.itemtracker.resources";
    static final String DEFAULT_AUDIBLE_ALARM_URI_PATH = "defaultalarm";
    public static final Uri DEFAULT_AUDIBLE_ALARM_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(PERMANENT_URI_AUTHORITY).appendPath(DEFAULT_AUDIBLE_ALARM_URI_PATH).build();
    static final int DEFAULT_AUDIBLE_ALARM_RESOURCE = R.raw.ph_sfx_007_shortened;
    private static final int DEFAULT_AUDIBLE_ALERT_DURATION = 3;
    @Inject
    Context context;
    private String bluetoothAddress;
    private String trackrId;
    private String name;
    private AlertSetting alertSetting = AlertSetting.THREE_RINGS;
    private boolean isAudibleAlarmEnabled;
    private int audibleAlarmDuration;
    private Uri audibleAlarmUri = DEFAULT_AUDIBLE_ALARM_URI;
    private boolean canRingPhone = true;
    private DeviceType deviceType = DeviceType.STICKER;
    private Uri photoUri;
    private DefaultIcon icon;
    private long timeLastUpdated;
    private int batteryLevel = -1;
    private String ownersEmail;
    private boolean lost;
    private transient TrackrLocation lastKnownLocation = null;
    private transient ConnectionState connectionState;
    private Set<Place> places = new HashSet<Place>();
    private ItemHistorySetting itemHistorySetting = ItemHistorySetting.OFF_NOT_ASKED;
    private transient TrackrItemObserver itemObserver;
    private boolean ringing = false;
    private TrackrItemAutoUpdater autoUpdater;

    public static final Parcelable.Creator<TrackrItem> CREATOR
            = new Parcelable.Creator<TrackrItem>() {
        // Fields are read in exactly the order writeToParcel writes them; adding, removing or
        // moving a field in one method without the other shifts every later read.
        public TrackrItem createFromParcel(Parcel in) {
            TrackrItem trackrItem = new TrackrItem();
            trackrItem.bluetoothAddress = in.readString();
            trackrItem.trackrId = in.readString();
            trackrItem.name = in.readString();
            // The alert setting travels as its constant name, so renaming an AlertSetting constant
            // makes older parcels fail in valueOf.
            trackrItem.setAlertSetting(AlertSetting.valueOf(in.readString()));
            trackrItem.setIsAudibleAlarmEnabled(in.readInt() == 1);
            trackrItem.setAudibleAlarmDuration(in.readInt());
            trackrItem.setAudibleAlarmUri(Uri.parse(in.readString()));
            trackrItem.setDeviceType(DeviceType.fromInt(in.readInt()));
            final String uri = in.readString();
            // An empty or null string stands for no photo; writeToParcel writes "" when photoUri
            // is null.
            if (TextUtils.isEmpty(uri)) {
                trackrItem.photoUri = null;
            } else {
                trackrItem.photoUri = Uri.parse(uri);
            }
            final String icon = in.readString();
            // writeToParcel writes null for a missing icon, and TextUtils.isEmpty treats null as
            // empty, so the icon comes back null.
            if (TextUtils.isEmpty(icon)) {
                trackrItem.icon = null;
            } else {
                trackrItem.icon = DefaultIcon.fromPermanentUri(Uri.parse(icon));
            }
            trackrItem.timeLastUpdated = in.readLong();
            trackrItem.batteryLevel = in.readInt();
            trackrItem.ownersEmail = in.readString();
            trackrItem.setIsLost(in.readInt() == 1);
            // A location record is always present at this position, because the writer puts a
            // placeholder there when it has no valid location; only a record that passes the
            // validity check is cached.
            TrackrLocation loc = TrackrLocation.CREATOR.createFromParcel(in);
            if (LocationUtils.isProvidedLocationObjectValid(loc)) {
                trackrItem.cacheLastKnownLocation(loc);
            }
            trackrItem.setRinging(in.readInt() == 1);
            trackrItem.canRingPhone = in.readInt() == 1;
            final Parcelable[] placesArray = in.readParcelableArray(Place.class.getClassLoader());
            final Set<Place> places = new HashSet<Place>();
            for (Parcelable parcel : placesArray) {
                places.add((Place) parcel);
            }
            trackrItem.places = places;
            // The writer stores ordinal(), so this works only while each ItemHistorySetting value
            // equals its ordinal; an unknown value throws IllegalArgumentException.
            trackrItem.itemHistorySetting = ItemHistorySetting.fromInt(in.readInt());
            return trackrItem;
        }

        public TrackrItem[] newArray(int size) {
            return new TrackrItem[size];
        }
    };
    private static final String STUB_LOCATION_TAG = "stubLocation";
    public static final String EXTRA_ITEM = "com.tallelor.trackr.extra.trackritem";
    public static final Pattern PATTERN_BLUETOOTH_ID =
            Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
    private static final Pattern PATTERN_TRACKR_ID =
            Pattern.compile("^[0]{4}([0-9A-Fa-f]{2}){2}[-]([0-9A-Fa-f]{2}){4}$");
    public static final String LOG_TAG = "TrackrItem";

    /**
     * Shared by all instances and keyed by trackrId. ConcurrentHashMap rejects null keys and
     * values, so a null trackrId or url throws NullPointerException.
     */
    private static ConcurrentHashMap<String, String> freeBatteryUrl = new ConcurrentHashMap<String, String>();

    public static TrackrItem getTrackrItem(final String bluetoothAddress) {
        return new TrackrItemFactory().getTrackrItem(bluetoothAddress);
    }

    public static ArrayList<String> getTrackedPeripherals() {
        return new TrackrItemFactory().getTrackedPeripherals();
    }

    /**
     * Instantiate a default TrackrItem.
     */
    public TrackrItem() {
        // Fills the injected context, which getName, save, saveBatteryLevel and the other
        // context-using methods depend on.
        DaggerAndroid.inject(this);
    }

    /**
     * Generate a TrackrItem based from another TrackrItem.
     *
     * @param rhs The TrackrItem to replicate
     */
    public TrackrItem(final TrackrItem rhs) {
        DaggerAndroid.inject(this);
        setBluetoothAddress(rhs.getBluetoothAddress());
        setTrackrId(rhs.getTrackrId());
        setName(rhs.getName());
        alertSetting = rhs.getAlertSetting();
        setIsAudibleAlarmEnabled(rhs.isAudibleAlarmEnabled());
        setAudibleAlarmDuration(rhs.getAudibleAlarmDuration());
        setAudibleAlarmUri(rhs.audibleAlarmUri);
        deviceType = rhs.getDeviceType();
        setPhotoFile(rhs.getPhotoUri());
        setIcon(rhs.getIcon());
        setTimeLastUpdated(rhs.timeLastUpdated);
        setBatteryLevel(rhs.batteryLevel);
        setOwnersEmail(rhs.ownersEmail);
        setIsLost(rhs.isLost());
        setCanRingPhone(rhs.canRingPhone);
        // The location is carried over only if it passes the validity check; otherwise it stays
        // null.
        if (LocationUtils.isProvidedLocationObjectValid(rhs.getCachedLastKnownLocation())) {
            cacheLastKnownLocation(rhs.getCachedLastKnownLocation());
        }
        // The places set is shared with rhs, not copied, so changes to it show in both items.
        setPlaces(rhs.places);
        setItemHistorySetting(rhs.itemHistorySetting);
    }

    /**
     * Generate a TrackrItem based from a bluetooth peripheral.
     *
     * @param rhs The peripheral the item represents
     */
    public TrackrItem(final BluetoothDevice rhs) {
        DaggerAndroid.inject(this);
        setBluetoothAddress(rhs.getAddress());
        final String deviceName = rhs.getName();
        // The name is left null so getName falls back to the icon's default name.
        setName(null);
        // An advertised device name of "tkr" picks the TRACKR icon; any other name, including
        // null, picks KEYS.
        if ("tkr".equals(deviceName)) {
            setIcon(DefaultIcon.TRACKR);
        } else {
            setIcon(DefaultIcon.KEYS);
        }
        setIsAudibleAlarmEnabled(false);
        setAudibleAlarmDuration(DEFAULT_AUDIBLE_ALERT_DURATION);
        setAudibleAlarmUri(DEFAULT_AUDIBLE_ALARM_URI);
        // Newly found devices start with no loss alert, unlike the THREE_RINGS field default.
        setAlertSetting(AlertSetting.NONE);
    }

    TrackrItem(final BluetoothDevice rhs, final AdvertisingResponse response) {
        DaggerAndroid.inject(this);
        setBluetoothAddress(rhs.getAddress());
        final String deviceName = rhs.getName();
        setName(null);
        if ("tkr".equals(deviceName)) {
            setIcon(DefaultIcon.TRACKR);
        } else {
            setIcon(DefaultIcon.KEYS);
        }
        // Derived from the colon-separated address, for example "AA:BB:CC:DD:EE:FF" becomes
        // "0000ffee-ddccbbaa".
        setTrackrId(convertAddressToTrackrId(rhs.getAddress()));
        setDeviceType(DeviceType.fromAdvertisingResponse(response));
        setIsAudibleAlarmEnabled(false);
        setAudibleAlarmDuration(DEFAULT_AUDIBLE_ALERT_DURATION);
        setAudibleAlarmUri(DEFAULT_AUDIBLE_ALARM_URI);
        setAlertSetting(AlertSetting.NONE);
        // The owner is left null when no user is signed in, which isOwner treats as owned by
        // anyone.
        final TrackrUser user = TrackrUser.getCurrentUser(context);
        if (user != null) {
            setOwnersEmail(user.getName());
        }
    }

    public String getTrackrId() {
        return trackrId;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public DefaultIcon getIcon() {
        // Lazily defaults a missing icon to TRACKR, so this getter can change state.
        if (icon == null) {
            icon = DefaultIcon.TRACKR;
        }
        return icon;
    }

    public String getName() {
        // A null name is never returned; the icon's default name is used instead.
        return name == null ? getIcon().getDefaultName(context) : name;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Returns the alert setting for when the BLE connection to the peripheral is lost.
     */
    public AlertSetting getAlertSetting() {
        return alertSetting;
    }

    public boolean isAudibleAlarmEnabled() {
        return isAudibleAlarmEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsAudibleAlarmEnabled(boolean isAudibleAlarmEnabled) {
        this.isAudibleAlarmEnabled = isAudibleAlarmEnabled;
    }

    public boolean canRingPhone() {
        return canRingPhone;
    }

    public void setCanRingPhone(boolean ring) {
        canRingPhone = ring;
    }

    public int getAudibleAlarmDuration() {
        return audibleAlarmDuration;
    }

    public void setAudibleAlarmDuration(int audibleAlarmDuration) {
        this.audibleAlarmDuration = audibleAlarmDuration;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public void setTrackrId(String trackrId) {
        this.trackrId = trackrId;
    }

    public Uri getPlayableAudibleAlarmUri() {
        // A null URI, or one on either app-internal authority, maps to an android.resource URI for
        // the bundled default sound. Any other URI is returned unchanged.
        if (audibleAlarmUri == null
                || PERMANENT_URI_AUTHORITY.equals(audibleAlarmUri.getAuthority())
                || "com.tallelor.itemtracker".equals(audibleAlarmUri.getAuthority())) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(
                    ItemtrackerApplication.Companion.getPACKAGE_NAME()).appendPath(
                    Integer.toString(DEFAULT_AUDIBLE_ALARM_RESOURCE)).build();
        } else {
            return audibleAlarmUri;
        }
    }

    public void setAudibleAlarmUri(Uri audibleAlarmUri) {
        this.audibleAlarmUri = audibleAlarmUri;
    }

    public void setDeviceType(DeviceType deviceType) {
        // A null type would break writeToParcel, which calls deviceType.toInt().
        if (deviceType == null) {
            throw new InvalidParameterException("deviceType can not be null.");
        }
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setPhotoFile(Uri uri) {
        this.photoUri = uri;
    }

    public void setIcon(DefaultIcon icon) {
        this.icon = icon;
    }

    public Uri getPhotoUri(Context context) {
        return photoUri;
    }

    /**
     * Get the last known location of the {@link TrackrItem}. The cached location will be returned if it exists.
     * This can be null if no location is known for the {@link TrackrItem} or if
     * {@link #updateCachedLastKnownLocation(TrackrServiceClient)} has not been called.
     *
     * @return the cached TrackrLocation, otherwise null.
     */
    public TrackrLocation getCachedLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Used to cache the last known location on a {@link TrackrItem} instance.
     *
     * @param loc The location
     */
    void cacheLastKnownLocation(TrackrLocation loc) {
        this.lastKnownLocation = loc;
    }

    /**
     * Sets the time that this item was last updated.
     *
     * @param millToSet time to set to
     */
    void setTimeLastUpdated(long millToSet) {
        timeLastUpdated = millToSet;
    }

    /**
     * @return the time this item was last updated in ms.
     */
    public long getTimeLastUpdated() {
        return timeLastUpdated;
    }

    /**
     * This time is based on {@link #getTimeLastUpdated()}.
     *
     * @return the time since this item was last updated.
     */
    public long getTimeSinceUpdate(long currentTimeMillSeconds) {
        // Milliseconds. The result is negative if the given time is earlier than the last update,
        // and equals the given time if no update was ever recorded.
        return currentTimeMillSeconds - getTimeLastUpdated();
    }

    /**
     * Ask the {@link TrackrServiceClient} for the most recent location of this {@link TrackrItem}
     * and store it in cache.
     */
    public TrackrLocation updateCachedLastKnownLocation(TrackrServiceClient client) throws RemoteException, ExecutionException, InterruptedException {
        // Blocks the calling thread until the future completes; failures surface as the declared
        // exceptions.
        lastKnownLocation = client.getMostRecentLocation(context, this).get();
        return lastKnownLocation;
    }

    /**
     * Returns true if passed in user is the owner of the item or if ownersEmail was never set.
     */
    public boolean isOwner(TrackrUser user) {
        // A null user is never an owner. A null owner email counts as owned by any user, and the
        // email comparison ignores case.
        if (user != null) {
            // No owner email is set, so assume we own it.
            return (getOwnersEmail() != null && getOwnersEmail().equalsIgnoreCase(user.getName())) ||
                    (getOwnersEmail() == null);

        }
        return false;
    }

    /**
     * @return The owner's email.
     */
    public String getOwnersEmail() {
        return ownersEmail;
    }

    public void setOwnersEmail(String ownersEmail) {
        this.ownersEmail = ownersEmail;
    }

    /**
     * Only updates the in-memory level; saveBatteryLevel also persists it. The level stays at -1
     * until one is set.
     */
    void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void saveBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        PhProvider.saveTrackerBattery(context, trackrId, batteryLevel);
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setPlaces(Set<Place> places) {
        this.places = places;
    }

    public Set<Place> getPlaces() {
        return places;
    }

    public void setItemHistorySetting(ItemHistorySetting itemHistorySetting) {
        this.itemHistorySetting = itemHistorySetting;
    }

    public ItemHistorySetting getItemHistorySetting() {
        return itemHistorySetting;
    }

    public boolean isBatteryOrdered() {
        // Compares against a marker value kept in the shared freeBatteryUrl map; an item with no
        // entry reads as "" and is not ordered.
        return (getFreeBatteryUrl().equalsIgnoreCase("FREE_BATTERY_IS_ORDERED"));
    }

    /**
     * @return the current lost status for the item.
     */
    public boolean isLost() {
        return lost;
    }

    public void setIsLost(boolean lost) {
        this.lost = lost;
    }

    /**
     * Persist this TrackrItem to local storage and broadcast the update.
     */
    public void save() {
        save(true);
    }

    /**
     * Persist this TrackrItem to local storage and broadcast the update.
     */
    public void save(boolean pushUpdate) {
        // The item row is written before its places, which are keyed by trackrId.
        PhProvider.persistTrackrItem(context, this, pushUpdate);
        PlacePersistor persistor = new PlacePersistor(context);
        try {
            persistor.setPlaces(places, trackrId);
        } catch (PersistenceException exception) {
            // A places failure is only logged; the broadcast below is still sent.
            Log.e(LOG_TAG, "Unable to persist places", exception);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_DATA_UPDATED);
        // The item is parcelled into the broadcast, so its writeToParcel must succeed here.
        intent.putExtra(EXTRA_ITEM, this);
        TrackrApp.sendLocalBroadcast(intent);
    }

    /**
     * Mark this TrackerItem as synchronized to tracker service.
     */
    void markItemAsSynchronized() {
        PhProvider.markItemAsSynced(context, getBluetoothAddress());
    }

    /**
     * Copy the state of the given TrackrItem into this one, if it is not null.
     */
    void refresh(final TrackrItem newItem) {
        // Copies everything except bluetoothAddress, trackrId, ringing and connectionState, so
        // equality and hashing stay unchanged. The places set is shared with newItem.
        if(newItem != null) {
            name = newItem.name;
            alertSetting = newItem.alertSetting;
            isAudibleAlarmEnabled = newItem.isAudibleAlarmEnabled;
            audibleAlarmDuration = newItem.audibleAlarmDuration;
            audibleAlarmUri = newItem.audibleAlarmUri;
            deviceType = newItem.deviceType;
            photoUri = newItem.photoUri;
            icon = newItem.icon;
            timeLastUpdated = newItem.timeLastUpdated;
            batteryLevel = newItem.batteryLevel;
            ownersEmail = newItem.ownersEmail;
            lost = newItem.lost;
            lastKnownLocation = newItem.lastKnownLocation;
            canRingPhone = newItem.canRingPhone;
            places = newItem.places;
            itemHistorySetting = newItem.itemHistorySetting;
        }
    }

    /**
     * Registers a listening Observer for any modification to this TrackrItem.
     *
     * @param observer the listener notified when this TrackrItem changes state
     * @param context  an Android Context instance
     */
    public void registerObserver(final Observer observer, final Context context) {
        // One observer helper is created on the first registration and bound to this item with
        // that call's context; later calls only add observers.
        if (itemObserver == null) {
            itemObserver = TrackrItemObserver.getInstance();
            itemObserver.setItem(this, context);
        }
        itemObserver.registerObserver(observer, context);
    }

    /**
     * Unregisters a listening Observer.
     *
     * @param observer the listener to remove
     */
    public void unregisterObserver(final Observer observer) {
        if (itemObserver != null) {
            itemObserver.unregisterObserver(observer);
        }
    }

    /**
     * @param context context for auto tracking observer to use.
     */
    synchronized void startAutoUpdate(final Context context, final Handler handler) {
        // Stops any previous updater first so that at most one runs for this item.
        if (autoUpdater != null) {
            autoUpdater.stop();
        }
        autoUpdater = new TrackrItemAutoUpdater(this, handler);
        autoUpdater.start(context);
    }

    /**
     * Stop the auto updater.
     * If an autoupdater does not exist this call will be ignored.
     */
    synchronized void stopAutoUpdate() {
        // The updater reference is kept after stopping; a later start stops it again before
        // replacing it.
        if (autoUpdater != null) {
            autoUpdater.stop();
        }
    }

    /**
     * Sets the alert setting for when the BLE connection to the peripheral is lost.
     *
     * @param setting the AlertSetting for this TrackrItem
     */
    public void setAlertSetting(final AlertSetting setting) {
        // A null setting would break writeToParcel, which calls alertSetting.toString().
        if (setting == null) {
            throw new InvalidParameterException("AlertSetting must not be null.");
        }
        alertSetting = setting;
    }

    ConnectionState getConnectionState() {
        return connectionState;
    }

    void setConnectionState(final ConnectionState state) {
        connectionState = state;
    }

    /**
     * Sets the cached ringing status of this {@link TrackrItem}.
     *
     * @param ringing The ringing status
     */
    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    /**
     * Gets the cached ringing status of this {@link TrackrItem}.
     *
     * @return The ringing status
     */
    public boolean isRinging() {
        return ringing;
    }

    /**
     * Converts a trackr id (or a bluetooth address) to a bluetooth address.
     *
     * @param address the trackr id or bluetooth address for a {@link TrackrItem}
     * @return the upper case bluetooth address, or an empty string if the input matches neither form.
     */
    public static String convertTrackrIdToAddress(String address) {
        // A null address throws NullPointerException. The two patterns cannot both match, since a
        // trackr id has 16 hex digits and one dash.
        Matcher bluetoothMatcher = PATTERN_BLUETOOTH_ID.matcher(address);
        Matcher trackrMatcher = PATTERN_TRACKR_ID.matcher(address);
        String bluetoothAddress = "";
        if (bluetoothMatcher.matches()) {
            // A dashed address is only upper-cased, so the dashes stay.
            bluetoothAddress = address.toUpperCase();
        }
        if (trackrMatcher.matches()) {
            String startOfLastTwoBytes = "0000";
            String bluetoothSubString = address.replace("-", "");
            StringBuilder sb = new StringBuilder();
            // Skips the leading "0000"; the remaining six bytes are stored last byte first.
            int indexAfterSkip = (0 + startOfLastTwoBytes.length());

            // Each byte is prepended, reversing the order. For example "0000ffee-ddccbbaa" becomes
            // ":aa:bb:cc:dd:ee:ff", and then "AA:BB:CC:DD:EE:FF" once the leading colon is
            // dropped.
            for (int i = indexAfterSkip; i < bluetoothSubString.length() - 1; i += 2) {
                sb.insert(0, ":" + bluetoothSubString.charAt(i) + "" + bluetoothSubString.charAt(i + 1));
            }
            bluetoothAddress = sb.substring(1, sb.length()).toUpperCase();
        }
        return bluetoothAddress;
    }

    /**
     * Converts a bluetooth address to a trackr id.
     *
     * @param address Bluetooth mac address in format 00:00:00:00:00:00
     * @return the lower case trackr id.
     */
    public static String convertAddressToTrackrId(String address) {
        StringBuilder sb = new StringBuilder();
        // Expects colon separators. An address with fewer than two parts throws
        // ArrayIndexOutOfBoundsException.
        String[] addressBytes = address.split(":");
        sb.append("0000");
        // The last two bytes come first after "0000", then a dash, then the remaining bytes from
        // the fourth down to the first. This is the inverse of convertTrackrIdToAddress.
        sb.append(addressBytes[addressBytes.length - 1].toLowerCase());
        sb.append(addressBytes[addressBytes.length - 2].toLowerCase());
        sb.append("-");
        for (int i = addressBytes.length - 3; i > -1; i--) {
            sb.append(addressBytes[i].toLowerCase());
        }
        return sb.toString();
    }

    byte[] getEnablePremiumFeaturesHash() {
        String sha1 = SecurityUtils.INSTANCE.getComputedHash(getBluetoothAddress());
        if (sha1 == null) {
            // An empty array is returned when no hash can be computed.
            return new byte[0];
        }
        // Keeps the first 40 hex characters, which is 20 bytes. A shorter string throws
        // StringIndexOutOfBoundsException.
        sha1 = sha1.substring(0, 40);
        return SecurityUtils.INSTANCE.hexStringToByteArray(sha1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bluetoothAddress);
        dest.writeString(trackrId);
        dest.writeString(name);
        // The setters reject null alertSetting and deviceType, which these writes depend on.
        dest.writeString(alertSetting.toString());
        dest.writeInt(isAudibleAlarmEnabled ? 1 : 0);
        dest.writeInt(audibleAlarmDuration);
        dest.writeString(audibleAlarmUri.toString());
        dest.writeInt(deviceType.toInt());
        // A missing photo is written as "", which the reader turns back into null.
        if (photoUri != null) {
            dest.writeString(photoUri.toString());
        } else {
            dest.writeString("");
        }
        if (icon != null) {
            dest.writeString(icon.getPermanentUri().toString());
        } else {
            dest.writeString(null);
        }
        dest.writeLong(timeLastUpdated);
        dest.writeInt(batteryLevel);
        dest.writeString(ownersEmail);
        dest.writeInt(lost ? 1 : 0);
        // A placeholder location is written when none is valid, so the reader always finds a
        // location record here.
        if (LocationUtils.isProvidedLocationObjectValid(getCachedLastKnownLocation())) {
            getCachedLastKnownLocation().writeToParcel(dest, flags);
        } else {
            new TrackrLocation(STUB_LOCATION_TAG).writeToParcel(dest, flags);
        }
        dest.writeInt(ringing ? 1 : 0);
        dest.writeInt(canRingPhone ? 1 : 0);
        dest.writeParcelableArray(places.toArray(new Place[places.size()]), flags);
        // Written as ordinal() but read with fromInt(), which matches on the declared value.
        dest.writeInt(itemHistorySetting.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TrackrItem)) {
            return false;
        }

        TrackrItem trackrItem = (TrackrItem) obj;

        // With a bluetooth address set, only the address decides equality. Otherwise both
        // addresses must be null and the trackr ids must match, null included.
        if (bluetoothAddress != null) {
            return bluetoothAddress.equals(trackrItem.bluetoothAddress);
        }
        return trackrItem.bluetoothAddress == null && (trackrId != null ? trackrId.equals(trackrItem.trackrId) : trackrItem.trackrId == null);
    }

    @Override
    public int hashCode() {
        int result = (bluetoothAddress != null ? bluetoothAddress.hashCode() : 0);
        result = 31 * result + (bluetoothAddress == null && trackrId != null ? trackrId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("TrackrItem{bluetoothAddress='").append(bluetoothAddress).append('\'');
        buffer.append(", trackrId='").append(trackrId).append('\'');
        buffer.append(", name='").append(name).append('\'');
        buffer.append(", alertSetting='").append(alertSetting).append('\'');
        buffer.append(", isAudibleAlarmEnabled='").append(isAudibleAlarmEnabled).append('\'');
        buffer.append(", audibleAlarmDuration='").append(audibleAlarmDuration).append('\'');
        buffer.append(", audibleAlarmUri='").append(audibleAlarmUri).append('\'');
        buffer.append(", deviceType='").append(deviceType).append('\'');
        buffer.append(", photoUri='").append(photoUri).append('\'');
        buffer.append(", icon='").append(icon).append('\'');

        buffer.append(", timeLastUpdated=").append(timeLastUpdated);
        buffer.append(", batteryLevel=").append(batteryLevel);
        buffer.append(", ownersEmail=").append(ownersEmail);
        buffer.append(", lost=").append(lost);
        buffer.append(", location=[");
        if (!LocationUtils.isProvidedLocationObjectValid(getCachedLastKnownLocation())) {
            buffer.append("null");
        } else {
            buffer.append(getCachedLastKnownLocation().getLatitude()).append(", ").append(getCachedLastKnownLocation().getLongitude());
        }
        buffer.append("]");


        buffer.append(", lastTimeSeen=");
        // A time of 0 is printed as null, the same as a missing location.
        if (getCachedLastKnownLocation() == null || getCachedLastKnownLocation().getTime() == 0) {
            buffer.append("null");
        } else {
            buffer.append(getCachedLastKnownLocation().getTime());
        }
        buffer.append(", ringing=");
        buffer.append(ringing);
        buffer.append(", canRingPhone=");
        buffer.append(canRingPhone);
        buffer.append(", itemHistorySetting=");
        buffer.append(itemHistorySetting);
        buffer.append(", [");
        String delimiter = "";
        for (Place place : places) {
            buffer.append(delimiter);
            buffer.append(place);
            delimiter = ", ";
        }
        buffer.append("]");
        buffer.append("}");

        return buffer.toString();
    }

    /**
     * Returns the free battery URL stored for this item, or an empty string if there is none.
     */
    public String getFreeBatteryUrl() {
        if (getTrackrId() != null && freeBatteryUrl.containsKey(getTrackrId())) {
            return freeBatteryUrl.get(getTrackrId());
        }
        return "";
    }

    /**
     * Stores the free battery URL for this item.
     */
    public void setFreeBatteryUrl(String url) {
        freeBatteryUrl.put(getTrackrId(), url);
    }

    /**
     * The types of btle tracking devices.
     */
    public enum DeviceType {
        /** Device type id: 0 */
        WALLET_GEN_1,
        /** Device type id: 1 */
        WALLET_GEN_2,
        /** Device type id: 2 */
        STICKER,
        /** Device type id: 3 */
        TILE,
        /** Device type id: 4 */
        BRAVO,
        /** Device type id: 5 */
        WWTKR_ULTION_KEY_RING,
        /** Device type id: 6 */
        WWTKR_CROSS_PEN,
        /** Device type id: 7 */
        WWTKR_EKSTER_WALLET,
        /** Device type id: 8 */
        WWTKR_KEYPORT,
        /** Device type id: 9 */
        PIXEL_GEN_1,
        /** Device type id: 16 */
        WWTKR_ISSARA,
        /** Device type id: 17 */
        WWTKR_PROTECA,
        /** Device type id: 18 */
        SPOT,
        /** Device type id: 19 */
        WWTKR_BARC;

        /**
         * Ids 10 to 15 are unused. Any unknown id maps to STICKER.
         */
        public static DeviceType fromInt(int id) {
            switch (id) {
                case 0:
                    return WALLET_GEN_1;
                case 1:
                    return WALLET_GEN_2;
                case 2:
                    return STICKER;
                case 3:
                    return TILE;
                case 4:
                    return BRAVO;
                case 5:
                    return WWTKR_ULTION_KEY_RING;
                case 6:
                    return WWTKR_CROSS_PEN;
                case 7:
                    return WWTKR_EKSTER_WALLET;
                case 8:
                    return WWTKR_KEYPORT;
                case 9:
                    return PIXEL_GEN_1;
                case 16:
                    return WWTKR_ISSARA;
                case 17:
                    return WWTKR_PROTECA;
                case 18:
                    return SPOT;
                case 19:
                    return WWTKR_BARC;
                default:
                    return STICKER;
            }
        }

        /**
         * The response is ignored; every advertised device is typed STICKER.
         */
        public static DeviceType fromAdvertisingResponse(AdvertisingResponse response) {
            return STICKER;
        }

        /**
         * Must mirror fromInt, because these ids are what writeToParcel stores.
         */
        public int toInt() {
            switch (this) {
                case WALLET_GEN_1:
                    return 0;
                case WALLET_GEN_2:
                    return 1;
                case STICKER:
                    return 2;
                case TILE:
                    return 3;
                case BRAVO:
                    return 4;
                case WWTKR_ULTION_KEY_RING:
                    return 5;
                case WWTKR_CROSS_PEN:
                    return 6;
                case WWTKR_EKSTER_WALLET:
                    return 7;
                case WWTKR_KEYPORT:
                    return 8;
                case PIXEL_GEN_1:
                    return 9;
                case WWTKR_ISSARA:
                    return 16;
                case WWTKR_PROTECA:
                    return 17;
                case SPOT:
                    return 18;
                case WWTKR_BARC:
                    return 19;
                default:
                    return 2;
            }
        }
    }

    /**
     * The settings available for alerting when the connection to a {@link TrackrItem} is lost.
     */
    public enum AlertSetting {
        /**
         * No loss alert.
         */
        NONE,
        /**
         * Three rings alert.
         */
        THREE_RINGS,
        /**
         * Continuous alert.
         */
        CONTINUOUS,
        /**
         * Alert while the peripheral is disconnected.
         */
        DISCONNECTED;

        /**
         * Get a raw value to be used in a LinkLossCharacteristic
         */
        public int getLinkLossDuration() {
            // Values 0 to 3 must stay in step with fromLinkLossDuration, which maps them back.
            int linkLossDuration;
            switch (this) {
                case NONE:
                    linkLossDuration = 0;
                    break;
                case CONTINUOUS:
                    linkLossDuration = 2;
                    break;
                case DISCONNECTED:
                    linkLossDuration = 3;
                    break;
                case THREE_RINGS:
                default:
                    linkLossDuration = 1;
            }
            return linkLossDuration;
        }

        public static AlertSetting fromLinkLossDuration(int duration) {
            AlertSetting alert;
            switch (duration) {
                case 0:
                    alert = NONE;
                    break;
                case 1:
                    alert = THREE_RINGS;
                    break;
                case 2:
                    alert = CONTINUOUS;
                    break;
                case 3:
                    alert = DISCONNECTED;
                    break;
                // An unknown raw value is treated as THREE_RINGS, like the default in
                // getLinkLossDuration.
                default:
                    alert = THREE_RINGS;
            }
            return alert;
        }
    }

    /**
     * The enum of current connection state of a {@link TrackrItem}.
     */
    public enum ConnectionState {
        UNTRACKED,
        CONNECTED,
        DISCONNECTED,
        CONNECTING
    }

    /**
     * The settings available for recording location history.
     */
    public enum ItemHistorySetting {
        /**
         * History is not collected. User has not been asked permission to enable history recording.
         */
        OFF_NOT_ASKED(0),
        /**
         * History is not collected. User has been asked permission and denied history recording.
         */
        OFF_ASKED(1),
        /**
         * History recording is on.
         */
        ON(2);

        private int value;

        private ItemHistorySetting(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }

        public static ItemHistorySetting fromInt(int value) {
            for (ItemHistorySetting historySetting : ItemHistorySetting.values()) {
                if (value == historySetting.getIntValue()) {
                    return historySetting;
                }
            }
            // An unknown value is not mapped to a default; it throws.
            throw new IllegalArgumentException();
        }
    }

    /**
     * This interface is used for Observers that need to be registered to a {@link TrackrItem} for update callbacks.
     */
    public interface Observer {
        void onChange(final TrackrItem item);

        Handler getObserverHandler();
    }
}
