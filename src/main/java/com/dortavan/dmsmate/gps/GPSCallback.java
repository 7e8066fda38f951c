package com.dortavan.dmsmate.gps;

import com.amap.api.location.AMapLocation;

/**
 * Receives fixes from GPSManager; only called for successful, non-null locations.
 */
public interface GPSCallback {
    void onGPSUpdate(AMapLocation location);
}
