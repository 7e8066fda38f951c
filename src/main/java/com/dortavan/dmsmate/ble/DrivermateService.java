/*
 * Finds a nearby BLE device, connects to it, decodes what it sends, and passes the results to the
 * UI. initCentral must run first. A one-second LE scan records the matching devices and keeps the
 * strongest signal; scanRunnable then connects to that device through BluetoothCentral. After
 * connecting, the notify listener sends each notification either to a picture-chunk assembler or
 * to a byte-level frame parser, depending on Config.isStartGetPictureData. onHandlePack writes
 * decoded frames into Config statics and sends Messages to the Handler set by setNotifyHandler.
 * While GPS is running, each speed update is encoded and written back to the device.
 */
package com.dortavan.dmsmate.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.dortavan.dmsmate.MainActivity;
import com.dortavan.dmsmate.R;
import com.dortavan.dmsmate.ble.listeners.NotifyListener;
import com.dortavan.dmsmate.ble.model.Profile;
import com.dortavan.dmsmate.gps.GPSCallback;
import com.dortavan.dmsmate.gps.GPSManager;
import com.dortavan.dmsmate.utils.ByteUtil;
import com.dortavan.dmsmate.utils.Config;
import com.dortavan.dmsmate.welcome.DMSystem;

import java.util.ArrayList;
import java.util.List;

public class DrivermateService implements GPSCallback {


    /** 位置数据更新消息 */
    public static final int MSG_POSITION_DATA_UPDATE = 0x01;

    /** 位置数据消息KEY */
    public static final String MSG_POSITION_DATA = "MSG_POSITION_DATA";
    /**
     * Bundle key whose value is two bytes, the command group pack[8] and the sub-command pack[9],
     * so the UI can tell which reply arrived.
     */
    public static final String MSG_RES_RETURN_DATA = "MSG_RES_RETURN_DATA";
    /**
     * Bundle key for the assembled picture buffer sent with MSG_GET_PICTURE_SUCCESS.
     */
    public static final String MSG_RES_PICTURE_DATA = "MSG_RES_PICTURE_DATA";

    /**
     * Message.what codes sent to mHandler; they sit alongside MSG_POSITION_DATA_UPDATE (1), so
     * every code is distinct.
     */
    public static final int MSG_DEVICE_DISCONNECT = 2;
    public static final int MSG_DEVICE_CONNECTING = 3;
    public static final int MSG_UPDATE_UI_STATUS = 4;
    public static final int MSG_RES_RETURN_DATA_UPDATE = 5;
    public static final int MSG_DEVICE_CONNECTED = 6;
    public static final int MSG_GET_PICTURE_SUCCESS = 7;
    private Context mContext;
    private Handler mHandler;
    private GPSManager gpsManager;
    /**
     * Picture being assembled, 15 bytes per chunk; it is replaced with a new array each time a
     * chunk with index 0 arrives.
     */
    private byte[] mPictureBuf;


    private BluetoothAdapter mBluetoothAdapter = null;
    private boolean isConnected = false;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object; it runs the
     * scan timeout and the delayed GPS start.
     */
    Handler handler = new Handler();
    /**
     * scanRunnable fires this long after the scan starts and picks the device to connect to.
     */
    private static final long SCAN_PERIOD = 1 * 1000;
    /**
     * Devices matched during the current scan, one entry per equal DMSystem; stopScan and a failed
     * connect clear it.
     */
    private List<DMSystem> dmSystems = new ArrayList<>();
    private String TAG = "DrivermateService";
    private ActionCallback mConnectActionCallback = null ;
    /**
     * Strongest-RSSI device seen in the current scan; null means nothing has matched yet, and
     * scanRunnable then reports a disconnect.
     */
    private DMSystem maxDBDMSystem = null;
    double speed = 0;



