/*
 * Tests the app's start screen under Robolectric. Each test sets up the emulated system first
 * (Bluetooth adapter, granted permissions, GPS provider), then calls start(). It then inspects the
 * resulting activity through Robolectric shadows: visible texts, the drawer and menu icon, the
 * last permission request, registered receivers, toasts, and the intents the activity started.
 */
package com.dortavan.dmsmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void opensDeviceHomeLockedWithGrayMenu() {
        // The adapter is switched on before start, so the assertions below describe the screen
        // shown with Bluetooth available.
        bluetoothOn();
        start();
        assertEquals("install position", text(R.id.title_name));
        assertEquals("connect device", text(R.id.bluetooth_connect_bt));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The start-side drawer must be locked closed, so the user cannot swipe it open on this
        // screen.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        ImageView menu = (ImageView) activity.findViewById(R.id.menu_open_bt);
        // A Drawable carries no resource id of its own, so the shadow's record of the resource it
        // was inflated from is what identifies the gray icon.
        assertEquals(R.drawable.graymenu, shadowOf(menu.getDrawable()).getCreatedFromResId());
        // one request for all: a second one while the first is pending would be dropped
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE)));
        // OR-ing over every registered receiver passes if any one filter carries
        // ACTION_STATE_CHANGED, whatever the order in which receivers were registered.
        boolean listensToAdapter = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            listensToAdapter |= wrapper.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        assertTrue(listensToAdapter);
    }

    @Test
    public void storageIsAskedWhenLocationIsAlreadyGranted() {
        // With coarse location already granted, the one request the activity makes must ask for
        // storage alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // assertArrayEquals checks the exact contents, so a request that repeated the granted
        // location permission would fail here.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void gpsOffToastsAndOpensLocationSettings() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        // The expected text ends in a full-width exclamation mark, and the match is exact, so an
        // ASCII "!" would not pass.
        assertEquals("Please open GPS！", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void installGuidelineButtonOpensGuideline() {
        start();
        click(R.id.install_guideline_bt);
        // getNextStartedActivity takes the earliest started intent not yet read; comparing class
        // names checks the explicit component it targets.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuidelineActivity.class.getName(), started.getComponent().getClassName());
    }
}
