package com.dortavan.dmsmate.utils;

/**
 * Mutable static state shared across the app; nothing here synchronizes it.
 */
public class Config {
    public static String FW_Version = "x.x.x.x";
    public static int speed = 0;
    public static Boolean isFirstConnect = true;
    /**
     * Key name paired with isFirstConnect; the runtime value is held separately.
     */
    public static final String ISFIRSTCONNECT = "ISFIRSTCONNECT";
    /**
     * Defaults used until the device or the user supplies values.
     */
    public static int gpioPulseWidth = 500;
    public static String imagePath = "/drivermate/";
    public static boolean isStartGetPictureData = false;

    public static boolean isUserSelectedIntallType = false;

    public static int alert_switch = 1;
    public static int sentive_switch = 1;
    public static int sound_switch = 1;

    public static int speeding_alert_threshold =120;
    public static int dms_alert_threshold = 10;
    public static int car_type = 1;
    public static int device_pos_info = 1;

    public static int currentFragmentID = 0;
    public static String DriverNewDeviceNameTag = "DRIVERNEWDEVICENAMETAG";
    public static String AotoCheckVersion = "AOTOCHECKVERSION";
    public static boolean isCalibrating = false;
    public static String DriverNewDeviceName = "Drivermate";
    public static boolean isAutoStartGetPictureData = false;
    public static final String NoLogoDeviceName = "DMS";
}
