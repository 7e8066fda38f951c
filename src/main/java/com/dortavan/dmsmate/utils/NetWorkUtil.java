/*
 * Static checks of device state through system services: whether the GPS location provider is
 * enabled, and whether an active network is connected.
 */
package com.dortavan.dmsmate.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether GPS is switched on and whether a network is connected.
 */
public class NetWorkUtil {

    public static boolean isGPSAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service gives false instead of throwing.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which gives false; a network that is present
        // but not yet connected also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
