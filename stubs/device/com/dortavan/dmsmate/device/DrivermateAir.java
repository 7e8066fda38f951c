/*
 * Stand-in for the air between the phone and the Drivermate camera, which these machines lack: a
 * Robolectric shadow of the phone's Bluetooth adapter that, whenever the app starts an LE scan,
 * delivers the advertisement of each stand-in device in range. Registered in robolectric.properties.
 */
package com.dortavan.dmsmate.device;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothAdapter.class)
public class DrivermateAir extends ShadowBluetoothAdapter {
    /** How long after the scan starts a device's advertisement is heard. */
    static final long ADVERTISING_DELAY_MS = 100;

    final List<DrivermateDevice> inRange = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each device is heard once per scan; a real adapter keeps reporting repeated
                    // advertisements.
                    for (DrivermateDevice device : inRange) {
                        if (getLeScanCallbacks().contains(callback)) {
                            callback.onLeScan(device.bluetoothDevice, device.rssi, device.advertisement());
                        }
                    }
                }
            }, ADVERTISING_DELAY_MS);
        }
        return started;
    }
}
