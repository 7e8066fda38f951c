/*
 * Shows the live face box and device pictures during calibration, and sends the device its
 * calibration and picture commands. When its view is created, it registers its Handler with the
 * shared DrivermateService, draws a default box and sends a calibration check command. Buttons
 * send one-byte command packets built by ByteUtil.getAPPSendWriteData. The handler ignores
 * messages unless Config.currentFragmentID is the calibration page. It then does one of three
 * things: moves the face box from position data, relabels the calibration button from command
 * replies using Config.isCalibrating, or shows and saves a received picture. onDestroy sends the
 * finish-calibration command and drops any pending handler work.
 */
package com.dortavan.dmsmate;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavan.dmsmate.ble.DrivermateService;
import com.dortavan.dmsmate.utils.ByteUtil;
import com.dortavan.dmsmate.utils.Config;

public class RealtimePositionFragment extends Fragment {
    //定义人脸位置的初始大小
    private static final int STANDARD_LEFT = 160 + 30;
    private static final int STANDARD_TOP = 72 - 12;
    private static final int STANDARD_WITH = 260;
    private static final int STANDARD_HEIGHT = 260;

    //标定命令可能返回的状态
    private static final byte START_CALIBRATION = 1;
    private static final byte FINISHED_CALIBRATION = 2;
    private static final byte CHECK_CALIBRATION = 3;
    /**
     * Command codes placed in the command field of packets built by getAPPSendWriteData.
     */
    private static final byte cmdGetPicture = 0x06;
    private static final byte cmdAutoGetPicture = 0x0a;

    private Button calibration_bt;
    private Button get_picture_bt;
    private Button auto_get_picture_bt;
    private Button stop_auto_get_picture_bt;
    private ImageView face_realtime_position;
    private TextView adjust_camera_tips;
    private View view;
    private DrivermateService drivermateService;
    private int testId = 1;

    //标定命令的ID
    private int cmdCalibration = 7;
    //没有检测到人脸的次数
    private int lostFaceCnt = 0;
    /**
     * Created with the fragment and bound to the creating thread's looper. The service delivers
     * its messages through it, and the delayed runnable below also runs on it.
     */
    private Handler handler  = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Messages that arrive while another page is current are dropped entirely.
            if(Config.currentFragmentID != R.id.nav_position)
                return;

