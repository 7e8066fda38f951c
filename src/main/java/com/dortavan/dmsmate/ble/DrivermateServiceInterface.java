package com.dortavan.dmsmate.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.dortavan.dmsmate.ble.listeners.NotifyListener;

/**
 * 业务操作接口
 */
public interface DrivermateServiceInterface {

    /**
     * Initialize BLE data and bluetooth
     * <p/>
     * 初始化BLE数据并初始化蓝牙
     */
    public void initCentral(Context context);

    /**
     * Device name
     */
    public void setDeviceName(final String deviceName);

    /**
     * Start connecting devices
     * <p/>
     * 开始连接设备
     */
    public void startConnectDevice(final ActionCallback actionCallback);

    /**
     * Read the data sent from the device
     * <p/>
     * 获取蓝牙设备发来的数据
     */
    public void setDataNotifyListener(final NotifyListener notifyListener);

    /**
     * 传入Handler
     */
    public void setNotifyHandler(Handler handler);

    /**
     * DrivermateService does nothing here unless connected; its disconnect listener clears the
     * connected state.
     */
    void disConnectDevice();

    boolean getConnectedStatus();

    BluetoothDevice getDevice();

    /**
     * In DrivermateService, a send while disconnected writes nothing, shows a toast and never
     * calls the callback.
     */
    public void sendCommendOfDevice(byte[] data ,ActionCallback callback);

    void readRssi(final ActionCallback actionCallback);
}
