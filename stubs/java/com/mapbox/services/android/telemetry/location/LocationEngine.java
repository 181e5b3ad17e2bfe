// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
// Telemetry's location engine type; the app only passes null for it.
package com.mapbox.services.android.telemetry.location;

public abstract class LocationEngine {
}