            // A position message carries four ints, left, top, right, bottom, in box coordinates.
            if(message.what == DrivermateService.MSG_POSITION_DATA_UPDATE) {
                int[] positions = message.getData().getIntArray(DrivermateService.MSG_POSITION_DATA);
                int left = positions[0];
                int top = positions[1];
                int right = positions[2];
                int bottom = positions[3];

                // For a box of 100, 50, 300, 250, width and height are both 200, and
                // showFacePosition draws it 200*11/9 = 244 pixels wide.
                int height = bottom - top;
                int width = right - left;
                //如果无人脸则不显示人脸位置
                if(left == 0 && top == 0 && right == 0 && bottom == 0) {
                        // The first two empty messages leave the view unchanged. The third raises
                        // the count to 3, which hides the box and shows the adjust-camera tip.
                        lostFaceCnt++;
                        //连续3次未检测到人脸才提示
                        if(lostFaceCnt > 2) {
                            face_realtime_position.setVisibility(View.GONE);
                            adjust_camera_tips.setVisibility(View.VISIBLE);
                        }
                } else {
                    face_realtime_position.setVisibility(View.VISIBLE);
                    showFacePosition(width, height, left, top);
                    adjust_camera_tips.setVisibility(View.GONE);
                    lostFaceCnt = 0;
                }
            } else if (message.what == DrivermateService.MSG_RES_RETURN_DATA_UPDATE) {
                //获得开始和结束标定命令，更新UI
                byte[] receiveData = message.getData().getByteArray(DrivermateService.MSG_RES_RETURN_DATA);
                // Only replies whose first byte is 3 and whose second byte is the calibration
                // command id are handled. The label is chosen from Config.isCalibrating as it
                // stands when the runnable runs, one second later, not when the reply arrived.
                if(receiveData[0] == 3 && receiveData[1] == cmdCalibration) {
                    //延时1秒刷新UI
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(Config.isCalibrating) {
                                face_realtime_position.setImageDrawable(getResources().getDrawable(R.drawable.face));
                                calibration_bt.setText(R.string.calibration_finished);
                            } else {
                                adjust_camera_tips.setVisibility(View.GONE);
                                calibration_bt.setText(R.string.realtime_position_start);
                                face_realtime_position.setImageDrawable(getResources().getDrawable(R.drawable.face));
                            }
                        }
                    }, 1000);
                }
            } else if(message.what == DrivermateService.MSG_GET_PICTURE_SUCCESS) {
                byte[] bytes = message.getData().getByteArray(DrivermateService.MSG_RES_PICTURE_DATA);
                // The bytes are decoded once here only to drop undecodable data. They are decoded
                // again below for display.
                Bitmap bitmap = ByteUtil.Bytes2Bitmap(bytes);
                if(bitmap == null) {
                    return;
                }

                face_realtime_position.setVisibility(View.VISIBLE);
                // The picture is scaled to 640 by 480 before it is shown and saved.
                Drawable drawable = new BitmapDrawable(ByteUtil.getZoomImage(ByteUtil.Bytes2Bitmap(bytes), 640, 480));
                // Creates the folder under external storage first, then writes a PNG named from
                // the current time through ms2Date.
                String path = Environment.getExternalStorageDirectory().getPath() + Config.imagePath;
                ByteUtil.createFile(path);
                ByteUtil.saveBitmapToSDCard(((BitmapDrawable)drawable).getBitmap(), path + ByteUtil.ms2Date(System.currentTimeMillis()) + ".png");
                face_realtime_position.setImageDrawable(drawable);
                // The 640-wide image is stretched to 640*11/9 = 782 pixels and shifted 70 pixels
                // left.
                showFacePosition(640, 480, -70, 0);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_position, container, false);
        // Needs MainActivity.mainActivity to be set. The handler is registered before any command
        // is sent, so replies to the commands below can reach it.
        drivermateService = MainActivity.mainActivity.getDrivermateService();
        drivermateService.setNotifyHandler(handler);
        face_realtime_position  = (ImageView) view.findViewById(R.id.face_realtime_position);
        get_picture_bt = (Button) view.findViewById(R.id.get_picture_bt);
        auto_get_picture_bt = (Button) view.findViewById(R.id.auto_get_picture_bt);
        stop_auto_get_picture_bt = (Button) view.findViewById(R.id.stop_auto_get_picture_bt);

        adjust_camera_tips = (TextView) view.findViewById(R.id.adjust_camera_tips);
        adjust_camera_tips.setVisibility(View.GONE);

        get_picture_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPicture();
                // The image stays hidden until a picture message makes it visible again.
                face_realtime_position.setVisibility(View.GONE);
            }
        });
        auto_get_picture_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoGetPicture();
                face_realtime_position.setVisibility(View.GONE);
            }
        });
        stop_auto_get_picture_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAutoGetPicture();
            }
        });

        // Default box: 260*11/9 = 317 pixels wide, 260 tall, placed at left 160 and top 72.
        showFacePosition(STANDARD_WITH, STANDARD_HEIGHT, 160, 72);

        // Asks the device for its calibration state; the reply goes through the same one-second
        // relabel path.
        setCalibrationPositionStatus(CHECK_CALIBRATION);
        calibration_bt = (Button) view.findViewById(R.id.calibration_bt);
        calibration_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                face_realtime_position.setVisibility(View.GONE);
                // Sends start or finish depending on Config.isCalibrating. This click handler does
                // not change the flag itself.
                if (!Config.isCalibrating) {
                    setCalibrationPositionStatus(START_CALIBRATION);
                } else {
                    setCalibrationPositionStatus(FINISHED_CALIBRATION);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the finish command on teardown, so the device leaves calibration when this page
        // goes away.
        setCalibrationPositionStatus(FINISHED_CALIBRATION);
        // A null token removes every pending message and callback, including a queued one-second
        // relabel, so nothing touches the views after destroy.
        handler.removeCallbacksAndMessages(null);
    }
    private void stopAutoGetPicture() {
        byte stopAutoPicture = 0;
        // Leaves picture mode so the device's reply, and every later one, is read as a frame.
        Config.isStartGetPictureData = false;
        byte[] bytesCmd = getSendAutoGetPictureData(stopAutoPicture);
        drivermateService.sendCommendOfDevice(bytesCmd, null);
    }
    private void autoGetPicture() {
        // Payload 1 starts automatic pictures; stopAutoGetPicture sends 0 to stop them.
        byte startAutoPicture = 1;
        byte[] bytesCmd = getSendAutoGetPictureData(startAutoPicture);
        drivermateService.sendCommendOfDevice(bytesCmd, null);
    }

    private byte[] getSendAutoGetPictureData(byte value) {
        byte[] data = new byte[1];
        data[0] = value;
        return ByteUtil.getAPPSendWriteData(cmdAutoGetPicture, data.length, data);
    }
    private void getPicture() {
        byte[] bytesCmd = getSendPictureData();
        drivermateService.sendCommendOfDevice(bytesCmd, null);
    }

    private byte[] getSendPictureData() {
        // Sends cmdGetPicture with an empty payload array.
        return ByteUtil.getAPPSendWriteData(cmdGetPicture, 1, new byte[0]);
    }

    private void setCalibrationPositionStatus(byte state) {
        byte[] bytesCmd = getSendCalibrationnData(state);
        drivermateService.sendCommendOfDevice(bytesCmd, null);
    }

    private byte[] getSendCalibrationnData(byte state) {
        byte[] data = new byte[1];
        data[0] = state;
        return ByteUtil.getAPPSendWriteData(cmdCalibration, data.length, data);
    }

    //显示实时人脸位置
    private void showFacePosition(int width, int height, int left, int top) {
        //宽度按11/9比例放大
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width * 11 / 9, height);
        // Gravity 0 means no gravity, so the FrameLayout positions the box only by its left and
        // top pixel margins.
        layout.gravity = 0;
        layout.leftMargin = left;
        layout.topMargin = top;
        face_realtime_position.setLayoutParams(layout);
    }
}
