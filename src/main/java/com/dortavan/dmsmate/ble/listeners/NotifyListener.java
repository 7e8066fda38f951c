package com.dortavan.dmsmate.ble.listeners;

/**
 * Receives the raw bytes of a notification; the bytes are passed through without being parsed.
 */
public interface NotifyListener {
    public void onNotify(byte[] value);
}
