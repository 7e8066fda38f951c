/*
 * Shows the Bluetooth link to the device on one screen and lets the user connect, rename the
 * device, and pick a car type (two switches) and a device position (three switches). onCreateView
 * hands the fragment's handler to DrivermateService, which sends it connect, disconnect and reply
 * messages; the fragment itself is the ActionCallback for connection attempts. Each switch tap
 * builds a command with ByteUtil, sends it, shows an updating label and arms a 3 s failure timer,
 * which a matching device reply (handler case 3) cancels. Switches are redrawn from the shared
 * Config fields car_type and device_pos_info. Config also holds the first-connect flag, the chosen
 * install type and the new device name, some of which are saved to MainActivity.preferences.
 */
package com.dortavan.dmsmate;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.dmsmate.ble.ActionCallback;
import com.dortavan.dmsmate.ble.DrivermateService;
import com.dortavan.dmsmate.utils.ByteUtil;
import com.dortavan.dmsmate.utils.Config;

/*
 查看设备信息，设置安装类型
 */
public class DeviceHomeFragment extends Fragment implements View.OnClickListener, ActionCallback {

    private View view;

    /**
     * Car type switches: left stands for value 0 and right for 1, both in the command byte and in
     * Config.car_type. car_type_updating is the status label shown while a car type command waits
     * for the device's reply.
     */
    private Switch left_driver_rb;
    private Switch right_driver_rb;
    private TextView car_type_updating;

    /**
     * Position switches: left stands for 0x00, header for 0xff and right for 0x01, both in the
     * command byte and in Config.device_pos_info. device_position_updating plays the same status
     * role for position commands.
     */
    private Switch left_of_driver_rb;
    private Switch header_of_driver_rb;
    private Switch right_of_driver_rb;
    private TextView device_position_updating;

    /**
     * Visible only while the button is in the CONNECTED state; it is hidden for every other state
     * and on disconnect or connecting messages.
     */
    private Button driver_note;

    /**
     * Status icon and text of the connect button; updateConnectBtnStatus always sets the two
     * together.
     */
    private ImageView bluetooth_connect_iv;
    private Button bluetooth_connect_bt;

    /**
     * Null on hardware without Bluetooth, so every use checks for null before calling isEnabled().
     */
    private BluetoothAdapter mBluetoothAdapter;

    private boolean isCheck = false;

    private String TAG = "DeviceHomeFragment";

    /**
     * Visual states of the connect button; updateConnectBtnStatus maps each one to an icon, a text
     * and a text colour.
     */
    private enum ConnectBtnStatus {
        TO_CONNECT,
        CONNECTING,
        CONNECTED,
        CONNECT_FAILED,
        NO_BLUETOOTH
    }

    /**
     * Service owned by MainActivity. It is read in onCreateView before any view setup, because
     * initBluetoothView and updateViewStatus both ask it for the connection status.
     */
    private DrivermateService drivermateService;

    /**
     * Both are delays in milliseconds for handler.postDelayed. After a confirmed update the label
     * is hidden 3000 ms later; if no reply arrives within 3000 ms, the update is marked as failed.
     */
    private final long UpdateUITime = 3000; //设备更新成功， UI 显示更新状态的时间
    private final long UpdateFailTime = 3000; //安装位置，车辆类型发送失败重新显示的时间

    /**
     * True from onCreateView until onDestroy. onSuccess checks it so that a late connection
     * success does not schedule ConnectedRunnable once the fragment is gone.
     */
    private boolean isDeviceHomeFragment = false;


