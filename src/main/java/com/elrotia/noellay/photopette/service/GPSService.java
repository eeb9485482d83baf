/*
 * Takes a single position from the system LocationManager, preferring the GPS provider's cached
 * fix and falling back to the network provider's. getLocation is the only method that changes
 * state. It refreshes the tracking flag and, on success, the cached coordinates that the three
 * getters then report. A call that finds nothing clears the flag but keeps the coordinates from an
 * earlier success.
 */
package com.elrotia.noellay.photopette.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known position from the GPS provider, else from the network provider.
 * Latitude and longitude stay 0.0 until getLocation finds one.
 */
public class GPSService {
    private final LocationManager locationManager;
    /**
     * False until getLocation finds a fix, and set back to false by any later call that finds
     * none.
     */
    private boolean isGPSTrackingEnabled = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GPSService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGPSEnable() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Measurements follow a BLE scan, which needs the location permission already.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        Location location = null;
        if (isGPSEnable())
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The network provider is asked only when GPS is off or has no cached fix.
        if (location == null && isNetworkEnabled())
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        isGPSTrackingEnabled = location != null;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        return location;
    }

    public boolean getIsGPSTrackingEnabled() {
        return isGPSTrackingEnabled;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
