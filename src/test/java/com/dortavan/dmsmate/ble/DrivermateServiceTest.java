/*
 * Tests DrivermateService's frame parsing on a bare service and its link handling through
 * AppTestBase's activity and simulated device. Incoming frames are built with
 * DrivermateDevice.frame in the device-to-app format. Parsed settings are read back from the
 * static Config.sound_switch, so each assertion depends on the value that field holds before the
 * frame arrives. The later tests check command confirmation, disconnect, and the layout of the
 * speed frames the service writes.
 */
package com.dortavan.dmsmate.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.amap.api.location.AMapLocation;
import com.dortavan.dmsmate.AppTestBase;
import com.dortavan.dmsmate.R;
import com.dortavan.dmsmate.device.DrivermateDevice;
import com.dortavan.dmsmate.utils.ByteUtil;
import com.dortavan.dmsmate.utils.Config;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class DrivermateServiceTest extends AppTestBase {

    /**
     * Builds a 28-byte settings report (type 4, command 1) with the 14-byte payload layout the
     * device stub uses. Byte 4 is sound, bytes 5–6 hold pulse width low byte first (0x01F4), and
     * bytes 9 and 12 are the low bytes of thresholds 10 and 120.
     */
    private static byte[] settingsReport(int sound, int replyFlag) {
        byte[] report = new byte[14];
        report[0] = 1;
        report[1] = 1;
        report[4] = (byte) sound;
        report[5] = (byte) 0xF4; // pulse width 500
        report[6] = 1;
        report[9] = 10;
        report[12] = 120;
        return DrivermateDevice.frame(4, 1, replyFlag, report);
    }

    @Test
    public void frameSplitOverNotificationsIsJoined() {
        DrivermateService service = new DrivermateService();
        byte[] frame = settingsReport(3, 0);
        // These two bytes contain no 0x55 0xAA header, so the parser must skip past them to find
        // the frame.
        service.putAndParse(new byte[]{0x12, 0x34}); // noise before the header
        // The first piece stops inside the two-byte header CRC (bytes 4–5), so the length and
        // header check can only be done after the next piece arrives.
        service.putAndParse(Arrays.copyOfRange(frame, 0, 5));
        service.putAndParse(Arrays.copyOfRange(frame, 5, 17));
        // After 17 of the 28 bytes the frame is still incomplete, so the setting must keep its
        // earlier value until the final piece lands.
        assertEquals(1, Config.sound_switch);
        service.putAndParse(Arrays.copyOfRange(frame, 17, frame.length));
        assertEquals(3, Config.sound_switch);
    }

    @Test
    public void frameWithBadCrcIsDropped() {
        DrivermateService service = new DrivermateService();
        byte[] badBody = settingsReport(3, 0);
        // Flipping the last byte breaks the body CRC, while flipping byte 4 breaks the header CRC.
        // Neither frame may change the setting, and neither may stall the parser, because the
        // intact frame that follows must still be found.
        badBody[badBody.length - 1] ^= 0x01;
        byte[] badHead = settingsReport(2, 0);
        badHead[4] ^= 0x01;
        service.putAndParse(badBody);
        service.putAndParse(badHead);
        assertEquals(1, Config.sound_switch);
        service.putAndParse(settingsReport(2, 0));
        assertEquals(2, Config.sound_switch);
    }

    @Test
    public void acknowledgedSettingsReportRefreshesTheSettingsPage() {
        connectAndInstall();
        navigate(R.id.nav_settings);
        // The reply flag is 1 here, unlike the 0 used above; the acknowledged report must reach
        // the open settings page and check the sound_high switch.
        activity.getDrivermateService().putAndParse(settingsReport(3, 1));
        idle();
        assertTrue(((Switch) activity.findViewById(R.id.sound_high)).isChecked());
    }

    @Test
    public void longCommandIsConfirmedOnceItsLastPieceIsWritten() throws InterruptedException {
        connect();
        // The device stores its name only after joining the whole frame and checking its CRCs, and
        // it drops the zero bytes. So onSuccess seeing "A" proves that confirmation came after the
        // last piece reached the device.
        byte[] name = new byte[30];
        name[0] = 'A';
        final AtomicReference<String> nameWhenConfirmed = new AtomicReference<>();
        activity.getDrivermateService().sendCommendOfDevice(ByteUtil.getNormalSendWriteData(10, 1, name), new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
                // The confirmation may arrive on another thread, so the name is passed out through
                // an AtomicReference and the test polls for it.
                nameWhenConfirmed.set(device.name);
            }

            @Override
            public void onFail(int errorCode, String msg) {
            }
        });
        // Polls for up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && nameWhenConfirmed.get() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("A", nameWhenConfirmed.get());
    }

    @Test
    public void disconnectDropsALiveLink() {
        connect();
        activity.getDrivermateService().disConnectDevice();
        idle();
        // The device side and the service must both report the link as down.
        assertFalse(device.isConnected());
        assertFalse(activity.getDrivermateService().getConnectedStatus());
    }

    @Test
    public void speedGoesOutAsTenthsLowByteFirstWithACounter() {
        connect();
        AMapLocation location = new AMapLocation("gps");
        // 25.6 m/s must go out as 260, not 256: the expected bytes show the speed is made whole
        // before it is scaled.
        location.setSpeed(25.6f);
        // 256 updates take the counter through 1–255 and then to 256 % 256 = 0, covering its wrap
        // within one byte.
        for (int i = 1; i <= 256; i++) {
            activity.getDrivermateService().onGPSUpdate(location);
            // The newest recorded frame is the one this update wrote. Byte 9 is its command, bytes
            // 12–13 the speed, and byte 14 the counter.
            byte[] frame = device.frames.get(device.frames.size() - 1);
            assertEquals(8, frame[9]);
            assertEquals(0x04, frame[12]); // 26 m/s x 10 = 260 = 0x0104
            assertEquals(0x01, frame[13]);
            assertEquals(i % 256, frame[14] & 0xFF);
        }
    }
}
