/*
 * Holds a Bluetooth device with a signal strength value; equality compares only the device
 * addresses.
 */
package com.dortavan.dmsmate.welcome;

import android.bluetooth.BluetoothDevice;

public class DMSystem {
    public BluetoothDevice device;
    public int rssi;

    @Override
    public boolean equals(Object o) {
        // isInstance is false for null, so a null argument returns false here.
        if(!DMSystem.class.isInstance(o)) return false;

        // rssi is not compared, so entries for one device with different readings count as equal.
        if (((DMSystem)o).device.getAddress().equals(this.device.getAddress())) return true;
        return false;
    }
}
