/*
 * Receives a Bluetooth operation's single result or its error code.
 */
package com.dortavan.dmsmate.ble;

/**
 * 回调函数
 */
public interface ActionCallback {
    void onSuccess(Object data);
    void onFail(int errorCode, String msg);
}
