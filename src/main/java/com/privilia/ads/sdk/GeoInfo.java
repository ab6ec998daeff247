package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The latest location from any enabled provider. Without the location permission the values stay
 * unknown: 0, 0 and an accuracy of -1.
 */
final class GeoInfo {
    private static double latitude = 0;
    private static double longitude = 0;
    private static float accuracy = -1;

    private static void update(Location location) {
        if (null != location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
        }
    }

    /**
     * Needs SDK.getContext() to be set, on a thread with a Looper. The listener is never
     * unregistered.
     */
    @SuppressLint("MissingPermission")
    static void init() {
        LocationManager locationManager = (LocationManager) SDK.getContext().getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                update(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            Location last = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (null != location && (null == last || location.getTime() > last.getTime())) {
                    last = location;
                }
                locationManager.requestLocationUpdates(provider, 60 * 1000, 0, listener);
            }
            update(last);
        } catch (SecurityException e) {
            Logging.w("GeoInfo", e);
        }
    }

    static double getLatitude() {
        return latitude;
    }

    static double getLongitude() {
        return longitude;
    }

    static float getAccuracy() {
        return accuracy;
    }
}
