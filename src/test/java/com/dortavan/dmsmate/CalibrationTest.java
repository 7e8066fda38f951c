/*
 * Robolectric tests of the position calibration page against the simulated device, each starting
 * after a connect and a confirmed install type. They check that the calibration button follows the
 * device's calibrating state and that the face box is placed from the reported face rectangle.
 * They also check that the box is hidden after reports without a face, that single and automatic
 * picture fetching show and save pictures and then hand the replies back to frame parsing, and
 * that leaving the page ends calibration. Time moves on the looper's fake clock, in the device's
 * report intervals.
 */
package com.dortavan.dmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dortavan.dmsmate.device.DrivermateDevice;
import com.dortavan.dmsmate.utils.Config;

import org.junit.Test;

import java.io.File;

public class CalibrationTest extends AppTestBase {

    private ImageView face() {
        return (ImageView) activity.findViewById(R.id.face_realtime_position);
    }

    private byte[] lastFrame() {
        // The newest frame the app wrote to the device; this fails if none was sent.
        return device.frames.get(device.frames.size() - 1);
    }

    @Test
    public void calibrationButtonFollowsTheDeviceAndTheBoxFollowsTheFace() {
        connectAndInstall();
        // Lets the request the page sends when it opens reach the device before the last frame is
        // inspected.
        idleFor(1500);
        assertEquals(7, lastFrame()[9]);
        assertEquals(3, lastFrame()[12]); // asks the state on open
        assertEquals("start calibration", text(R.id.calibration_bt));

        click(R.id.calibration_bt);
        assertTrue(device.calibrating);
        device.face = new int[]{100, 50, 280, 230};
        idleFor(1000);
        assertEquals("finish calibration", text(R.id.calibration_bt));
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) face().getLayoutParams();
        assertEquals(100, box.leftMargin);
        assertEquals(50, box.topMargin);
        // The reported rectangle spans 180 in each direction; the expected box width is the height
        // scaled by 11/9, so 180 * 11 / 9 = 220.
        assertEquals(180 * 11 / 9, box.width);
        assertEquals(180, box.height);

        click(R.id.calibration_bt);
        idleFor(1000);
        assertFalse(device.calibrating);
        assertEquals("start calibration", text(R.id.calibration_bt));
    }

    @Test
    public void threeReportsWithoutFaceHideTheBoxAndShowTheTip() {
        connectAndInstall();
        click(R.id.calibration_bt);
        // One report with a face comes first, so the box is shown before the face disappears.
        idleFor(DrivermateDevice.FACE_REPORT_MS);
        device.face = null;
        // After two reports without a face the box is still shown; the third report without one
        // hides it and shows the tip.
        idleFor(2 * DrivermateDevice.FACE_REPORT_MS);
        assertTrue(shown(R.id.face_realtime_position));
        assertFalse(shown(R.id.adjust_camera_tips));
        idleFor(DrivermateDevice.FACE_REPORT_MS);
        assertFalse(shown(R.id.face_realtime_position));
        assertTrue(shown(R.id.adjust_camera_tips));
        device.face = new int[]{100, 50, 280, 230};
        // A single report with a face brings the box back and hides the tip.
        idleFor(DrivermateDevice.FACE_REPORT_MS);
        assertTrue(shown(R.id.face_realtime_position));
        assertFalse(shown(R.id.adjust_camera_tips));
    }

    @Test
    public void getPictureShowsAndSavesOnePicture() {
        connectAndInstall();
        click(R.id.get_picture_bt);
        assertEquals(1, device.picturesSent);
        Bitmap shown = ((BitmapDrawable) face().getDrawable()).getBitmap();
        // The picture is shown at its full 640 by 480 size.
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        // The picture is saved to a drivermate folder on external storage, and exactly one PNG is
        // expected there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "drivermate").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        // single mode ends with the picture: the device's next reply is read as a frame again
        assertFalse(Config.isStartGetPictureData);
        click(R.id.calibration_bt);
        idleFor(1000);
        assertEquals("finish calibration", text(R.id.calibration_bt));
    }

    @Test
    public void autoKeepsFetchingPicturesUntilStop() {
        connectAndInstall();
        click(R.id.auto_get_picture_bt);
        BitmapDrawable first = (BitmapDrawable) face().getDrawable();
        // Two intervals plus 100 ms allow two more automatic fetches after the first one, so three
        // pictures in total.
        idleFor(2 * DrivermateDevice.AUTO_PICTURE_MS + 100);
        assertEquals(3, device.picturesSent);
        // A new drawable object shows that the later pictures replaced the first one.
        assertTrue(face().getDrawable() != first);

        click(R.id.stop_auto_get_picture_bt);
        // Three more intervals pass without a new picture, so the count stays at 3.
        idleFor(3 * DrivermateDevice.AUTO_PICTURE_MS);
        assertEquals(3, device.picturesSent);
        assertFalse(device.autoPictures);
        // after stop the device's replies are read as frames again
        click(R.id.calibration_bt);
        idleFor(1000);
        assertEquals("finish calibration", text(R.id.calibration_bt));
    }

    @Test
    public void leavingThePageFinishesCalibration() {
        connectAndInstall();
        click(R.id.calibration_bt);
        assertTrue(device.calibrating);
        // Moving to another page while calibrating must end calibration on the device.
        navigate(R.id.nav_settings);
        assertFalse(device.calibrating);
    }
}
