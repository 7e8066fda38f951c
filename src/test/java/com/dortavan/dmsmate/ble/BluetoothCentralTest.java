/*
 * Tests two paths of BluetoothCentral. One drives its RSSI callback directly with a hand-set
 * currentCallback. The other connects to a Robolectric-shadowed device and releases the central
 * before discovery. Answer records which callback method ran, so a null result means the request
 * was never answered.
 */
package com.dortavan.dmsmate.ble;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCentralTest {

    /** Remembers how a request was answered. */
    private static class Answer implements ActionCallback {
        String how;

        @Override
        public void onSuccess(Object data) {
            how = "success";
        }

        @Override
        public void onFail(int errorCode, String msg) {
            how = "fail";
        }
    }

    @Test
    public void rssiReadLeavesTheRequestItsCallerStartsWaiting() {
        final BluetoothCentral central = new BluetoothCentral();
        final Answer next = new Answer();
        // This callback's onSuccess installs next as the current callback, as a caller starting
        // its next request from inside the answer would. The assertion then requires that the same
        // RSSI result is not also delivered to next.
        central.currentCallback = new Answer() {
            @Override
            public void onSuccess(Object data) {
                central.currentCallback = next; // the caller's next request
            }
        };
        // A GATT_SUCCESS status with -60 dBm drives the success path that fires the callback
        // above.
        central.onReadRemoteRssi(null, -60, BluetoothGatt.GATT_SUCCESS);
        assertNull(next.how);
    }

    @Test
    public void releaseBeforeDiscoveryClosesTheConnectionAttempt() {
        // The shadow of a device obtained from the default adapter records each GATT client opened
        // to it, which the check below reads.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        BluetoothCentral central = new BluetoothCentral();
        central.connect(RuntimeEnvironment.getApplication(), device, new Answer());
        central.release();
        // Entry 0 is the GATT opened by connect; its shadow must report closed even though service
        // discovery never happened.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}
