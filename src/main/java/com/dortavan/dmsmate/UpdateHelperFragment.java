/*
 * Shows the device's firmware version on the upgrade helper page. When its view is created, it
 * takes the shared service from MainActivity, registers this fragment's handler for notifications,
 * shows the version already held in Config, and then sends a read command for the version. When a
 * command response arrives whose first two bytes are 1 and 2, the handler shows Config.FW_Version
 * again. Messages that arrive while another page is current are ignored.
 */
package com.dortavan.dmsmate;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortavan.dmsmate.ble.DrivermateService;
import com.dortavan.dmsmate.utils.ByteUtil;
import com.dortavan.dmsmate.utils.Config;

/**
 * Upgrade helper page: shows the device's firmware version, read again each time the page opens.
 */
public class UpdateHelperFragment extends Fragment {

    private TextView fw_version;
    private DrivermateService drivermateService;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A response that arrives after the user has moved to another page must not write into
            // this page's view.
            if (Config.currentFragmentID != R.id.nav_upgrade_helper) {
                return;
            }
            // 5: 命令响应, {1, 2} 固件版本
            if (msg.what == DrivermateService.MSG_RES_RETURN_DATA_UPDATE) {
                byte[] res_data = msg.getData().getByteArray(DrivermateService.MSG_RES_RETURN_DATA);
                // The bytes 1 and 2 match the first two arguments of the read sent in
                // onCreateView, so replies to other commands are ignored.
                if (res_data[0] == 1 && res_data[1] == 2) {
                    fw_version.setText(Config.FW_Version);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade_helper, container, false);
        drivermateService = MainActivity.mainActivity.getDrivermateService();
        // The handler is registered before the read is sent, so the reply has somewhere to go.
        drivermateService.setNotifyHandler(handler);
        fw_version = (TextView) view.findViewById(R.id.fw_version);
        fw_version.setText(Config.FW_Version);
        // 读取固件版本
        drivermateService.sendCommendOfDevice(ByteUtil.getReadData(1, 2, 1), null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued messages keeps a late response from reaching the view after the fragment
        // is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
