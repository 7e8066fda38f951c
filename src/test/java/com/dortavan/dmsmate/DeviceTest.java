/*
 * Robolectric tests of connecting to the simulated Drivermate and of the pages reached afterwards.
 * They cover picking the strongest of several advertising devices, connecting by itself on a later
 * launch, failing when no device is found or the device leaves, and asking to switch Bluetooth on.
 * They also cover reacting to the adapter turning off, reconnecting from the menu button,
 * confirming the install type and its timeout, renaming the device through a dialog, and the
 * drawer's navigation rules. Results are read from button texts, icon resource ids, preferences,
 * toasts and the values the device records.
 */
package com.dortavan.dmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.dortavan.dmsmate.device.DrivermateDevice;
import com.dortavan.dmsmate.utils.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends AppTestBase {

    private static SharedPreferences preferences() {
        // Opens the same private "dmsmate" file that SharePreferenceUtil writes, so the test sees
        // what the app stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("dmsmate", Context.MODE_PRIVATE);
    }

    private int icon(int id) {
        // The resource id the icon's drawable was created from, so the shown icon can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectButtonConnectsToTheStrongestDevice() {
        bluetoothOn();
        // A second device at -90 dBm is weaker than the -60 dBm one that connect adds, so the app
        // must pick the nearer one.
        DrivermateDevice far = DrivermateDevice.comeInRange("00:11:22:33:44:66", "Drivermate far", -90);
        connect();
        assertTrue(device.isConnected());
        assertFalse(far.isConnected());
        assertEquals("connected DMS", text(R.id.bluetooth_connect_bt));
        assertEquals(R.drawable.done, icon(R.id.bluetooth_connect_iv));
        assertTrue(shown(R.id.driver_note));
        // Bytes 8 and 9 of the last frame are 1 and 2, the same pair as the firmware read that
        // UpdateHelperFragment sends with getReadData(1, 2, 1).
        byte[] firmwareRead = device.frames.get(device.frames.size() - 1);
        assertEquals(1, firmwareRead[8]);
        assertEquals(2, firmwareRead[9]);
        // The first successful connect clears the first-connect flag, which the next test relies
        // on to connect by itself.
        assertFalse(preferences().getBoolean("ISFIRSTCONNECT", true));
    }

    @Test
    public void laterLaunchConnectsByItself() {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        preferences().edit().putBoolean("ISFIRSTCONNECT", false).commit();
        bluetoothOn();
        device = DrivermateDevice.comeInRange("00:11:22:33:44:55", "Drivermate 01", -60);
        start();
        // No button is tapped; the connection must come from the app alone within three seconds.
        idleFor(3000);
        assertEquals("connected DMS", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void noDeviceInRangeFails() {
        bluetoothOn();
        start();
        click(R.id.bluetooth_connect_bt);
        // Right after the tap, before the scan time runs out, the button shows the in-progress
        // state.
        assertEquals("connecting", text(R.id.bluetooth_connect_bt));
        idleFor(3000);
        assertEquals("connect failed", text(R.id.bluetooth_connect_bt));
        assertEquals(R.drawable.red_warn, icon(R.id.bluetooth_connect_iv));
    }

    @Test
    public void deviceLostWhileConnectingFails() {
        bluetoothOn();
        device = DrivermateDevice.comeInRange("00:11:22:33:44:55", "Drivermate 01", -60);
        start();
        click(R.id.bluetooth_connect_bt);
        idleFor(1000); // the scan ends and the app connects
        // The device leaves after the scan has picked it, so the failure comes from the connection
        // attempt rather than from the scan.
        device.goOutOfRange();
        idleFor(1000);
        assertEquals("connect failed", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        bluetoothOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        device = DrivermateDevice.comeInRange("00:11:22:33:44:55", "Drivermate 01", -60);
        start();
        click(R.id.bluetooth_connect_bt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining the request to switch Bluetooth on leaves the app disconnected, with the
        // yellow warning icon.
        assertEquals("disconnected", text(R.id.bluetooth_connect_bt));
        assertEquals(R.drawable.yellow_warn, icon(R.id.bluetooth_connect_iv));

        click(R.id.bluetooth_connect_bt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the request allows five seconds for the adapter to come on and the scan and
        // connect to finish.
        idleFor(5000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("connected DMS", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void adapterTurnedOffShowsDisconnected() {
        connectAndInstall();
        BluetoothAdapter.getDefaultAdapter().disable();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFalse(activity.getDrivermateService().getConnectedStatus());
        // The menu icon turns gray, as it does when the link to the device is lost.
        assertEquals(R.drawable.graymenu, icon(R.id.menu_open_bt));
    }

    @Test
    public void deviceGoneThenMenuButtonReconnects() {
        connect();
        device.goOutOfRange();
        idle();
        assertEquals("connect failed", text(R.id.bluetooth_connect_bt));
        assertEquals(R.drawable.graymenu, icon(R.id.menu_open_bt));

        // A fresh device object stands in range again; tapping the menu button starts a reconnect
        // and announces it with a toast.
        device = DrivermateDevice.comeInRange("00:11:22:33:44:55", "Drivermate 01", -60);
        click(R.id.menu_open_bt);
        assertEquals("auto reconnect", ShadowToast.getTextOfLatestToast());
        idleFor(3000);
        assertTrue(device.isConnected());
        assertEquals("connected DMS", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void installTypeConfirmedUnlocksDrawerAndOpensCalibration() {
        connect();
        // Clicking without running the looper shows the "updating" text before the device's reply
        // is processed; the idle that follows then shows the confirmation.
        activity.findViewById(R.id.right_driver_rb_layout).performClick();
        assertEquals("updating", text(R.id.car_type_updating));
        idle();
        assertEquals("update finished", text(R.id.car_type_updating));
        assertTrue(((Switch) activity.findViewById(R.id.right_driver_rb)).isChecked());
        click(R.id.header_of_driver_rb_layout);
        assertEquals(1, device.carType);
        // Choosing the header position stores 0xFF on both the device and Config.device_pos_info.
        assertEquals(0xFF, device.position);
        assertEquals(0xFF, Config.device_pos_info);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer is unlocked only after the install type is confirmed, and the menu icon turns
        // black.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(R.drawable.balckmenu, icon(R.id.menu_open_bt));
        assertEquals("position calibration", text(R.id.title_name));
    }

    @Test
    public void unansweredInstallCommandFailsAfterThreeSeconds() {
        connect();
        // The device will not answer this command, so after three seconds the page shows a red
        // failure, leaves the switch unchecked and keeps the install type unselected.
        device.leaveUnanswered(3, 9);
        click(R.id.left_driver_rb_layout);
        idleFor(3000);
        assertEquals("update failed", text(R.id.car_type_updating));
        assertEquals(activity.getResources().getColor(R.color.red),
                ((android.widget.TextView) activity.findViewById(R.id.car_type_updating)).getCurrentTextColor());
        assertFalse(((Switch) activity.findViewById(R.id.left_driver_rb)).isChecked());
        assertFalse(Config.isUserSelectedIntallType);
    }

    @Test
    public void connectButtonWhileConnectedRenamesTheDevice() throws InterruptedException {
        connect();
        click(R.id.bluetooth_connect_bt);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        name.setText("Car7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the 44-byte frame goes out in 20-byte pieces, 100 ms apart, from the app's own thread
        for (int i = 0; i < 50 && device.name.isEmpty(); i++) {
            // A real sleep is needed because the pieces go out from the app's own thread, not from
            // the looper; the loop waits at most 50 × 100 ms, which is 5 s.
            Thread.sleep(100);
        }
        // Runs the main looper again so that the device's reply to the rename is handled on the
        // main thread.
        idle();
        assertEquals("Car7", device.name);
        assertEquals("Car7", preferences().getString(Config.DriverNewDeviceNameTag, ""));
        assertEquals("connected DMS", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void renameDialogKeepsLettersAndDigitsAndCancelKeepsConnection() {
        connect();
        click(R.id.bluetooth_connect_bt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        name.append("ab");
        name.append("-");
        // The hyphen is refused because the field keeps only letters and digits.
        assertEquals("ab", name.getText().toString());
        name.setText("abcdefghijklmn");
        // A 14-letter name is cut to 11 characters.
        assertEquals(11, name.getText().length());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling sends no name, so the device's name stays empty.
        assertEquals("", device.name);
        assertEquals("connected DMS", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        connectAndInstall();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Parallel arrays: each menu item, the title it should show, and a view expected on that
        // page.
        int[] items = {R.id.nav_settings, R.id.nav_upgrade_helper, R.id.nav_about, R.id.nav_position, R.id.nav_app_position};
        String[] titles = {"settings", "upgrade helper", "about", "position calibration", "install position"};
        int[] views = {R.id.gpio_send_bt, R.id.fw_version, R.id.version_id, R.id.calibration_bt, R.id.bluetooth_connect_bt};
        for (int i = 0; i < items.length; i++) {
            navigate(items[i]);
            assertEquals(titles[i], text(R.id.title_name));
            assertTrue(activity.findViewById(views[i]) != null);
        }
    }

    @Test
    public void pageChangeRefusedBeforeConnectAndInstallType() {
        connect();
        click(R.id.menu_open_bt);
        // Before the install type is set, the menu button only shows a toast, and picking a drawer
        // item is refused with another toast.
        assertEquals("please set the car type and device position first", ShadowToast.getTextOfLatestToast());
        navigate(R.id.nav_settings);
        assertEquals("please connect the device and set the install type first", ShadowToast.getTextOfLatestToast());
        // The title shows that the app stayed on the install position page.
        assertEquals("install position", text(R.id.title_name));
    }

    @Test
    public void aboutPageShowsVersionAndOpensTheWebSite() {
        connectAndInstall();
        navigate(R.id.nav_about);
        assertEquals("V1.0", text(R.id.version_id));
        click(R.id.web_url_tx);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example", browser.getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the link is refused with a toast instead of opening a browser.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(R.id.web_url_tx);
        assertEquals("connect network", ShadowToast.getTextOfLatestToast());
    }
}
