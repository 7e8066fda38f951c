/*
 * Robolectric tests of the settings and upgrade helper pages against the simulated device. Each
 * setting's control is tapped or typed into, and the test checks the page's status text and the
 * value the device recorded. Other tests cover failures after three seconds without a reply,
 * inputs trimmed and empty ones refused, the page refreshed from the device's settings on
 * reconnect, and GPS speeds sent to the device while the relative speed alert mode is on. The
 * speed tests combine real sleeps, for the location library's own thread, with the looper's fake
 * clock.
 */
package com.dortavan.dmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Switch;

import com.dortavan.dmsmate.device.DrivermateDevice;
import com.dortavan.dmsmate.utils.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    private void openSettings() {
        connectAndInstall();
        navigate(R.id.nav_settings);
    }

    private boolean checked(int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private void type(int id, String value) {
        EditText input = (EditText) activity.findViewById(id);
        input.setText("");
        input.append(value);
    }

    /**
     * GPS fixes at this speed in m/s, one every 2.1 s, as a receiver gives them (with satellites),
     * until the device has received one more speed or the fixes run out.
     */
    private void driveAt(float speed, int fixes) throws InterruptedException {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Thread.sleep(300); // AMap location works on its own thread and asks for GPS a while after it starts
        idleFor(1000);
        // The device's speed count is noted first; the loop stops as soon as one more speed
        // arrives or the fixes run out.
        int received = device.speeds.size();
        for (int i = 0; i < fixes && device.speeds.size() == received; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // The latitude moves a little with each fix, so each one is a new position.
            location.setLatitude(31.2 + i * 0.0001);
            location.setLongitude(121.5);
            location.setAccuracy(5);
            location.setSpeed(speed);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            // The satellite count goes in the extras, as a receiver reports it with the fix.
            extras.putInt("satellites", 8);
            location.setExtras(extras);
            shadowOf(locationManager).simulateLocation(location);
            // The real sleep lets the location thread deliver the fix before the fake clock moves
            // on 2.1 s to the next one.
            Thread.sleep(300);
            idleFor(2100);
        }
    }

    @Test
    public void eachSettingIsSentAndConfirmed() {
        openSettings();
        // Clicking without running the looper shows "updating" before the device's reply is
        // processed.
        activity.findViewById(R.id.sound_high_layout).performClick();
        assertEquals("updating", text(R.id.sound_updating));
        idle();
        assertEquals("update finished", text(R.id.sound_updating));
        assertTrue(checked(R.id.sound_high));
        click(R.id.alert_off);
        click(R.id.sensitivity_medium_layout);
        type(R.id.gpio_input, "300");
        click(R.id.gpio_send_bt);
        assertEquals("update success", text(R.id.gpio_send_bt));
        type(R.id.dms_alert_threshold_input, "25");
        click(R.id.dms_alert_threshold_send);
        type(R.id.speeding_alert_threshold_input, "90");
        click(R.id.speeding_alert_threshold_send);
        assertEquals("update finished", text(R.id.speeding_alert_threshold_send));
        // Each value the device recorded must match what was chosen or typed on the page.
        assertEquals(3, device.sound);
        assertEquals(0, device.alert);
        assertEquals(2, device.sensitivity);
        assertEquals(300, device.pulseWidth);
        assertEquals(25, device.dmsThreshold);
        assertEquals(90, device.speedingThreshold);
        assertTrue(checked(R.id.alert_off) && checked(R.id.sensitivity_medium));
    }

    @Test
    public void unansweredSettingShowsItsFailure() {
        openSettings();
        // The device will not answer these two commands; the test then expects the sound and pulse
        // width updates to fail.
        device.leaveUnanswered(3, 5);
        device.leaveUnanswered(1, 0x0C);
        click(R.id.sound_high_layout);
        click(R.id.gpio_send_bt);
        idleFor(3000);
        assertEquals("update failed", text(R.id.sound_updating));
        assertEquals("send fail", text(R.id.gpio_send_bt));
        assertTrue(checked(R.id.sound_off) && !checked(R.id.sound_high));
        // One second after the failure, the send button's text returns to "send".
        idleFor(1000);
        assertEquals("send", text(R.id.gpio_send_bt));
    }

    @Test
    public void settingFailingAfterThePageIsLeftIsDropped() {
        openSettings();
        // Writes stay unconfirmed, so the sound update is still pending when the page is left and
        // then fails when the link drops; the page shown must stay "about".
        device.confirmsWrites = false;
        click(R.id.sound_high_layout);
        navigate(R.id.nav_about);
        device.goOutOfRange(); // the unconfirmed write fails with the link
        idleFor(3000);
        assertEquals("about", text(R.id.title_name));
    }

    @Test
    public void inputsAreTrimmedAndEmptyOnesRefused() {
        openSettings();
        type(R.id.gpio_input, "9001");
        // A fourth digit is refused, so "9001" becomes "900" and "6001" becomes "600".
        assertEquals("900", text(R.id.gpio_input));
        type(R.id.dms_alert_threshold_input, "6001");
        assertEquals("600", text(R.id.dms_alert_threshold_input));
        type(R.id.gpio_input, "");
        click(R.id.gpio_send_bt);
        assertEquals("please input the pulse width", ShadowToast.getTextOfLatestToast());
        type(R.id.dms_alert_threshold_input, "");
        click(R.id.dms_alert_threshold_send);
        assertEquals("please input the threshold", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceSettingsReportRefreshesThePage() {
        openSettings();
        device.goOutOfRange();
        idle();
        device = DrivermateDevice.comeInRange("00:11:22:33:44:55", "Drivermate 01", -60);
        // The new device object holds different settings before the reconnect, so the refreshed
        // page must show sound low and 750.
        device.sound = 2;
        device.pulseWidth = 750;
        click(R.id.menu_open_bt);
        idleFor(3000);
        assertTrue(checked(R.id.sound_low));
        assertEquals("750", text(R.id.gpio_input));
    }

    @Test
    public void relativeSpeedModeSendsGpsSpeedUntilAnotherMode() throws InterruptedException {
        openSettings();
        click(R.id.alert_open_relate_speed_layout);
        assertEquals(2, device.alert);
        driveAt(12.3f, 8);
        assertTrue(device.speeds.size() > 0);
        int[] last = device.speeds.get(device.speeds.size() - 1);
        // The second value of the last speed equals the number of speeds the device has received.
        assertEquals(120, last[0]);
        assertEquals(device.speeds.size(), last[1]);

        click(R.id.alert_open_layout);
        Thread.sleep(300); // a fix AMap location had in hand before the stop still arrives
        idle();
        int sent = device.speeds.size();
        driveAt(20f, 3);
        // After another alert mode is chosen, no further speeds reach the device even while fixes
        // keep coming.
        assertEquals(sent, device.speeds.size());
    }

    @Test
    public void relativeSpeedModeRestartsAfterConnecting() throws InterruptedException {
        bluetoothOn();
        device = DrivermateDevice.comeInRange("00:11:22:33:44:55", "Drivermate 01", -60);
        // The device already reports relative speed mode, so the app must start sending speeds by
        // itself after connecting.
        device.alert = 2;
        start();
        click(R.id.bluetooth_connect_bt);
        idleFor(3000);
        driveAt(8f, 8);
        assertTrue(device.speeds.size() > 0);
        assertEquals(80, device.speeds.get(device.speeds.size() - 1)[0]);

        device.goOutOfRange();
        Thread.sleep(300);
        idle();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Once the device leaves, no location listener is left registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void upgradeHelperShowsTheDeviceFirmware() {
        connectAndInstall();
        // Clearing the stored version means the shown text must come from the read this page
        // sends, not from the read made at connect.
        Config.FW_Version = "x.x.x.x";
        navigate(R.id.nav_upgrade_helper);
        assertEquals("01.02.03.04", text(R.id.fw_version));
    }
}
