/*
 * Stand-in for the Drivermate driver-monitoring camera, a device these machines lack: a BLE
 * peripheral on Robolectric's Bluetooth shadows. It advertises while in range (DrivermateAir),
 * accepts the app's GATT connection and serves the Profile service, joins and checks the frames
 * the app writes, applies each command to its own state and replies with the same type and
 * command, the new value and reply flag 1. It reports its settings when notifications are turned
 * on, face boxes while calibrating, and streams pictures it draws itself as raw chunks.
 */
package com.dortavan.dmsmate.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.dortavan.dmsmate.ble.model.Profile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class DrivermateDevice {
    /** Time from the phone's connect call to the link being up. */
    static final long CONNECT_DELAY_MS = 200;
    /** Interval of the face-box reports while calibrating. */
    public static final long FACE_REPORT_MS = 500;
    /** Pause between two pictures in automatic mode. */
    public static final long AUTO_PICTURE_MS = 1000;

    // The device's own state, which its commands change.
    public int alert = 1;
    public int sensitivity = 1;
    public int sound = 1;
    public int pulseWidth = 500;
    public int dmsThreshold = 10;
    public int speedingThreshold = 120;
    public int carType = 1;
    public int position = 1;
    public String name = "";
    public boolean calibrating;
    public boolean autoPictures;
    public byte[] firmware = {0x04, 0x03, 0x02, 0x01};
    /** The face box the camera sees (left, top, right, bottom), or null when it sees no face. */
    public int[] face = {190, 60, 450, 320};
    /** Each speed command received: {speed x 10, counter}. */
    public final List<int[]> speeds = new CopyOnWriteArrayList<>();
    /** Every frame received, in order. */
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    public int picturesSent;
    /** False while the radio is busy: writes are lost and never confirmed. */
    public volatile boolean confirmsWrites = true;

    final BluetoothDevice bluetoothDevice;
    final int rssi;
    private final String advertisedName;
    private final Set<Integer> unanswered = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Delivers the write confirmations as a phone's Bluetooth thread does. */
    private final ExecutorService binder = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "gatt-binder");
        thread.setDaemon(true);
        return thread;
    });

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean connected;
    private boolean notifying;
    private boolean streaming;
    private byte[] received = new byte[0];

    private DrivermateDevice(String address, String advertisedName, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        this.advertisedName = advertisedName;
        this.rssi = rssi;
        bluetoothDevice = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(bluetoothDevice);
        shadowDevice.setName(advertisedName);
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    /** A device that starts advertising under this name and signal strength. */
    public static DrivermateDevice comeInRange(String address, String advertisedName, int rssi) {
        DrivermateDevice device = new DrivermateDevice(address, advertisedName, rssi);
        air().inRange.add(device);
        return device;
    }

    /** Stops advertising and drops the link or fails the pending attempt, as a device carried away. */
    public void goOutOfRange() {
        air().inRange.remove(this);
        if (connected) {
            connected = false;
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(bluetoothDevice.getAddress());
        }
    }

    /** Leaves every later command of this type and command without a reply. */
    public void leaveUnanswered(int type, int command) {
        unanswered.add(type << 8 | command);
    }

    public boolean isConnected() {
        return connected;
    }

    private static DrivermateAir air() {
        return (DrivermateAir) Shadow.extract(BluetoothAdapter.getDefaultAdapter());
    }

    byte[] advertisement() {
        byte[] nameBytes = advertisedName.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        return record;
    }

    // ---- GATT server ----

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = (ShadowBluetoothGatt) Shadow.extract(newGatt);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(Profile.UUID_SERVICE_DRIVERMATE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(Profile.UUID_DATA_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(Profile.UUID_DESCRIPTOR_UPDATE_NOTIFICATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        notifying = false;
        received = new byte[0];
        main.postDelayed(() -> {
            if (air().inRange.contains(this)) {
                connected = true;
                shadowGatt.notifyConnection(bluetoothDevice.getAddress());
            } else {
                app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED); // GATT_ERROR
            }
        }, CONNECT_DELAY_MS);
    }

    /** Sits between the phone's GATT client and the app's callback, as the radio link. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                calibrating = false;
                autoPictures = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = true;
                sendSettingsReport();
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!confirmsWrites) {
                return;
            }
            receive(characteristic.getValue().clone());
            binder.execute(() -> app.onCharacteristicWrite(g, characteristic, status));
        }
    }

    /** Sends one notification; notifications go out in order on the main thread. */
    private void notifyApp(final byte[] value) {
        // Android, given no handler, calls this back on a binder thread instead.
        main.post(() -> {
            if (connected && notifying) {
                notifyCharacteristic.setValue(value);
                app.onCharacteristicChanged(gatt, notifyCharacteristic);
            }
        });
    }

    // ---- frames ----

    /** CRC-16, reflected, polynomial 0x8401, initial value 0. */
    public static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8401 : crc >>> 1;
            }
        }
        return crc;
    }

    /** A device-to-app frame: header, header CRC, 3 2, type, command, k, reply flag, payload, CRC. */
    public static byte[] frame(int type, int command, int replyFlag, byte[] payload) {
        byte[] frame = new byte[14 + payload.length];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) frame.length;
        frame[3] = (byte) (frame.length >> 8);
        int headCrc = crc16(frame, 4);
        frame[4] = (byte) headCrc;
        frame[5] = (byte) (headCrc >> 8);
        frame[6] = 3;
        frame[7] = 2;
        frame[8] = (byte) type;
        frame[9] = (byte) command;
        frame[10] = 1;
        frame[11] = (byte) replyFlag;
        System.arraycopy(payload, 0, frame, 12, payload.length);
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** Joins the written pieces into frames and handles each whole frame whose CRCs hold. */
    private synchronized void receive(byte[] piece) {
        byte[] joined = Arrays.copyOf(received, received.length + piece.length);
        System.arraycopy(piece, 0, joined, received.length, piece.length);
        received = joined;
        while (received.length > 0) {
            if (received[0] != 0x55 || (received.length > 1 && received[1] != (byte) 0xAA)) {
                received = Arrays.copyOfRange(received, 1, received.length);
                continue;
            }
            if (received.length < 6) {
                return;
            }
            int length = (received[2] & 0xFF) | (received[3] & 0xFF) << 8;
            int headCrc = (received[4] & 0xFF) | (received[5] & 0xFF) << 8;
            if (length < 14 || headCrc != crc16(received, 4)) {
                received = Arrays.copyOfRange(received, 1, received.length);
                continue;
            }
            if (received.length < length) {
                return;
            }
            byte[] frame = Arrays.copyOf(received, length);
            received = Arrays.copyOfRange(received, length, received.length);
            int crc = (frame[length - 2] & 0xFF) | (frame[length - 1] & 0xFF) << 8;
            if (crc == crc16(frame, length - 2)) {
                frames.add(frame);
                handle(frame[8] & 0xFF, frame[9] & 0xFF, Arrays.copyOfRange(frame, 12, length - 2));
            }
        }
    }

    private void handle(int type, int command, byte[] data) {
        if (unanswered.contains(type << 8 | command)) {
            return;
        }
        byte[] reply = data;
        if (type == 3) {
            switch (command) {
                case 0x01: alert = data[0]; break;
                case 0x02: position = data[0] & 0xFF; break;
                case 0x03: sensitivity = data[0]; break;
                case 0x05: sound = data[0]; break;
                case 0x06: break;
                case 0x07:
                    if (data[0] == 1 && !calibrating) {
                        calibrating = true;
                        main.postDelayed(this::reportFace, FACE_REPORT_MS);
                    } else if (data[0] == 2) {
                        calibrating = false;
                    }
                    reply = new byte[]{(byte) (calibrating ? 1 : 2)};
                    break;
                case 0x08:
                    speeds.add(new int[]{(data[0] & 0xFF) | (data[1] & 0xFF) << 8, data[2] & 0xFF});
                    reply = Arrays.copyOf(data, 2);
                    break;
                case 0x09: carType = data[0]; break;
                case 0x0A: autoPictures = data[0] == 1; break;
                case 0x0F: dmsThreshold = (data[0] & 0xFF) | (data[1] & 0xFF) << 8; break;
                case 0x11: speedingThreshold = (data[0] & 0xFF) | (data[1] & 0xFF) << 8; break;
                default: return;
            }
        } else if (type == 1) {
            switch (command) {
                case 0x02: reply = firmware; break;
                case 0x0A: name = new String(data, StandardCharsets.US_ASCII).replace("\0", ""); break;
                case 0x0C: pulseWidth = (data[0] & 0xFF) | (data[1] & 0xFF) << 8; break;
                default: return;
            }
        } else {
            return;
        }
        notifyApp(frame(type, command, 1, reply));
        if (type == 3 && (command == 0x06 || (command == 0x0A && autoPictures))) {
            sendPicture();
        }
    }

    private void sendSettingsReport() {
        byte[] report = new byte[14];
        report[0] = (byte) alert;
        report[1] = (byte) sensitivity;
        report[4] = (byte) sound;
        report[5] = (byte) pulseWidth;
        report[6] = (byte) (pulseWidth >> 8);
        report[9] = (byte) dmsThreshold;
        report[10] = (byte) (dmsThreshold >> 8);
        report[12] = (byte) speedingThreshold;
        report[13] = (byte) (speedingThreshold >> 8);
        notifyApp(frame(4, 1, 0, report));
    }

    /** While calibrating, reports the face box (all zero without a face). */
    private void reportFace() {
        if (!calibrating || !connected) {
            return;
        }
        if (!streaming && !autoPictures) {
            byte[] report = new byte[16];
            int[] box = face;
            for (int i = 0; box != null && i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    report[i * 4 + j] = (byte) (box[i] >> (8 * j));
                }
            }
            notifyApp(frame(4, 3, 0, report));
        }
        main.postDelayed(this::reportFace, FACE_REPORT_MS);
    }

    // ---- pictures ----

    /** Streams one picture as 20-byte chunks: 0, chunk count, chunk index (high byte first), 15 bytes. */
    private void sendPicture() {
        byte[] picture = drawPicture(picturesSent++);
        int count = (picture.length + 14) / 15;
        streaming = true;
        for (int index = 0; index < count; index++) {
            int length = Math.min(15, picture.length - index * 15);
            byte[] chunk = new byte[5 + length];
            chunk[1] = (byte) (count >> 8);
            chunk[2] = (byte) count;
            chunk[3] = (byte) (index >> 8);
            chunk[4] = (byte) index;
            System.arraycopy(picture, index * 15, chunk, 5, length);
            notifyApp(chunk);
        }
        main.post(() -> {
            streaming = false;
            if (autoPictures && connected) {
                main.postDelayed(() -> {
                    if (autoPictures && connected && !streaming) {
                        sendPicture();
                    }
                }, AUTO_PICTURE_MS);
            }
        });
    }

    /** A 320x240 JPEG of a driver's face, moved a little in each picture. */
    static byte[] drawPicture(int number) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int y = 0; y < 240; y++) {
            g.setColor(new Color(40 + y / 3, 60 + y / 4, 90 + y / 3));
            g.drawLine(0, y, 319, y);
        }
        int shift = (number % 5) * 8;
        g.setColor(new Color(230, 190, 160));
        g.fillOval(110 + shift, 50, 100, 130);
        g.setColor(new Color(30, 30, 30));
        g.fillOval(135 + shift, 95, 12, 8);
        g.fillOval(173 + shift, 95, 12, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
