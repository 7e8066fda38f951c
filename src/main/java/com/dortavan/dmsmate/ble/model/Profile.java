package com.dortavan.dmsmate.ble.model;

import java.util.UUID;

/**
 * The Drivermate's GATT profile: one service with a characteristic the app writes its frames to
 * and one that notifies the device's frames and pictures.
 */
public class Profile {
    /**
     * Frames go out on the fff2 characteristic and come back as notifications on fff1, so the two
     * must not be swapped.
     */
    public static final UUID UUID_SERVICE_DRIVERMATE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_DATA_2_DEVICE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DATA_NOTIFICATION = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** The standard client characteristic configuration descriptor. */
    public static final UUID UUID_DESCRIPTOR_UPDATE_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
