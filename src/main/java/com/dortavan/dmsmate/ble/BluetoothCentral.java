/*
 * Drives one GATT connection to a device and turns Android's asynchronous GATT callbacks into
 * per-request ActionCallback results. Each request method stores its callback in currentCallback
 * and starts a GATT operation. The matching override (read, write, RSSI, service discovery or
 * disconnect) then answers that callback and clears it. Only one callback is pending at a time,
 * and a newer request overwrites an unanswered one. Notifications bypass that slot and go to
 * listeners keyed by characteristic UUID. connect must finish service discovery before reads,
 * writes or notification setup can find the device's service, and the three-argument write waits
 * on a lock until the write callback signals.
 */
package com.dortavan.dmsmate.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.dortavan.dmsmate.ble.listeners.NotifyListener;
import com.dortavan.dmsmate.ble.model.Profile;
import com.dortavan.dmsmate.utils.ByteUtil;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class BluetoothCentral extends BluetoothGattCallback {
    private static final String TAG = "BluetoothCentral";
    // connect self bluetooth device
    BluetoothGatt gatt;
    //listener for disconnect event
    NotifyListener disconnectedListener = null;
    /**
     * Notification listeners keyed by characteristic UUID; setNotifyListener fills the map and
     * onCharacteristicChanged looks entries up in it.
     */
    HashMap<UUID, NotifyListener> notifyListeners = new HashMap<UUID, NotifyListener>();
    /**
     * Callback of the single pending request; onSuccess and onFail take it, clear it and then
     * invoke it, so each request is answered at most once.
     */
    ActionCallback currentCallback;
    /**
     * The lock and condition pair the three-argument writeCharacteristic, which waits on the
     * condition, with onCharacteristicWrite, which signals it.
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    /**
     * The slot is cleared before the callback runs, so a callback that starts another request, as
     * writeAndRead does, installs its own callback without having it wiped afterwards. With
     * nothing pending, the failure is dropped.
     */
    private void onFail(int errCode, String msg) {
        if (currentCallback != null) {
            ActionCallback callback = currentCallback;
            currentCallback = null;
            callback.onFail(errCode, msg);
        }
    }

    /**
     * Same hand-off as onFail, for a result; with no pending request the data is dropped.
     */
    private void onSuccess(Object data) {
        if (currentCallback != null) {
            ActionCallback callback = currentCallback;
            currentCallback = null;
            callback.onSuccess(data);
        }
    }

    /**
     * The callback is stored before connectGatt is called because the GATT callbacks may arrive as
     * soon as it returns.
     */
    public void connect(Context context, BluetoothDevice device, ActionCallback callback) {
        this.currentCallback = callback;
        // autoConnect is true, so the system keeps trying to connect in the background rather than
        // failing quickly. The handle is kept so that disconnect and release can cancel the attempt.
        gatt = device.connectGatt(context, true, this);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    // Get self bluetooth device.
    public BluetoothDevice getDevice() {
        // Returns null instead of throwing when connect has not been called.
        if (gatt == null) {
            Log.e(TAG, "connect to DriverMate first");
            return null;
        }
        return gatt.getDevice();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications for UUIDs without a listener are ignored; a listener receives the
        // characteristic's current byte array.
        if (notifyListeners.containsKey(characteristic.getUuid())) {
            notifyListeners.get(characteristic.getUuid()).onNotify(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // On success the characteristic object itself is the result, and the caller reads its
        // value from it.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onSuccess(characteristic);
        } else {
            onFail(status, "onCharacteristicRead fail");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onSuccess(characteristic);
        } else {
            onFail(status, "onCharacteristicWrite fail");
        }
        // The signal comes after the callback is answered and wakes a thread blocked in the
        // three-argument writeCharacteristic before its 500 ms timeout; a signal with no waiting
        // thread has no effect.
        try {
            lock.lock();
            condition.signal();
        } catch (Exception ex) {

        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.e(TAG, "connect status = " + status + ";connect newState = " + newState);
        // The callback succeeds only after service discovery, in onServicesDiscovered; a disconnect
        // before that fails it.
        if (newState == BluetoothProfile.STATE_CONNECTED){
            gatt.discoverServices();
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The GATT handle is closed on every disconnect, so a new connect call is needed
            // afterwards; the stored gatt field still refers to the closed object. A request still
            // waiting, such as the connect itself, is answered with a failure.
            gatt.close();
            onFail(status, "disconnected");
            // The disconnect listener receives null because a disconnect carries no data.
            if (disconnectedListener != null) {
                disconnectedListener.onNotify(null);
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The RSSI reading is boxed as an Integer for the callback.
            onSuccess(rssi);
        } else {
            onFail(status, "onCharacteristicRead fail");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // gatt is set by connect; read, write and listener methods refuse to act while it is
            // null, and reads and writes fail until discovery has found the service.
            this.gatt = gatt;
            // The connect callback receives the BluetoothGatt handle as its result.
            onSuccess(gatt);
        } else {
            onFail(status, "onServicesDiscovered fail");
        }

    }

    /**
     * The value arrives later through onCharacteristicRead. Problems found at once are reported
     * here with code -1: a missing characteristic, a refused read, or an exception, such as the
     * one raised when getService finds no service and returns null, which the catch passes to
     * onFail.
     */
    public void readCharacteristic(UUID characteristicUUID, ActionCallback actionCallback) {
        try {
            if (gatt == null) {
                Log.e(TAG, "connect to DriverMate first");
                throw new Exception("connect to DriverMate first");
            }
            this.currentCallback = actionCallback;
            BluetoothGattCharacteristic characteristic = gatt.getService(
                    Profile.UUID_SERVICE_DRIVERMATE).getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                onFail(-1, "BluetoothGattCharacteristic " + characteristicUUID + " is not exsit");
            }
            // readCharacteristic returns false when the stack will not start the read, for example
            // while another GATT operation is still pending; no onCharacteristicRead follows in
            // that case.
            if (!gatt.readCharacteristic(characteristic)) {
                onFail(-1, "gatt.readCharacteristic() return false");
            }
        } catch (Throwable e) {
            Log.e(TAG, "readCharacteristic", e);
            onFail(-1, e.getMessage());
        }
    }

    public void readRssi(ActionCallback callback) {
        try {
            if (gatt == null) {
                Log.e(TAG, "connect to DriverMate first");
                throw new Exception("connect to DriverMate first");
            }
            this.currentCallback = callback;
            // The result arrives in onReadRemoteRssi; the boolean this call returns is not
            // checked.
            gatt.readRemoteRssi();
        } catch (Throwable e) {
            Log.e(TAG, "readRssi", e);
            onFail(-1, e.getMessage());
        }
    }

    /**
     * Closes the GATT handle and drops the listener map; with gatt null, the request methods
     * report "connect first" until connect runs again.
     */
    public void release() {
        notifyListeners = null;
        if (gatt != null) {
            gatt.close();
        }
        gatt = null;
    }

    public void setDisconnectedListener(NotifyListener disconnectedListener) {
        this.disconnectedListener = disconnectedListener;
    }

    /**
     * Returns silently, with no callback, when connect has not been called.
     */
    public void setNotifyListener(UUID uuid, NotifyListener listener) {
        if (gatt == null) {
            Log.e(TAG, "connect to drivermate first");
            return;
        }
        if (notifyListeners.containsKey(uuid)) {
            notifyListeners.remove(uuid);
            notifyListeners.put(uuid, listener);
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(
                Profile.UUID_SERVICE_DRIVERMATE).getCharacteristic(uuid);
        if (characteristic != null) {
            // Turning on notifications takes two steps: the local enable here, and writing
            // ENABLE_NOTIFICATION_VALUE to the characteristic's descriptor so that the device
            // starts sending.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Profile.UUID_DESCRIPTOR_UPDATE_NOTIFICATION);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write is answered in onDescriptorWrite, which this class does not
            // override, so no callback takes part in it.
            gatt.writeDescriptor(descriptor);
            // A listener is registered only when the characteristic exists, so an unknown UUID
            // leaves no entry.
            notifyListeners.put(uuid, listener);
        }
    }

    /**
     * Chains two requests. The read starts inside the write's success callback, and onSuccess has
     * already cleared the slot by then, so readCharacteristic installs the caller's callback
     * undisturbed. The caller receives either the read characteristic or the write's failure.
     */
    public void writeAndRead(final UUID uuid, final byte[] value, final ActionCallback callback) {
        writeCharacteristic(uuid, value, new ActionCallback() {
            @Override
            public void onFail(int errCode, String msg) {
                callback.onFail(errCode, msg);
            }

            @Override
            public void onSuccess(Object data) {
                readCharacteristic(uuid, callback);
            }
        });
    }

    public void writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, final byte[] value, ActionCallback actionCallback) {
        try {
            if (gatt == null) {
                Log.e(TAG, "connect to DriverMate first");
                throw new Exception("connect to DriverMate first");
            }
            this.currentCallback = actionCallback;
            final BluetoothGattCharacteristic characteristic = gatt.getService(serviceUUID).getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                onFail(-1, "BluetoothGattCharacteristic " + characteristicUUID + " is not exsit");
            }
            // Payloads over 20 bytes are split into 20-byte chunks on a background thread, each
            // write followed by a 100 ms pause so the previous write can finish. The caller is
            // answered once: by the last chunk's write, or by the first chunk that fails.
            if (value.length > 20) { //ble传输的最大包长度为20字节，所以如果数据包超过20字节，需要进行分包
                // The slot is cleared so that write callbacks for the earlier chunks find no
                // pending request and answer nobody.
                currentCallback = null;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Chunk count is length/20 rounded up, so 45 bytes gives chunks of 20, 20
                        // and 5, and 40 bytes two chunks of 20.
                        int chunkCount = (value.length + 19) / 20;
                        boolean failed = false;
                        for (int i = 0; i < chunkCount; i++) {
                            byte[] chunk;
                            // The first length/20 chunks are full and only the last can be short.
                            // For 40 bytes, both indices are below 2, so no empty remainder chunk
                            // is ever made.
                            if (i < value.length / 20) {
                                chunk = new byte[20];
                            } else {
                                chunk = new byte[value.length % 20];
                            }
                            for (int j = 0; j < chunk.length; j++) {
                                chunk[j] = value[i * 20 + j];
                            }
                            Log.w(TAG, "writeCharacteristic chunk = " + ByteUtil.bytesToHexString(chunk));
                            characteristic.setValue(chunk);
                            // The callback is restored just before the last chunk's write, so that
                            // chunk's onCharacteristicWrite answers the caller. After a failure it
                            // stays cleared, because the failure has already answered.
                            if (i == chunkCount - 1 && !failed) {
                                currentCallback = actionCallback;
                            }
                            // A refused write is retried once straight away, and only a second
                            // refusal counts as a failure. Later chunks are still sent, but they
                            // report nothing.
                            if (!gatt.writeCharacteristic(characteristic)) {
                                if (!gatt.writeCharacteristic(characteristic)) {
                                    if (!failed) {
                                        currentCallback = actionCallback;
                                        onFail(-1, "gatt.writeCharacteristic() return false");
                                    }
                                    failed = true;
                                }
                            }
                            try {
                                // The pause paces the chunks, because the framework refuses a new
                                // write while an earlier one is still pending.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else { //传输字节数小于等于20，直接发送
                characteristic.setValue(value);
                if (!gatt.writeCharacteristic(characteristic)) {
                    onFail(-1, "gatt.writeCharacteristic() return false");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "writeCharacteristic", e);
            onFail(-1, e.getMessage());
        }
    }

    /**
     * Holds the lock across the write so that onCharacteristicWrite, which needs the same lock to
     * signal, cannot signal before the await below starts waiting.
     */
    public void writeCharacteristic(UUID uuid, byte[] value, ActionCallback callback) {
        try {
            lock.lock();
            writeCharacteristic(Profile.UUID_SERVICE_DRIVERMATE, uuid, value, callback);
            // await releases the lock while waiting and returns on the signal or after 500 ms. A
            // chunked payload is written on another thread, so this wait ends at the first chunk's
            // write callback at the latest.
            condition.await(500, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {

        } finally {
            lock.unlock();
        }
    }
}