    /**
     * Must run before any other call: it creates deviceCentral, which the listeners,
     * sendCommendOfDevice and disConnectDevice use. The adapter is null on hardware without
     * Bluetooth, and startScan checks for that.
     */
    public void initCentral(Context context){
        this.mContext = context ;
        deviceCentral =  new BluetoothCentral();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Linear search using DMSystem.equals; returns -1 when the device is not yet in the list.
     */
    private int deviceListIndex(DMSystem device){
        for(int i = 0; i < dmSystems.size() ; i ++){
            if(dmSystems.get(i).equals(device)){
                return i;
            }
        }
        return -1;
    }


    private void initDeviceData(){
        Message msg = new Message();
        //通知UI更新
        msg.what = MSG_DEVICE_CONNECTED;

        //通知主线程
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }

        // Config.alert_switch is read when this task runs, 1500 ms later, so a configuration frame
        // that arrives in that window decides whether GPS starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Config.alert_switch == 0x02){
                    startGPSLocation();
                }
            }
        },1500);
    }

    /**
     * Creates the GPSManager once and reuses it on later calls. It listens through the static
     * MainActivity.mainActivity, which must already be set.
     */
    public void startGPSLocation(){
        if(gpsManager == null){
            gpsManager = new GPSManager();
        }
        gpsManager.startListening(MainActivity.mainActivity);
        gpsManager.setGPSCallback(this);
    }

    /**
     * Does nothing if GPS was never started.
     */
    public void stopGPSLocation(){
        if(gpsManager != null){
            gpsManager.stopListening();
        }
    }

    private void initNoticeListener(){
        setDataNotifyListener( new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                // Empty notifications are dropped in both modes.
                if (data.length <= 0) {
                    return;
                }


                // Frame mode: bytes go to putAndParse, which keeps its state between
                // notifications.
                if (!Config.isStartGetPictureData) {
                    putAndParse(data);
                } else{
                    // A picture chunk has a 5-byte header. Bytes 1-2 hold the chunk count and
                    // bytes 3-4 the chunk index, both big-endian; the payload follows.
                    if (data.length < 5) {
                        return;
                    }
                    // Example: data[1]=0x01 and data[2]=0x2C give size 300, so the buffer
                    // allocated below is 4500 bytes.
                    int size = ((data[1] & 0xFF) * 0x100 + (data[2] & 0xFF));
                    int num = ((data[3] & 0xFF) * 0x100 + (data[4] & 0xFF));
                    int len = data.length - 5;


                    // When the chunk count is 100 or less, the chunk is ignored.
                    if (size > 100) {

                        if (num == 0) {

                            Log.w(TAG, "currentlength == 0: ");
                            mPictureBuf = null;
                            mPictureBuf = new byte[15 * size];
                        }
                        // Chunks with an index at or past the count, or any chunk before the first
                        // index 0, are not stored. Chunk 2, for example, lands at offsets 30
                        // onward. A write past the end throws, and the catch keeps the bytes
                        // already copied.
                        if (size > num && mPictureBuf != null) {

                            try {
                                for (int i = 0; i < len; i++) {
                                    mPictureBuf[num * 15 + i] = data[5 + i];
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }

                        // Completion depends only on the chunk with index size-1 arriving; any
                        // chunk not received stays zero in the buffer.
                        if (size == num + 1) {
                            Log.w(TAG, "mPictureBuf: " + ByteUtil.bytesToHexString(mPictureBuf));
                            Log.w(TAG, "System.currentTimeMillis(): "+String.valueOf(System.currentTimeMillis()));
                            // In auto mode the listener stays in picture mode for the next
                            // picture; otherwise later notifications go back to the frame parser.
                            if (!Config.isAutoStartGetPictureData) {
                                Config.isStartGetPictureData = false;
                            }

                            Bundle bundle = new Bundle();
                            Message msg = new Message();
                            // A new array is allocated at the next index-0 chunk, so later
                            // pictures do not write into the array sent here.
                            bundle.putByteArray(MSG_RES_PICTURE_DATA, mPictureBuf);
                            //通知UI更新
                            msg.what = MSG_GET_PICTURE_SUCCESS;
                            msg.setData(bundle);
                            //通知主线程
                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                }

            }
        });
        // The disconnect listener is registered here too, so it exists only after a successful
        // connection.
        setDisconnectNotify();
    }


    /**
     * Receiver protocol data begin
     */
    private static final int PACK_HEAD_0 = 0x55;
    /**
     * Declared as byte so that it compares equal to the signed byte read from the stream; as the
     * int 0xAA it could never match.
     */
    private static final byte PACK_HEAD_1 = (byte) 0xAA;
    /** 帧头(12) + 校验(2) */
    private static final int PACK_MIN_LEN = 14;

    /**
     * Holds the frame being parsed. Its 1024-byte size is also the largest frame length accepted
     * in step 5.
     */
    private byte[] decBuf = new byte[1024];
    /**
     * Parser state lives in fields, so a frame split across several notifications is reassembled.
     */
    private int decStep = 0; // 0:待解析帧头1；1：待解析帧头2, 2:待解析长度1,3:待解析长度2
    // ,4：待解析校验1,5:待解析校验2,6:待解析正文内容.
    private int decIndex = 0;
    /**
     * Total frame length, header and final checksum included, read little-endian from frame bytes
     * 2 and 3.
     */
    private int decPackLen = 0;

    /**
     * Frame layout: 0x55 0xAA, a 2-byte length, then 2 header check bytes. ByteUtil.checkData
     * validates these 6 bytes; the remaining bytes are collected up to the declared length, then
     * the whole frame is checked again and dispatched.
     */
    void putAndParse(byte[] data) {
        int size = data.length;
        byte da;
        for (int i = 0; i < size; i++) {
            da = data[i];
            switch (decStep) {
                case 0:
                    // Bytes outside a frame are discarded one by one until a first header byte
                    // appears.
                    if (da == PACK_HEAD_0) {
                        decIndex = 0;
                        decStep = 1;
                        decBuf[decIndex++] = da;
                    } else {
                        decIndex = 0;
                        decStep = 0;
                    }
                    break;
                case 1:
                    if (da == PACK_HEAD_1) {
                        decStep = 2;
                        decBuf[decIndex++] = da;
                    } else {
                        decStep = 0;
                        decIndex = 0;
                    }
                    break;
                case 2:
                    // Example: length bytes 0x14 0x00 give decPackLen 20.
                    decPackLen = da & 0xFF;
                    decBuf[decIndex++] = da;
                    decStep = 3;
                    break;
                case 3:
                    decBuf[decIndex++] = da;
                    decPackLen += (da & 0xFF) * 256;
                    decStep = 4;
                    break;
                case 4:
                    decBuf[decIndex++] = da;
                    decStep = 5;
                    break;
                case 5:
                    decBuf[decIndex++] = da;
                    // tmp holds exactly the 6 header bytes received so far.
                    byte[] tmp = new byte[decIndex];
                    System.arraycopy(decBuf, 0, tmp, 0, decIndex);
                    if (ByteUtil.checkData(tmp)) {
                        // A length below 14 (12-byte header plus 2-byte checksum) or above
                        // decBuf's size drops the frame, which keeps step 6 inside decBuf.
                        if (decPackLen >= PACK_MIN_LEN && decPackLen <= decBuf.length) {
                            decStep = 6;
                        } else {
                            Log.w(TAG, "pack length out of range:" + decPackLen);
                            decStep = 0;
                            decIndex = 0;
                        }
                    } else {
                        Log.w(TAG, "head crc16 check failed");
                        decStep = 0;
                        decIndex = 0;
                    }
                    break;
                case 6:
                    decBuf[decIndex++] = da;
                    // With decPackLen 20, step 6 takes 14 more bytes after the 6 header bytes.
                    // Only a frame that passes the check reaches onHandlePack; either way the
                    // parser resets for the next frame.
                    if (decPackLen == decIndex) {
                        byte[] pack = new byte[decPackLen];
                        System.arraycopy(decBuf, 0, pack, 0, decPackLen);
                        if (ByteUtil.checkData(pack)) {
                            onHandlePack(pack);
                        } else {
                            Log.w(TAG, "pack crc16 check failed:"+ ByteUtil.bytesToHexString(pack));
                        }
                        decStep = 0;
                        decIndex = 0;
                    } else {
                        decStep = 6;
                    }
                    break;
                default:
                    decStep = 0;
                    break;
            }
        }
    }


    /**
     * pack[8] is the command group (0x01 device info, 0x03 configuration, 0x04 device report) and
     * pack[9] the sub-command. pack[11] asks for an extra reply message. Decoded values go into
     * Config statics, and some cases also send a Message.
     */
    void onHandlePack(byte[] pack) {
        Bundle bundle = new Bundle();
        Message msg = new Message();
        // The parser guarantees at least 14 bytes, so this payload is never negative in length,
        // but it can be empty.
        byte[] commendData = getCommendData(pack);
        switch (pack[8]) {
            case 0x01: // 设备信息
                if(pack[9] == 0x02){ // 固件版本
                    if ((commendData != null) && (commendData.length > 3)) {
                       Config.FW_Version = String.format("%02x",commendData[3]& 0xFF) + "."+
                               String.format("%02x",commendData[2]& 0xFF)+"."+
                              String.format("%02x",commendData[1]& 0xFF)+"."+
                              String.format("%02x",commendData[0]& 0xFF);
                        bundle.putByteArray(MSG_RES_RETURN_DATA, new byte[]{
                                pack[8], pack[9]
                        });
                        //通知UI更新
                        msg.what = MSG_RES_RETURN_DATA_UPDATE;
                        msg.setData(bundle);
                        //通知主线程
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }
                    }
                } else if (pack[9] == 0x0C) { // GPIO1 脉宽
                    Config.gpioPulseWidth = ByteUtil.byte2int(commendData, 2);
                }
                break;
            case 0x03: // 配置
                switch (pack[9]) {
                    case 0x01: // 报警开关
                        Config.alert_switch = commendData[0];
                        break;
                    case 0x03: // 报警灵敏度
                        Config.sentive_switch = commendData[0];
                        break;
                    case 0x02: // 设备位置
                        // Masking gives an unsigned 0..255 value.
                        Config.device_pos_info = commendData[0] & 0xFF;
                        break;
                    case 0x0F: // DMS报警阈值
                        Config.dms_alert_threshold = ByteUtil.byte2int(commendData, 2);
                        break;
                    case 0x11: // 超速报警阈值
                        Config.speeding_alert_threshold = ByteUtil.byte2int(commendData, 2);
                        break;
                    case 0x05: // 声音开关
                        Config.sound_switch = commendData[0];
                        break;
                    case 0x06: // 单次获取图片
                        // Later notifications go to the picture assembler until the last chunk
                        // arrives.
                        Config.isStartGetPictureData = true;
                        break;
                    case 0x0A: // 自动获取图片
                        // 0x00 clears only auto mode, so a picture in progress still completes
                        // before parsing resumes. Values other than 0x00 and 0x01 change nothing.
                        if(commendData[0] == 0x00){
                            Config.isAutoStartGetPictureData = false;
                        }

                        if(commendData[0] == 0x01){
                            Config.isAutoStartGetPictureData = true;
                            Config.isStartGetPictureData = true;
                        }
                        break;
                    case 0x07: // 校准
                        // Any value other than 0x01 clears the calibrating flag.
                        if (commendData[0] == 0x01) {
                            Config.isCalibrating = true;
                        } else {
                            Config.isCalibrating = false;
                        }
                        bundle.putByteArray(MSG_RES_RETURN_DATA, new byte[]{
                                pack[8], pack[9]
                        });
                        //通知UI更新
                        msg.what = MSG_RES_RETURN_DATA_UPDATE;
                        msg.setData(bundle);
                        //通知主线程
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }

                        break;
                    case 0x09: // 车型
                        Config.car_type = commendData[0];
                        break;
                    case 0x08: // 车速
                        // Little-endian: 0x2C then 0x01 gives 300.
                        int speedhb = commendData[1] & 0xff;
                        Config.speed = speedhb * 256 + (0xff & commendData[0]);
                        break;
                }
                break;
            case 0x04: // 设备上报
                // Offsets: 0 alert switch, 1 sensitivity, 4 sound, 5-6 pulse width, 9-10 DMS
                // threshold, 12-13 speeding threshold, all 16-bit values little-endian. A payload
                // too short for a field leaves its default (500, 10, 120).
                if (pack[9] == 0x01) { // 全部配置
                    int pulseWidth = 500;
                    if (commendData.length > 6) {
                        pulseWidth = (commendData[5] & 0xFF) + (commendData[6] & 0xFF) * 256;
                    }
                    int dmsThreshold = 10;
                    if (commendData.length > 10) {
                        dmsThreshold = (commendData[9] & 0xFF) + (commendData[10] & 0xFF) * 256;
                    }
                    int speedingThreshold = 120;
                    if (commendData.length > 13) {
                        speedingThreshold = (commendData[12] & 0xFF) + (commendData[13] & 0xFF) * 256;
                    }
                    // Computed before the fields are overwritten, so the UI is notified only when
                    // a value differs; that message carries an empty bundle.
                    boolean changed = !(Config.alert_switch == commendData[0]
                            && Config.sentive_switch == commendData[1]
                            && Config.sound_switch == commendData[4]
                            && Config.gpioPulseWidth == pulseWidth
                            && Config.dms_alert_threshold == dmsThreshold
                            && Config.speeding_alert_threshold == speedingThreshold);
                    Config.alert_switch = commendData[0];
                    Config.sentive_switch = commendData[1];
                    Config.sound_switch = commendData[4];
                    Config.gpioPulseWidth = pulseWidth;
                    Config.dms_alert_threshold = dmsThreshold;
                    Config.speeding_alert_threshold = speedingThreshold;
                    // 配置有变化时才通知UI刷新
                    if (changed) {
                        msg.what = MSG_UPDATE_UI_STATUS;
                        msg.setData(bundle);
                        //通知主线程
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }
                    }
                } else if (pack[9] == 0x03 && commendData.length > 15) { // 位置数据
                    int[] ins = new int[4];
                    byte[] mData = new byte[4];
                    for (int i = 0; i < ins.length; i++) {
                        for (int j = 0; j < 4 ; j++) {
                            // mData is reused for every group; each conversion finishes before the
                            // next group overwrites it.
                            mData[j] = commendData[i*4 + j];
                        }
                        ins[i] = ByteUtil.byte2int(mData,4);
                    }
                    Log.w(TAG, "Dedicate onNotify mData1 ints: " + ins[0]
                            + " " + ins[1] + " " + ins[2] + " " + ins[3]);
                    bundle.putIntArray(MSG_POSITION_DATA,ins);
                    //通知UI更新
                    msg.what = MSG_POSITION_DATA_UPDATE;
                    msg.setData(bundle);
                    //通知主线程
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                }
                break;
        }

        // When the reply flag is 0x01, a MSG_RES_RETURN_DATA_UPDATE carrying group and sub-command
        // follows any message sent above.
        if(pack[11] == 0x01){
            // The reply gets its own Message: one sent above may still wait in the queue.
            bundle = new Bundle();
            msg = new Message();
            bundle.putByteArray(MSG_RES_RETURN_DATA, new byte[]{
                    pack[8], pack[9]
            });
            //通知UI更新
            msg.what = MSG_RES_RETURN_DATA_UPDATE;
            msg.setData(bundle);
            //通知主线程
            if (mHandler != null) {
                try {
                    mHandler.sendMessage(msg);
                }catch (IllegalStateException err){
                    Log.d(TAG, "onHandlePack IllegalStateException: "+err.getMessage());
                }

            }
        }
    }


    /**
     * Copies the bytes between the 12-byte header and the 2 trailing checksum bytes; a 20-byte
     * pack yields pack[12..17].
     */
    private byte[] getCommendData(byte[] pack) {
        byte[] commendData = new byte[pack.length - PACK_MIN_LEN];
        for (int i = 0; i < commendData.length; i++) {
            commendData[i] = pack[12 + i];
        }
        return commendData;
    }


    private void setDisconnectNotify(){
        deviceCentral.setDisconnectedListener(new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                // Marks the link down first, so sendCommendOfDevice refuses writes from here on;
                // GPS is stopped and the menu refreshed only when a Handler is set.
                isConnected = false;
                Message msg = new Message();
                //通知UI更新
                msg.what = MSG_DEVICE_DISCONNECT;

                //通知主线程
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                    stopGPSLocation();
                    updateUIStatus();
                }
            }
        });
    }

    private void updateUIStatus(){
        if (mHandler != null) {
            // Runs MainActivity.mainActivity.setMenuPicture on the Handler's thread; nothing
            // happens without a Handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.mainActivity.setMenuPicture();
                }
            });
        }
    }

    public void startConnectDevice(ActionCallback mConnectActionCallback){
        // Ignored while connected. The first non-null callback stored is kept, and callbacks
        // passed on later calls are not stored.
        if(!getConnectedStatus()){
            if (this.mConnectActionCallback == null) {
                this.mConnectActionCallback = mConnectActionCallback;
            }
            scanAndConnect();
        }
    }
    /**
     * The connecting message goes out even when startScan returns early for lack of an adapter or
     * BLE support; in that case no timeout is posted.
     */
    private void scanAndConnect(){
        startScan();
        Message msg = new Message();
        //通知UI更新
        msg.what = MSG_DEVICE_CONNECTING;
        //通知主线程
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }



    /**
     * Keeps only devices whose name contains the fixed substring. A repeated sighting replaces its
     * list entry, but the target changes only for a stronger RSSI: readings of -70 then -55 make
     * the second the target.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            if (name != null && name.contains("Drivermate")) {
                DMSystem dmSystem = new DMSystem();
                dmSystem.device = device;
                dmSystem.rssi = rssi;
                int index = deviceListIndex(dmSystem);
                if(index == -1){
                    dmSystems.add(dmSystem);
                }else{
                    dmSystems.set(index,dmSystem);
                }
                if(maxDBDMSystem == null){
                    maxDBDMSystem = dmSystem;
                }else if(maxDBDMSystem.rssi < rssi){
                    maxDBDMSystem = dmSystem;
                }
                Log.w(TAG,"dmSystems bytes ="+ ByteUtil.bytesToHexString(scanRecord));
                Log.w(TAG,"dmSystems size ="+ dmSystems.size());
                Log.w(TAG, "找到附近的DMS设备: " +
                        "name:" + device.getName() +
                        ",uuid:" + device.getUuids() +
                        ",add:" + device.getAddress() +
                        ",type:" + device.getType() +
                        ",bondState:" + device.getBondState() +
                        ",rssi:" + rssi);

            }
        }
    };



    /**
     * When not connected, a Toast is shown instead, and the callback is never called.
     */
    public void sendCommendOfDevice(byte[] data, ActionCallback callback){
        if(isConnected){
            deviceCentral.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, data,callback);
        }else{
            Toast.makeText(MainActivity.mainActivity.getApplication(),R.string.please_connect_device
                            ,Toast.LENGTH_SHORT).show();
        }

    }

    public boolean getConnectedStatus(){
        return isConnected;
    }


    /**
     * Null until initCentral runs.
     */
    private BluetoothCentral deviceCentral;
    /**
     * 设置数据NOTIFY监听，资源变化后执行监听回调
     */
    private void setDataNotifyListener(NotifyListener notifyListener){
        // Routes notifications from the data-notification characteristic in Profile to the
        // listener.
        deviceCentral.setNotifyListener(Profile.UUID_DATA_NOTIFICATION, notifyListener);
    }
    /**
     * 传入Handler
     */
    public void setNotifyHandler(Handler handler){
        // Receives every MSG_* message; while null, messages are dropped and updateUIStatus does
        // nothing.
        this.mHandler = handler;
    }

    /**
     * Incremented before the check, so the sequence runs 1 to 255, then 0, and repeats.
     */
    int cnt = 0;

    /**
     * The speed is rounded, multiplied by 10 and stored little-endian, with cnt as a third byte. A
     * speed of 13.4 becomes 130, giving 0x82 0x00. The bytes are framed by
     * ByteUtil.getAPPSendWriteData with 8 and 1.
     */
    @Override
    public void onGPSUpdate(AMapLocation location) {
        speed = location.getSpeed();
        long mSpeed = Math.round(speed);
        cnt++;
        if(cnt > 255){
            cnt = 0;
        }

        byte[] data = new byte[3];
        data[0] = (byte)((mSpeed*10) % 0x100);
        data[1] = (byte)((mSpeed*10) / 0x100);
        data[2] = (byte)cnt;
        byte[] commend = ByteUtil.getAPPSendWriteData(8, 1, data);
        sendCommendOfDevice(commend,null);
    }

    /**
     * 搜索BLE终端
     */
    private void startScan() {
        // Returns without scanning when there is no adapter or the package manager reports no BLE
        // feature.
        if (mBluetoothAdapter == null || !isBluetoothLEEnable(mContext)) {
            return;
        }
        // Cancels any pending timeout and clears earlier results, so the scan starts empty.
        stopScan();
        Log.w(TAG,"startLeScan----------------------------------------------");
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // 扫描时长
        if (Build.VERSION.SDK_INT < 20) {
            handler.removeCallbacks(scanRunnable);
        }
        handler.postDelayed(scanRunnable, SCAN_PERIOD);
    }

    /**
     * Runs SCAN_PERIOD after the scan starts. With no match it stops the scan and reports a
     * disconnect; otherwise it connects to the strongest device, and scanning continues until the
     * connect call resolves.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if(maxDBDMSystem == null){
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (Build.VERSION.SDK_INT < 20) {
                    handler.removeCallbacks(scanRunnable);
                }
                isConnected = false;
                Message msg = new Message();
                //通知UI更新
                msg.what = MSG_DEVICE_DISCONNECT;

                //通知主线程
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                }
            }else{
                deviceCentral.connect(mContext,maxDBDMSystem.device, new ActionCallback() {
                    @Override
                    public void onFail(int errorCode, String msg) {
                        // Stops the scan and clears the results so the next attempt starts empty,
                        // then passes the failure to the stored callback.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        maxDBDMSystem = null;
                        dmSystems.clear();
                        Log.w(TAG,"onFail =" +msg);
                        if (mConnectActionCallback != null) {
                            mConnectActionCallback.onFail(errorCode,msg);
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // Must be read before stopScan below, which sets maxDBDMSystem to null.
                        BluetoothDevice device = maxDBDMSystem.device;
                        Log.w(TAG, "连接最近的DMS设备: " +
                                "name:" + device.getName() +
                                ",uuid:" + device.getUuids() +
                                ",add:" + device.getAddress() +
                                ",type:" + device.getType() +
                                ",bondState:" + device.getBondState() +
                                ",rssi:" + maxDBDMSystem.rssi);
                        isConnected = true;
                        Config.DriverNewDeviceName = maxDBDMSystem.device.getName();
                        stopScan();
                        try {
                            // Blocks the calling thread for 300 ms before the listeners are
                            // registered.
                            Thread.sleep(300);
                        }catch (Exception e){

                        }
                        // Listeners are registered before the caller's callback runs and before
                        // the connected message goes out.
                        initNoticeListener();
                        if (mConnectActionCallback != null) {
                            mConnectActionCallback.onSuccess(data);
                        }
                        initDeviceData();
                        updateUIStatus();

                    }
                });
            }
        }
    };

    public void stopScan() {
        // Dereferences mBluetoothAdapter directly, so initCentral must have found an adapter.
        handler.removeCallbacks(scanRunnable);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        maxDBDMSystem = null;
        dmSystems.clear();
    }

    /**
     * 设备是否支持BLE
     */
    public static boolean isBluetoothLEEnable(Context context) {
        // Returns true only when a default adapter exists and the package manager reports
        // FEATURE_BLUETOOTH_LE.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false;
        }
        adapter.isEnabled();
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void disConnectDevice(){
        // Does not clear isConnected itself; the disconnect listener does that when the link
        // drops.
        if(isConnected){
            deviceCentral.disconnect();
            Log.w(TAG,"deviceCentral.disconnect");
        }
    }


    public void setBluetoothConnectstatus(boolean success){

            // Whatever value is passed, this marks the link down and notifies the UI. Unlike the
            // disconnect listener, it does not stop GPS.
            isConnected = false;
            Message msg = new Message();
            //通知UI更新
            msg.what = MSG_DEVICE_DISCONNECT;

            //通知主线程
            if (mHandler != null) {
                mHandler.sendMessage(msg);
                updateUIStatus();
            }

    }




}
