package com.dortavan.dmsmate;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortavan.dmsmate.device.DrivermateDevice;
import com.dortavan.dmsmate.utils.Config;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts MainActivity as a phone does, with the Drivermate stand-in, and taps its views. The app
 * keeps its state in static fields, which outlive one test in Robolectric's class loader, so each
 * test starts from the values the app ships with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected DrivermateDevice device;

    /**
     * Every static field of Config the app changes is set back here; a new such field needs a line
     * too, or one test's state leaks into the next.
     */
    @Before
    public void freshAppState() {
        Config.FW_Version = "x.x.x.x";
        Config.speed = 0;
        Config.isFirstConnect = true;
        Config.gpioPulseWidth = 500;
        Config.isStartGetPictureData = false;
        Config.isUserSelectedIntallType = false;
        Config.alert_switch = 1;
        Config.sentive_switch = 1;
        Config.sound_switch = 1;
        Config.speeding_alert_threshold = 120;
        Config.dms_alert_threshold = 10;
        Config.car_type = 1;
        Config.device_pos_info = 1;
        Config.currentFragmentID = 0;
        Config.isCalibrating = false;
        Config.DriverNewDeviceName = "Drivermate";
        Config.isAutoStartGetPictureData = false;
    }

    protected static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Bluetooth on, the device in range, the app started and the connect button tapped. */
    protected void connect() {
        bluetoothOn();
        device = DrivermateDevice.comeInRange("00:11:22:33:44:55", "Drivermate 01", -60);
        start();
        click(R.id.bluetooth_connect_bt);
        // 3 s of looper time lets the scan end, the link come up and the first replies arrive
        // before a test asserts.
        idleFor(3000);
    }

    /** Connected, then left-hand drive and left of the driver confirmed by the device. */
    protected void connectAndInstall() {
        connect();
        // Each click idles the looper, so the car type is confirmed before the position is chosen.
        click(R.id.left_driver_rb_layout);
        click(R.id.left_of_driver_rb_layout);
    }

    protected static void idle() {
        // Runs only tasks that are due now; delayed ones need idleFor, which also moves the clock
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected void click(int id) {
        // The listener runs inside performClick; the idle afterwards runs what it posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks this item of the drawer's menu. */
    protected void navigate(int itemId) {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        // Goes through the menu's action path, the same one a tap in the drawer takes, so the
        // activity's checks on page changes run.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view of this class in the tree, such as a dialog's input field. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Depth-first, children in order. Returns null when no view in the tree matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown. Throws if the id is not
        // in the activity's views.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
