package com.tallelor.utility;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.tallelor.common.Log;

import java.util.concurrent.TimeUnit;

public class LocationUtils {
    public static String TAG = "LocationUtils";

    /**
     * 120 000 ms, compared against fix age differences in milliseconds.
     */
    static private long TWO_MINUTES = TimeUnit.MINUTES.toMillis(2);

    public static boolean isProvidedLocationObjectValid(Location location) {
        return (location != null) &&
                isProvidedLocationCoordinatesValid(location.getLatitude(), location.getLongitude()) ;
    }

    /**
     * Rejects NaN, infinities and the exact point (0, 0). No other latitude or longitude value is
     * rejected.
     */
    public static boolean isProvidedLocationCoordinatesValid(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude) &&
                !Double.isInfinite(latitude) && !Double.isInfinite(longitude) &&
                !((latitude == 0) & (longitude == 0));
    }


    /**
     * Shrinks the bounds on every side by bufferPercent of the half-span, and the edges are
     * exclusive. With a 10° latitude span and 0.2, the point must lie more than 1° inside north
     * and south. At 1.0 nothing is contained. Negative values widen the area.
     */
    public static boolean contains(LatLngBounds bounds, ILatLng latlng, double bufferPercent) {
        boolean contains =      false;
        double lat =            latlng.getLatitude();
        double lng =            latlng.getLongitude();
        double latDelta =       bounds.getLatitudeSpan();
        double lngDelta =       bounds.getLongitudeSpan();
        double latBufferSize =  latDelta/2 * bufferPercent;
        double lngBufferSize =  lngDelta/2 * bufferPercent;

        //check for containment among bounds and bufferPercents of bounds
        if(lat < (bounds.getLatNorth()-latBufferSize) && lat > (bounds.getLatSouth()+latBufferSize)
                && (lng < (bounds.getLonEast()-lngBufferSize) && lng > (bounds.getLonWest()+lngBufferSize))) {
            contains = true;
        }

        return contains;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            Log.v(TAG, "New Location is null. Ignoring.");
            return false;
        }

        // A new location is always better than no location
        if (currentBestLocation == null) {
            Log.v(TAG, "No currentBestLocation. Accepting new Location.");
            return true;
        }

        // A new location is always better than a location that has no accuracy
        if (!currentBestLocation.hasAccuracy()) {
            Log.v(TAG, "CurrentBestLocation had no accuracy. Accepting new Location.");
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos())
                - TimeUnit.NANOSECONDS.toMillis(currentBestLocation.getElapsedRealtimeNanos());
        boolean isNewer = timeDelta > 0;
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

        // Accepted before any accuracy check, so a fix more than 120 000 ms newer wins however
        // inaccurate it is.
        if (isSignificantlyNewer) {
            Log.v(TAG, "Location is significantly newer. Accepting. " + "TimeDelta: " + timeDelta + " <-" + TWO_MINUTES + "  location.getTime(): " + location.getElapsedRealtimeNanos() + " bestLocation.getTime(): " + currentBestLocation.getElapsedRealtimeNanos());
            return true;
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, we almost certainly don't want it
            Log.v(TAG, "Location time is significantly older than previous one, timeDelta: " + timeDelta + " <-" + TWO_MINUTES + ". Ignoring.");
            return false;
        }

        int accuracyDelta;
        if (location.hasAccuracy()) {
            // The cast truncates toward zero. 10.9 m worse counts as 10, and a difference under 1
            // m counts as neither more nor less accurate.
            accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        } else {
            //if the location doesn't have an accuracy, treat it as less accurate
            accuracyDelta = 1;
        }
        boolean isLessAccurate = accuracyDelta > 0;         // The new location fix is less accurate than our current best location fix
        boolean isMoreAccurate = accuracyDelta < 0;         // The new location fix is at least a little more accurate than our current best location fix
        // More than 30 m worse counts as significant only when the new fix is less than two
        // minutes newer or older.
        boolean isSignificantlyLessAccurate = accuracyDelta > 30 && timeDelta < TWO_MINUTES;   // The new location fix is significantly less accurate than our current best location fix

        // Reject fixes that are too inaccurate unless they still improve on the current one
        if (location.hasAccuracy() && location.getAccuracy() > 60.0F && !isMoreAccurate) {
            Log.v(TAG, "Location doesn't have a minimum acceptable accuracy value of " + 60.0F + " and it is not more accurate than the current value: " + currentBestLocation.getAccuracy() + " . Ignoring.");
            return false;
        }

        // Distance in meters between the two fixes.
        float distance = location.distanceTo(currentBestLocation);
        boolean hasChanged = distance > 0;
        boolean hasChangedSome = distance > 2;
        boolean hasChangedDramatically = distance > 30;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // These two checks run before the distance check, so a more accurate fix at the same
        // position is still accepted, whatever its age within two minutes.
        if (!isNewer && isMoreAccurate) {
            Log.v(TAG, "Location is not newer, but more accurate. Accepting");
            return true;
        }
        if (isNewer && isMoreAccurate) {
            Log.v(TAG, "Location is more accurate. Accepting");
            return true;
        }
        // The position is unchanged and the fix is not more accurate, so it is rejected even if
        // newer.
        if (!hasChanged) {
            Log.v(TAG, "Location distance has not changed. Ignoring.");
            return false;
        }

        if (isNewer && hasChangedDramatically && !isSignificantlyLessAccurate) {
            Log.v(TAG, "Location is newer and has had its distance change dramatically with enough accuracy. Accepting");
            return true;
        }
        if (isNewer && hasChangedSome && !isLessAccurate) {
            Log.v(TAG, "Location is newer and had its distance changed with no decrease in accuracy. Accepting");
            return true;
        }
        // Catches newer fixes that moved 2 m or less, or are slightly less accurate, provided the
        // provider matches.
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Log.v(TAG, "Location is newer and is accurate enough, and is from the same provider. Accepting.");
            return true;
        }

        Log.v(TAG, "New Location is not valid: " + (timeDelta < TWO_MINUTES ? timeDelta + " < " : timeDelta + " > ") + TWO_MINUTES);
        return false;
    }

    /**
     * Same decisions as isBetterLocation, but returns the reason text. Changes to one need the
     * same change in the other, or the text will not match the boolean result.
     */
    public static String isBetterLocationString(Location location, Location currentBestLocation) {
        if (location == null) {
            Log.v(TAG, "New Location is null. Ignoring.");
            return "New Location is null. Ignoring.";
        }

        // A new location is always better than no location
        if (currentBestLocation == null) {
            Log.v(TAG, "No currentBestLocation. Accepting new Location.");
            return "No currentBestLocation. Accepting new Location.";

        }

        // A new location is always better than a location that has no accuracy
        if (!currentBestLocation.hasAccuracy()) {
            Log.v(TAG, "CurrentBestLocation had no accuracy. Accepting new Location.");
            return "CurrentBestLocation had no accuracy. Accepting new Location.";
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getElapsedRealtimeNanos() / 1000000 - currentBestLocation.getElapsedRealtimeNanos() / 1000000;
        boolean isNewer = timeDelta > 0;
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

        if (isSignificantlyNewer) {
            Log.v(TAG, "Location is significantly newer. Accepting. " + "TimeDelta: " + timeDelta + " <-" + TWO_MINUTES + "  location.getTime(): " + location.getElapsedRealtimeNanos() + " bestLocation.getTime(): " + currentBestLocation.getElapsedRealtimeNanos());
            return "Location is significantly newer. Accepting. " + "TimeDelta: " + timeDelta + " <-" + TWO_MINUTES + "  location.getTime(): " + location.getElapsedRealtimeNanos() + " bestLocation.getTime(): " + currentBestLocation.getElapsedRealtimeNanos();
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, we almost certainly don't want it
            Log.v(TAG, "Location time is significantly older than previous one, timeDelta: " + timeDelta + " <-" + TWO_MINUTES + ". Ignoring.");
            return "Location time is significantly older than previous one, timeDelta: " + timeDelta + " <-" + TWO_MINUTES + ". Ignoring.";
        }

        int accuracyDelta;
        if (location.hasAccuracy()) {
            accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        } else {
            //if the location doesn't have an accuracy, treat it as less accurate
            accuracyDelta = 1;
        }
        boolean isLessAccurate = accuracyDelta > 0;         // The new location fix is less accurate than our current best location fix
        boolean isMoreAccurate = accuracyDelta < 0;         // The new location fix is at least a little more accurate than our current best location fix
        boolean isSignificantlyLessAccurate = accuracyDelta > 30 && timeDelta < TWO_MINUTES;   // The new location fix is significantly less accurate than our current best location fix

        // Reject fixes that are too inaccurate unless they still improve on the current one
        if (location.hasAccuracy() && location.getAccuracy() > 60.0F && !isMoreAccurate) {
            Log.v(TAG, "Location doesn't have a minimum acceptable accuracy value of " + 60.0F + " and it is not more accurate than the current value: " + currentBestLocation.getAccuracy() + " . Ignoring.");
            return "Location doesn't have a minimum acceptable accuracy value of " + 60.0F + " and it is not more accurate than the current value: " + currentBestLocation.getAccuracy() + " . Ignoring.";
        }

        float distance = location.distanceTo(currentBestLocation);

        boolean hasChanged = distance > 0;
        boolean hasChangedSome = distance > 2;
        boolean hasChangedDramatically = distance > 30;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (!isNewer && isMoreAccurate) {
            Log.v(TAG, "Location is not newer, but more accurate. Accepting");
            return "Location is not newer, but more accurate. Accepting";
        } else if (isNewer && isMoreAccurate) {
            Log.v(TAG, "Location is newer and more accurate. Accepting");
            return "Location is newer and more accurate. Accepting";
        } else if (!hasChanged) {
            Log.v(TAG, "Location distance has not changed. Ignoring.");
            return "Location distance has not changed. Ignoring.";
        } else if (isNewer && hasChangedDramatically && !isSignificantlyLessAccurate) {
            Log.v(TAG, "Location is newer and has had its distance change dramatically with enough accuracy. Accepting");
            return "Location is newer and has had its distance change dramatically with enough accuracy. Accepting";
        } else if (isNewer && hasChangedSome && !isLessAccurate) {
            Log.v(TAG, "Location is newer and had its distance changed with no decrease in accuracy. Accepting");
            return "Location is newer and had its distance changed with no decrease in accuracy. Accepting";
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Log.v(TAG, "Location is newer and is accurate enough, and is from the same provider. Accepting.");
            return "Location is newer and is accurate enough, and is from the same provider. Accepting.";
        } else {
            Log.v(TAG, "New Location is not valid: " + (timeDelta < TWO_MINUTES ? timeDelta + " < " + TWO_MINUTES : timeDelta + " > " + TWO_MINUTES) + ". Ignoring");

            return "New Location is not valid: " + (timeDelta < TWO_MINUTES ? timeDelta + " < " + TWO_MINUTES : timeDelta + " > " + TWO_MINUTES) + ". Ignoring";
        }
    }


    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