    public DeviceHomeFragment() {

        // The adapter is read once, here; it stays null on phones without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        isDeviceHomeFragment = true;

        // This must happen before initBluetoothView and updateViewStatus run, since both call the
        // service.
        drivermateService = MainActivity.mainActivity.getDrivermateService();

        // 设置handler， 获取通知
        drivermateService.setNotifyHandler(handler);


        view = inflater.inflate(R.layout.fragment_device_home, container, false);

        // initView must run first: initBluetoothView and updateViewStatus both call
        // updateConnectBtnStatus, which uses driver_note, and driver_note is looked up in
        // initView.
        initView(view);
        initBluetoothView(view);

        // Enables the switches only when connected; if connected, it also shows the CONNECTED
        // button and the stored selections.
        updateViewStatus();

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        isDeviceHomeFragment = false;
        // Drops pending timers and posted UI work, such as the fail and hide runnables or the
        // delayed connect after enabling Bluetooth, so none of them touches the destroyed view.
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Finds each switch and the row around it and makes this fragment the click listener for both,
     * so tapping either the switch or its row sends the same command.
     */
    private void initView(View view){

        driver_note = (Button) view.findViewById(R.id.driver_note);
        left_driver_rb = (Switch) view.findViewById(R.id.left_driver_rb);
        right_driver_rb = (Switch) view.findViewById(R.id.right_driver_rb);
        car_type_updating  =(TextView) view.findViewById(R.id.car_type_updating);

        left_driver_rb.setOnClickListener(this);
        right_driver_rb.setOnClickListener(this);

        // 点击整个widget，修改switch 状态
        LinearLayout leftDriverLayout = (LinearLayout)view.findViewById(R.id.left_driver_rb_layout);
        LinearLayout rightDriverLayout = (LinearLayout) view.findViewById(R.id.right_driver_rb_layout);
        leftDriverLayout.setOnClickListener(this);
        rightDriverLayout.setOnClickListener(this);

        left_of_driver_rb = (Switch) view.findViewById(R.id.left_of_driver_rb);
        header_of_driver_rb = (Switch) view.findViewById(R.id.header_of_driver_rb);
        right_of_driver_rb = (Switch) view.findViewById(R.id.right_of_driver_rb);
        device_position_updating  =(TextView) view.findViewById(R.id.device_position_updating);

        left_of_driver_rb.setOnClickListener(this);
        header_of_driver_rb.setOnClickListener(this);
        right_of_driver_rb.setOnClickListener(this);

        LinearLayout leftOfDriverLayout = (LinearLayout)view.findViewById(R.id.left_of_driver_rb_layout);
        LinearLayout headerOfDriverLayout = (LinearLayout)view.findViewById(R.id.header_of_driver_rb_layout);
        LinearLayout rightOfDriverLayout = (LinearLayout)view.findViewById(R.id.right_of_driver_rb_layout);
        leftOfDriverLayout.setOnClickListener(this);
        headerOfDriverLayout.setOnClickListener(this);
        rightOfDriverLayout.setOnClickListener(this);

        Button install_guideline_bt = (Button) view.findViewById(R.id.install_guideline_bt);
        install_guideline_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide button has its own listener and opens GuidelineActivity from the
                // hosting activity; it does not pass through onClick below.
                Intent data=new Intent(getActivity(),GuidelineActivity.class);
                getActivity().startActivity(data);
            }
        });

    }

    // 车辆类型、安装位置变化
    @Override
    public void onClick(View v) {
        // A switch and its row share a case, so both reach the same setter. For example, tapping
        // the header row calls setDevicePosition(false,true,false), which sends 0xff. Ids not
        // listed here are ignored.
        switch (v.getId()){
            case R.id.left_driver_rb:
            case R.id.left_driver_rb_layout:
                setCarType(true,false);
                break;
            case R.id.right_driver_rb:
            case R.id.right_driver_rb_layout:
                setCarType(false,true);
                break;
            case R.id.left_of_driver_rb:
            case R.id.left_of_driver_rb_layout:
                setDevicePosition(true,false,false);
                break;
            case R.id.header_of_driver_rb:
            case R.id.header_of_driver_rb_layout:
                setDevicePosition(false,true,false);
                break;
            case R.id.right_of_driver_rb:
            case R.id.right_of_driver_rb_layout:
                setDevicePosition(false,false,true);
                break;
        }
    }

    // 连接设备
    private void connectToDevice(){
        // Registers this fragment as the callback for the attempt, so its onSuccess and onFail
        // below report the result. CONNECTING is shown at once, before any result arrives.
        MainActivity.mainActivity.getDrivermateService().startConnectDevice(DeviceHomeFragment.this);
        updateConnectBtnStatus(ConnectBtnStatus.CONNECTING);
    }

    /**
     * Wires the connect button and sets its first state. That state is CONNECTED if the service is
     * already connected. Otherwise it is TO_CONNECT, or an automatic attempt shown as CONNECTING,
     * or NO_BLUETOOTH when the adapter is missing or off.
     */
    private void initBluetoothView(View view){
        bluetooth_connect_iv = (ImageView) view.findViewById(R.id.bluetooth_connect_iv);

        bluetooth_connect_bt = (Button) view.findViewById(R.id.bluetooth_connect_bt);

        bluetooth_connect_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while connected open the rename dialog.
                if ( !drivermateService.getConnectedStatus()){
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                        connectToDevice();
                    }else {
                        showOpenBluetoothDialog();
                    }
                } else {
                    showRenameDialog();
                }
            }
        });

        if ( drivermateService.getConnectedStatus()){
            updateConnectBtnStatus(ConnectBtnStatus.CONNECTED);
        }else {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                // On the first launch, the user must tap connect. After a connection has once
                // succeeded (MSG_DEVICE_CONNECTED), connection starts automatically whenever
                // Bluetooth is on.
                if (Config.isFirstConnect){
                    updateConnectBtnStatus(ConnectBtnStatus.TO_CONNECT);
                }else {
                    drivermateService.startConnectDevice(DeviceHomeFragment.this);
                    updateConnectBtnStatus(ConnectBtnStatus.CONNECTING);
                }
            }else {
                updateConnectBtnStatus(ConnectBtnStatus.NO_BLUETOOTH);
            }
        }
    }

    // 弹出提示打开手机蓝牙
    private void showOpenBluetoothDialog(){
        // Asks the user to turn Bluetooth on; yes enables the adapter and connects, no leaves the
        // button in NO_BLUETOOTH.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);

        TextView titleView = new TextView(getActivity());
        titleView.setText(R.string.open_bluetooth_notice);
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity( Gravity.CENTER);
        titleView.setTextColor(getResources().getColor(R.color.titleBlack));
        titleView.setTextSize(18);

        builder.setCustomTitle(titleView);
        builder.setPositiveButton(R.string.yes_notice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // enable() returns before the adapter is actually on, so the connect attempt waits
                // 2000 ms. Posting it through the handler also means it is dropped if the fragment
                // is detached by then.
                BluetoothAdapter.getDefaultAdapter().enable();

                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        connectToDevice();
                    }
                }, 2000);
            }
        });

        builder.setNegativeButton(R.string.no_notice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Declining only sets NO_BLUETOOTH, routed through the handler like the other UI
                // updates from dialog callbacks.
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        updateConnectBtnStatus(ConnectBtnStatus.NO_BLUETOOTH);
                    }
                });
            }
        });

        builder.show();
    }

    /******************************************************************************
     * 更换蓝牙名字
     ******************************************************************************/
    private void showRenameDialog(){
        // Builds the rename field: at most 11 characters (the LengthFilter below), each checked as
        // it is typed to be an ASCII digit or letter.
        final EditText editText = new EditText(getActivity());
        editText.setHint(R.string.input_name_notice);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters this change inserted, so the limit notice
                // appears when a single change adds exactly 11 characters.
                if (count == 11)
                    Toast.makeText(MainActivity.mainActivity, R.string.input_max_notice, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String editable = s.toString();
                    // Only the last character, the one just typed, is checked. When the text is
                    // empty, for example after deleting everything, substring(-1, 0) throws; the
                    // catch below swallows it and the field is left empty.
                    String str = editable.substring(editable.length()-1,editable.length());
                    char[] ch = str.toCharArray();
                    // 只允许输入数字和英文字母
                    if (! (ch[0]>='0' && ch[0]<='9' )) {
                        if (ch[0] >= 'A' && ch[0] <= 'Z') {

                        }else if ( ch[0] >= 'a' && ch[0] <= 'z'){

                        }else {
                            // Deleting edits s again, so the watcher runs once more and then
                            // checks the new last character.
                            s.delete(editable.length() - 1, editable.length());
                            Toast.makeText(MainActivity.mainActivity, R.string.input_format_notice, Toast.LENGTH_SHORT).show();
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Keeps names to 11 characters, well inside the 30-byte name field that
        // getModifyBluetoothNameData builds.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        editText.setPadding(2 * 30, 0, 2 * 30, 0);
        editText.setHeight(120);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView titleView = new TextView(getActivity());
        titleView.setText(R.string.rename_title);
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity( Gravity.CENTER);
        titleView.setTextColor(getResources().getColor(R.color.titleBlack));
        titleView.setTextSize(17);

        builder.setCustomTitle(titleView);
        builder.setMessage(R.string.device_name_tips_warning);

        builder.setView(editText);
        builder.setPositiveButton(R.string.dialog_sure,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        String input = editText.getText().toString();
                        if (input != null){
                            // Empty input sends nothing, and the dialog simply closes.
                            if (input.length()>0){

                                byte[] bluetoothNameBytes = getModifyBluetoothNameData(input);
                                Log.w(TAG, "bluetoothGatt bytes =" + ByteUtil.bytesToHexString(bluetoothNameBytes));

                                // On a successful write, the name is stored in Config and in
                                // preferences straight away. The device's own confirmation
                                // (handler case 1) saves it again.
                                drivermateService.sendCommendOfDevice(bluetoothNameBytes, new  ActionCallback(){

                                    @Override
                                    public void onSuccess(Object data) {
                                        Log.w(TAG, "send onSuccess " + data);
                                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data;
                                        Log.w(TAG, "bluetoothGatt bytes =" + ByteUtil.bytesToHexString(characteristic.getValue()));

                                        // Kept in Config so that the case 1 confirmation in the
                                        // handler can save the same name.
                                        Config.DriverNewDeviceName = input;

                                        MainActivity.preferences.putString(Config.DriverNewDeviceNameTag, Config.DriverNewDeviceName);

                                        // The write callback may arrive off the UI thread, so the
                                        // button refresh goes through the handler.
                                        handler.post( new Runnable() {
                                            @Override
                                            public void run() {
                                                updateConnectBtnStatus(ConnectBtnStatus.CONNECTED);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFail(int errorCode, String msg) {
                                        Log.w(TAG, "onFail" + msg);
                                    }
                                });
                            }
                        }
                    }
                }).setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel sends nothing and only restores the CONNECTED button through the
                        // handler.
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        updateConnectBtnStatus(ConnectBtnStatus.CONNECTED);
                                    }
                                });
                            }
                        });

                    }
                });
        builder.create();
        builder.show();
    }

    // 修改蓝牙名字
    private final int cmdModifyBluetoothName = 10;
    /**
     * Copies the name's bytes (platform default charset) to the start of a 30-byte array and
     * leaves the rest zero; "DMS01", for example, gives 5 name bytes followed by 25 zeros.
     * ByteUtil.getNormalSendWriteData then frames the array as command 10.
     */
    private byte[] getModifyBluetoothNameData(String driverNickName){

        byte[] datas = driverNickName.getBytes();
        byte[] newBluetoothNameBytes = new byte[30];
        for ( int i=0;i<datas.length ; i++){
            newBluetoothNameBytes[i] = datas[i];
        }

        return ByteUtil.getNormalSendWriteData(cmdModifyBluetoothName, 1, newBluetoothNameBytes);
    }


    /********************************************
     * 设置安装位置
     ********************************************/
    private void setDevicePosition(final boolean isLeft,final boolean isMiddle,final boolean isRight){
        // Only while connected is the label made visible and the timeout armed. The text below is
        // set either way.
        if (drivermateService.getConnectedStatus()){
            device_position_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            device_position_updating.setVisibility(View.VISIBLE);

            // Restarts the 3 s failure timeout, so repeated taps do not stack several timers, and
            // cancels the hiding of an earlier label. If the device's success notification
            // (handler case 3) does not arrive within UpdateFailTime, DevicePositionFailRunnable
            // marks the update as failed.
            handler.removeCallbacks(DriverPositionRunnable);
            handler.removeCallbacks(DevicePositionFailRunnable);
            handler.postDelayed(DevicePositionFailRunnable, UpdateFailTime);

        }
        device_position_updating.setText(getString(R.string.updating));

        // Maps the tapped switch to the command byte: right gives 0x01, header gives 0xff, and
        // anything else (left) gives 0x00. onClick sets only one flag, so at most one branch
        // applies.
        byte devicePosition = 0x00;
        if ( isRight )
            devicePosition = 0x01;
        else {
            if (isMiddle)
                devicePosition = (byte) 0xff;
        }

        byte[] data = getDevicePositionData( devicePosition );


        // Only a failed send is handled here; success is confirmed later by the device's case 3
        // reply in the handler.
        drivermateService.sendCommendOfDevice(data, new ActionCallback(){
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String msg) {
                setDevicePositionFailUpdate();
            }
        });
    }
    // 安装位置发送失败
    private void setDevicePositionFailUpdate(){
        // Shows the red failure text and redraws the switches from Config through the handler,
        // then hides the label UpdateFailTime later. It runs both after a failed send and from
        // DevicePositionFailRunnable. For example, a tap at 0 s with no reply shows the failure at
        // 3 s and hides it at 6 s.
        handler.post( new Runnable() {
            @Override
            public void run() {
                device_position_updating.setText(getString(R.string.update_fail));
                device_position_updating.setTextColor(getActivity().getResources().getColor(R.color.red));

                updateFailSwitch();
            }
        });
        handler.postDelayed(DriverPositionRunnable, UpdateFailTime);
    }

    // 发送安装位置请求
    private final byte cmdDevicePosition = 2;
    private byte[] getDevicePositionData(byte device_position){
        // Redraws the switches from Config before the command is built. A tapped switch may
        // therefore return to the stored value until a confirmed reply triggers the next redraw.
        updateSwichView();
        // Frames the single position byte as command 2.
        return ByteUtil.getAPPSendWriteData(cmdDevicePosition, 1, new byte[]{device_position});
    }

    /********************************************
     * 设置车辆类型
     ********************************************/
    private void setCarType(final boolean isLeft, final boolean isRight){
        // Same flow as setDevicePosition. Removing CarTypeRunnable stops an earlier pending hide
        // from hiding the new label, and the failure timeout restarts at 3 s on every tap.
        if (drivermateService.getConnectedStatus()){
            car_type_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            car_type_updating.setVisibility(View.VISIBLE);

            handler.removeCallbacks(CarTypeRunnable);
            handler.removeCallbacks(CarTypeFailRunnable);
            handler.postDelayed(CarTypeFailRunnable, UpdateFailTime);
        }
        car_type_updating.setText(getString(R.string.updating));

        // A right-hand tap gives 1; every other tap gives 0.
        byte carType = 0;
        if (isRight)
            carType = 1;

        byte[] carTypeData = getCarTypeData(carType);


        // A failure shows the failed state at once; success waits for the case 3 reply.
        drivermateService.sendCommendOfDevice(carTypeData, new ActionCallback(){

            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String msg) {
                setCarTypeFailUpdate();
            }
        });
    }

    // 发送车辆类型请求
    private final byte cmdCarType = 9;
    private byte[] getCarTypeData(byte carType){
        updateSwichView();
        return ByteUtil.getAPPSendWriteData(cmdCarType, 1, new byte[]{carType});
    }

    // 车辆类型发送失败
    private void setCarTypeFailUpdate(){
        // Car type counterpart of setDevicePositionFailUpdate: red failure text, switches redrawn
        // from Config, and the label hidden after UpdateFailTime.
        handler.post( new Runnable() {
            @Override
            public void run() {
                car_type_updating.setText(getString(R.string.update_fail));
                car_type_updating.setTextColor(getActivity().getResources().getColor(R.color.red));

                updateFailSwitch();
            }
        });
        handler.postDelayed(CarTypeRunnable, UpdateFailTime);

    }

    /********************************************
     * 连接状态变化C回调
     ********************************************/
    @Override
    public void onFail(int errorCode, String msg) {
        // Failure of a connection attempt that used this fragment as its callback. It is posted on
        // the button's view so the state change runs on the UI thread.
        bluetooth_connect_bt.post( new Runnable() {
            @Override
            public void run() {
                updateConnectBtnStatus(ConnectBtnStatus.CONNECT_FAILED);
            }
        });

    }

    @Override
    public void onSuccess(Object data) {

        // Waits 1500 ms before refreshing. The delayed run goes through the handler, which drops
        // it if the fragment is no longer added.
        if (isDeviceHomeFragment)
            handler.postDelayed(ConnectedRunnable, 1500);
    }

    private Runnable ConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            updateViewStatus();

            // After refreshing the views, sends a read request built by ByteUtil.getReadData, with
            // no callback attached.
            byte[] data = ByteUtil.getReadData(1, 2, 1);
            drivermateService.sendCommendOfDevice(data, null);
        }
    };

    // 刷新界面
    private boolean isSelectedDevicePosition = false;
    private boolean isSelectedCarType = false;

    /**
     * Enables all five switches only when connected. When connected it also shows the CONNECTED
     * button and redraws the switches; when not, it leaves the button as it is.
     */
    private void updateViewStatus(){
        boolean isConnected = drivermateService.getConnectedStatus();
        left_driver_rb.setEnabled(isConnected);
        right_driver_rb.setEnabled(isConnected);

        left_of_driver_rb.setEnabled(isConnected);
        header_of_driver_rb.setEnabled(isConnected);
        right_of_driver_rb.setEnabled(isConnected);

        if (isConnected){
            updateConnectBtnStatus(ConnectBtnStatus.CONNECTED);
            updateSwichView();
        }
    }

    /**
     * Checks each switch against Config: car_type 0 means left and 1 means right; device_pos_info
     * 0 means left, 0xff header and 1 right. A value matching none leaves that whole group
     * unchecked.
     */
    private void updateSwichView(){
        // 设备已连接，并且当前 显示 我的设备信息，更新UI显示，
        if (drivermateService.getConnectedStatus() && Config.isUserSelectedIntallType){

            left_driver_rb.setChecked(Config.car_type == 0);
            right_driver_rb.setChecked(Config.car_type == 1);

            left_of_driver_rb.setChecked(Config.device_pos_info == 0);
            header_of_driver_rb.setChecked(Config.device_pos_info == 0xff);
            right_of_driver_rb.setChecked(Config.device_pos_info == 1);
        }else {
            if (isSelectedCarType){
                left_driver_rb.setChecked(Config.car_type == 0);
                right_driver_rb.setChecked(Config.car_type == 1);
            }

            if ( isSelectedDevicePosition){
                left_of_driver_rb.setChecked(Config.device_pos_info == 0);
                header_of_driver_rb.setChecked(Config.device_pos_info == 0xff);
                right_of_driver_rb.setChecked(Config.device_pos_info == 1);
            }
        }
    }

    /**
     * Like updateSwichView, but while connected it redraws both groups without requiring
     * Config.isUserSelectedIntallType, so a failed update puts the switches back to the stored
     * values.
     */
    private void updateFailSwitch(){
        // 设备已连接，并且当前 显示 我的设备信息，更新UI显示，
        if ( drivermateService.getConnectedStatus()){

            left_driver_rb.setChecked(Config.car_type == 0);
            right_driver_rb.setChecked(Config.car_type == 1);

            left_of_driver_rb.setChecked(Config.device_pos_info == 0);
            header_of_driver_rb.setChecked(Config.device_pos_info == 0xff);
            right_of_driver_rb.setChecked(Config.device_pos_info == 1);
        }else {
            if (isSelectedCarType){
                left_driver_rb.setChecked(Config.car_type == 0);
                right_driver_rb.setChecked(Config.car_type == 1);
            }

            if ( isSelectedDevicePosition){
                left_of_driver_rb.setChecked(Config.device_pos_info == 0);
                header_of_driver_rb.setChecked(Config.device_pos_info == 0xff);
                right_of_driver_rb.setChecked(Config.device_pos_info == 1);
            }
        }
    }

    /**
     * driver_note shows only for CONNECTED. The icon is hidden only for TO_CONNECT, which is why
     * that case sets no drawable. The text is dark for CONNECTED and white for every other state.
     */
    private void updateConnectBtnStatus(ConnectBtnStatus status){

        if (status == ConnectBtnStatus.CONNECTED){
            driver_note.setVisibility(View.VISIBLE);
        }else {
            driver_note.setVisibility(View.GONE);
        }

        if (status == ConnectBtnStatus.TO_CONNECT){
            bluetooth_connect_iv.setVisibility(View.INVISIBLE);
        }else {
            bluetooth_connect_iv.setVisibility(View.VISIBLE);
        }

        if (status == ConnectBtnStatus.CONNECTED){
            bluetooth_connect_bt.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
        }else {
            bluetooth_connect_bt.setTextColor(getActivity().getResources().getColor(R.color.title_white));
        }

        switch (status){
            case TO_CONNECT:
                bluetooth_connect_bt.setText(getString(R.string.to_connect_device));
                break;
            case CONNECTING:
                bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wait));
                bluetooth_connect_bt.setText(getString(R.string.connect_status_connecting));
                break;
            case CONNECTED:
                bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.done));
                String bluetoothName = getString(R.string.connect_status_connected) + " DMS";
                bluetooth_connect_bt.setText(bluetoothName);
                break;
            case NO_BLUETOOTH:
                bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.yellow_warn));
                bluetooth_connect_bt.setText(getString(R.string.connect_status_disconnect));
                break;
            case CONNECT_FAILED:
                bluetooth_connect_iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.red_warn));
                bluetooth_connect_bt.setText(getString(R.string.connect_status_failed));
                break;
        }
    }

    /**
     * Created when the fragment is constructed and passed to DrivermateService, which sends it
     * connection and reply messages. It also runs this fragment's delayed runnables and posted UI
     * work.
     */
    private Handler handler = new Handler(){
        // Messages and posted work can arrive after the fragment is detached, while the service
        // still holds this handler or a send fails late. Touching views or getString then would
        // fail, so they are dropped.
        @Override
        public void dispatchMessage(Message msg) {
            if (isAdded()) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Disconnect, connecting, status and connected messages refresh the views, and replies
            // carry device data under MSG_RES_RETURN_DATA. A connect also clears the first-connect
            // flag and saves it.
            if (msg.what == DrivermateService.MSG_DEVICE_DISCONNECT) {
                // On disconnect, shows CONNECT_FAILED while Bluetooth is still on and NO_BLUETOOTH
                // otherwise, then disables the switches through updateViewStatus.
                driver_note.setVisibility(View.GONE);

                if ( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                    updateConnectBtnStatus(ConnectBtnStatus.CONNECT_FAILED);
                }else {
                    updateConnectBtnStatus(ConnectBtnStatus.NO_BLUETOOTH);
                }

                updateViewStatus();

            }else if ( msg.what == DrivermateService.MSG_RES_RETURN_DATA_UPDATE) {

                // 设备返回的数据
                byte[] notifyBytes = msg.getData().getByteArray(DrivermateService.MSG_RES_RETURN_DATA);
                // Byte 0 is the reply type and byte 1 names the command it answers. Only types 1
                // and 3 are handled; all others are ignored.
                int cmd = notifyBytes[0];

                switch (cmd) {

                    case 1:
                        // 更换蓝牙名字成功
                        if (notifyBytes[1] == cmdModifyBluetoothName) {
                            // Rename confirmed: saves the name that the send callback put in
                            // Config, then refreshes the button.
                            MainActivity.preferences.putString(Config.DriverNewDeviceNameTag, Config.DriverNewDeviceName);

                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    updateConnectBtnStatus(ConnectBtnStatus.CONNECTED);
                                }
                            });
                        }
                        break;
                    // 安装类型设置
                    case 3:
                        // The device answers both the position command (2) and the car type
                        // command (9) with the same reply type; the command in the reply decides
                        // which setting it confirms.
                        byte option = notifyBytes[1];
                        if (option == cmdDevicePosition || option == cmdCarType) {

                            // The reply counts only while the label is visible, that is, for an
                            // update started here while connected. It cancels the failure timer,
                            // shows the finished text and hides the label after UpdateUITime.
                            if (option == cmdDevicePosition && device_position_updating.getVisibility() == View.VISIBLE){
                                handler.removeCallbacks(DevicePositionFailRunnable);
                                device_position_updating.setText(getString(R.string.update_finished));
                                handler.postDelayed(DriverPositionRunnable, UpdateUITime);
                                isSelectedDevicePosition = true;

                            }
                            if (option == cmdCarType && car_type_updating.getVisibility() == View.VISIBLE){
                                handler.removeCallbacks(CarTypeFailRunnable);
                                car_type_updating.setText(getString(R.string.update_finished));
                                handler.postDelayed(CarTypeRunnable, UpdateUITime);
                                isSelectedCarType = true;
                            }

                            // 两个都更新成功了，直接更新了安装类型显示，用于，推荐安装页面设置完成时候的显示
                            if (isSelectedDevicePosition && isSelectedCarType){
                                // With both groups confirmed, the install type counts as chosen
                                // app-wide, and MainActivity redraws its menu picture.
                                Config.isUserSelectedIntallType = true;
                                MainActivity.mainActivity.setMenuPicture();
                            }

                            updateViewStatus();
                        }

                        break;
                }

            }else if ( msg.what == DrivermateService.MSG_DEVICE_CONNECTING){

                // Connecting hides driver_note and shows CONNECTING, or NO_BLUETOOTH if the
                // adapter is missing or off.
                driver_note.setVisibility(View.GONE);

                if ( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                    updateConnectBtnStatus(ConnectBtnStatus.CONNECTING);
                }else {
                    updateConnectBtnStatus(ConnectBtnStatus.NO_BLUETOOTH);
                }

            }else if ( msg.what == DrivermateService.MSG_UPDATE_UI_STATUS){

                // General status update from the service: re-enables or disables the switches and
                // redraws them.
                updateViewStatus();


            }else if ( msg.what == DrivermateService.MSG_DEVICE_CONNECTED ){

                updateViewStatus();

                // Any successful connect ends first-launch mode and saves that, so later openings
                // of this screen connect automatically (see initBluetoothView).
                Config.isFirstConnect = false;
                MainActivity.preferences.putBoolean(Config.ISFIRSTCONNECT, Config.isFirstConnect);

            }

        }
    };

    /**
     * Hides the car type label. It is posted UpdateUITime after success or UpdateFailTime after
     * failure, and removed whenever a new car type update starts.
     */
    private Runnable CarTypeRunnable = new Runnable() {
        @Override
        public void run() {
            car_type_updating.setVisibility(View.GONE);
        }
    };

    /**
     * Timeout for a car type update: runs setCarTypeFailUpdate unless a case 3 reply has removed
     * it within UpdateFailTime.
     */
    private Runnable CarTypeFailRunnable = new Runnable() {
        @Override
        public void run() {
            setCarTypeFailUpdate();
        }
    };

    /**
     * Hides the position label. It is posted after success or failure and removed whenever a new
     * position update starts.
     */
    private Runnable DriverPositionRunnable = new Runnable() {
        @Override
        public void run() {
            device_position_updating.setVisibility(View.GONE);
        }
    };

    /**
     * Timeout for a position update: runs setDevicePositionFailUpdate unless a case 3 reply has
     * removed it within UpdateFailTime.
     */
    private Runnable DevicePositionFailRunnable = new Runnable() {
        @Override
        public void run() {
            setDevicePositionFailUpdate();
        }
    };

}
