/*
 * Drives a settings page where the user picks alert mode, sound level and sensitivity from
 * three-way switch groups, and sends a pulse width and two thresholds typed into number fields,
 * all as commands written through DrivermateService. Each send shows an updating state and, when
 * connected, arms a 3000 ms fail runnable. The service reports back through the handler registered
 * in onCreateView: a matching response cancels that runnable and shows a finished state, while a
 * send error or the timer firing shows a fail state. After either outcome a delayed runnable
 * restores the normal look. Switch checks are redrawn from the values in Config by
 * updateViewStatus rather than kept from the tap.
 */
package com.dortavan.dmsmate;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.dmsmate.ble.ActionCallback;
import com.dortavan.dmsmate.ble.DrivermateService;
import com.dortavan.dmsmate.utils.ByteUtil;
import com.dortavan.dmsmate.utils.Config;

/**
 * Serves as the click listener for every switch, for the row layout around each switch, and for
 * the three send buttons, so a tap on a row gives the same result as a tap on its switch.
 */
public class NewSettingsFragment extends Fragment implements View.OnClickListener {

    private View view;
    private boolean isOpen = false;
    /**
     * Each switch group holds three options, and updateViewStatus checks at most one of them; the
     * matching *_updating label shows the progress of the last send for that group.
     */
    private Switch alert_off;
    private Switch alert_open;
    private Switch alert_open_relate_speed;
    private TextView alert_updating;

    private Switch sound_off;
    private Switch sound_low;
    private Switch sound_high;
    private TextView sound_updating;

    private Switch sensitivity_low;
    private Switch sensitivity_medium;
    private Switch sensitivity_high;
    private TextView sensitivity_updating;

    /**
     * Number field, send button and range notice for the pulse width; the two threshold pairs
     * below work the same way but show their progress on the button text.
     */
    private EditText gpio_input;
    private Button gpio_send_bt;
    private TextView gpio_notice;

    private EditText dms_alert_threshold_input;
    private Button dms_alert_threshold_send;
    private EditText speeding_alert_threshold_input;
    private Button speeding_alert_threshold_send;


    private DrivermateService drivermateService;


    /**
     * Delay in ms used both for the fail timeout after a connected send and for restoring the
     * normal look after a finished update.
     */
    private final long UpdateUITime = 3000;
    /**
     * Command ids passed as the first argument to the ByteUtil builders and compared with byte 1
     * of response data to tell which send was answered.
     */
    private int cmdSpeedAndWarming = 1;
    private int cmdSensitivity = 3;
    private int cmdSound = 5;
    private int cmdGPIOPulseWidth = 12;

    private int cmdDMSAlert = 0x0f;
    private int cmdSpeedingAlert = 0x11;

    /**
     * Receives the service notifications and every delayed runnable of this page; the no-argument
     * constructor binds it to the looper of the thread that builds the fragment.
     */
    private Handler handler = new Handler() {
        // A send can fail after the page is gone and post here; nothing runs then.
        @Override
        public void dispatchMessage(Message msg) {
            if (isAdded()) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped unless Config.currentFragmentID says the settings page is
            // current.
            if (Config.currentFragmentID != R.id.nav_settings) {
                return;
            }
            // 4: 设备推送状态变化, 5: 命令响应
            if (msg.what == DrivermateService.MSG_UPDATE_UI_STATUS) {
                // Queued again through post instead of called directly, so the redraw runs after
                // messages already waiting in the queue.
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateViewStatus();
                    }
                });
            } else if (msg.what == DrivermateService.MSG_RES_RETURN_DATA_UPDATE) {
                Bundle data = msg.getData();
                byte[] res_data = data.getByteArray(DrivermateService.MSG_RES_RETURN_DATA);
                // Response data is read as byte 0 for the kind and byte 1 for the command id. Kind
                // 1 is handled only for the pulse-width command; any other id returns early,
                // skipping the redraw at the end.
                if (res_data[0] == 1) {
                    if (res_data[1] == cmdGPIOPulseWidth) {
                        // Cancels the fail timer so a success is not overwritten by the fail state
                        // when the 3000 ms run out.
                        handler.removeCallbacks(PulseWidthFailRunnable);
                        gpio_send_bt.setText(getString(R.string.update_success));
                        // The field is refilled from Config.gpioPulseWidth, and the button text
                        // returns to send 3000 ms later.
                        gpio_input.setText(String.valueOf(Config.gpioPulseWidth));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gpio_send_bt.setText(R.string.send);
                            }
                        }, UpdateUITime);
                    } else {
                        return;
                    }
                } else if (res_data[0] == 3) {
                    // Kind 3 answers one of the five write commands; each branch cancels that
                    // command's fail timer and shows the finished state.
                    if (res_data[1] == cmdSpeedAndWarming) {
                        //# 获取报警状态是否成功
                        handler.removeCallbacks(AlertSwitchFailRunnable);
                        // The label keeps black text, and AlertSwitchNomralUIRunnable hides it
                        // 3000 ms later.
                        alert_updating.setText(getString(R.string.update_finished));
                        alert_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(AlertSwitchNomralUIRunnable, UpdateUITime);

                    } else if (res_data[1] == cmdSensitivity) {
                        //# 获取灵敏度状态是否成功
                        handler.removeCallbacks(SensitivityFailRunnable);
                        // Same pattern as the alert group; SensitityNormalUIRunnable also
                        // refreshes the pulse-width notice when it hides the label.
                        sensitivity_updating.setText(getString(R.string.update_finished));
                        sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(SensitityNormalUIRunnable, UpdateUITime);

                    } else if (res_data[1] == cmdSound) {
                        //# 获取声音状态是否成功
                        handler.removeCallbacks(SoundFailRunnable);
                        sound_updating.setText(getString(R.string.update_finished));
                        sound_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(SoundNormalUIRunnable, UpdateUITime);
                    } else if (res_data[1] == cmdDMSAlert) {
                        //# 获取dms alert threshold是否成功
                        handler.removeCallbacks(DMSAlertThresholdFailRunnable);
                        // Threshold results appear on the button itself; the normal-UI runnable
                        // later refills the input from Config and restores the send text.
                        dms_alert_threshold_send.setText(getString(R.string.update_finished));
                        handler.postDelayed(DMSAlertThresholdNormalUIRunnable, UpdateUITime);

                    } else if (res_data[1] == cmdSpeedingAlert) {
                        //# 获取speeding alert threshold是否成功
                        handler.removeCallbacks(SpeedingAlertThresholdFailRunnable);
                        speeding_alert_threshold_send.setText(getString(R.string.update_finished));
                        handler.postDelayed(SpeedingAlertThresholdNormalUIRunnable, UpdateUITime);

                    }
                    // Runs for every kind 3 response, including command ids that none of the
                    // branches match.
                    updateViewStatus();
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Reads the service from the activity's static field, so the activity must already hold it
        // when this page is built.
        drivermateService = MainActivity.mainActivity.getDrivermateService();
        // Routes service notifications to this page's handler; without this, no response would
        // cancel a pending fail timer.
        drivermateService.setNotifyHandler(this.handler);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable and message, so no delayed fail or restore
        // step runs after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    private void initView(View view) {
        //首页车辆报警Off
        //首页车辆报警On
        //首页车辆报警On相对速度
        alert_off = (Switch) view.findViewById(R.id.alert_off);
        alert_open = (Switch) view.findViewById(R.id.alert_open);
        alert_open_relate_speed = (Switch) view.findViewById(R.id.alert_open_relate_speed);
        alert_updating = (TextView) view.findViewById(R.id.alert_updating);

        // The row layouts share the click listener, so tapping anywhere on a row selects its
        // option.
        LinearLayout alert_off_layout = (LinearLayout) view.findViewById(R.id.alert_off_layout);
        LinearLayout alert_open_layout = (LinearLayout) view.findViewById(R.id.alert_open_layout);
        LinearLayout alert_open_relate_speed_layout = (LinearLayout) view.findViewById(R.id.alert_open_relate_speed_layout);

        alert_off.setOnClickListener(this);
        alert_open.setOnClickListener(this);
        alert_open_relate_speed.setOnClickListener(this);
        alert_off_layout.setOnClickListener(this);
        alert_open_layout.setOnClickListener(this);
        alert_open_relate_speed_layout.setOnClickListener(this);

        sound_off = (Switch) view.findViewById(R.id.sound_off);
        sound_low = (Switch) view.findViewById(R.id.sound_low);
        sound_high = (Switch) view.findViewById(R.id.sound_high);
        sound_updating = (TextView) view.findViewById(R.id.sound_updating);


        LinearLayout sound_off_layout = (LinearLayout) view.findViewById(R.id.sound_off_layout);
        LinearLayout sound_low_layout = (LinearLayout) view.findViewById(R.id.sound_low_layout);
        LinearLayout sound_high_layout = (LinearLayout) view.findViewById(R.id.sound_high_layout);

        sound_off.setOnClickListener(this);
        sound_low.setOnClickListener(this);
        sound_high.setOnClickListener(this);
        sound_off_layout.setOnClickListener(this);
        sound_low_layout.setOnClickListener(this);
        sound_high_layout.setOnClickListener(this);

        sensitivity_low = (Switch) view.findViewById(R.id.sensitivity_low);
        sensitivity_medium = (Switch) view.findViewById(R.id.sensitivity_medium);
        sensitivity_high = (Switch) view.findViewById(R.id.sensitivity_high);
        sensitivity_updating = (TextView) view.findViewById(R.id.sensitivity_updating);


        LinearLayout sensitivity_low_layout = (LinearLayout) view.findViewById(R.id.sensitivity_low_layout);
        LinearLayout sensitivity_medium_layout = (LinearLayout) view.findViewById(R.id.sensitivity_medium_layout);
        LinearLayout sensitivity_high_layout = (LinearLayout) view.findViewById(R.id.sensitivity_high_layout);

        sensitivity_low.setOnClickListener(this);
        sensitivity_medium.setOnClickListener(this);
        sensitivity_high.setOnClickListener(this);
        sensitivity_low_layout.setOnClickListener(this);
        sensitivity_medium_layout.setOnClickListener(this);
        sensitivity_high_layout.setOnClickListener(this);

        gpio_input = (EditText) view.findViewById(R.id.gpio_input);
        // A numeric input type limits typing to digits, so the parseInt calls in onClick get
        // digit-only text.
        gpio_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        gpio_input.setText(String.valueOf(Config.gpioPulseWidth));
        gpio_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters a single change inserts; the toast shows only
                // when one change inserts exactly four, for example a four-digit paste.
                if (count == 4) {
                    Toast.makeText(MainActivity.mainActivity, R.string.is_input_max, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String str = s.toString();
                    // Above 900 the last character is deleted: typing 9, 0, 1 gives 901, which is
                    // cut back to 90. The delete fires this watcher again with the shorter text.
                    // An empty field makes parseInt throw NumberFormatException, which the catch
                    // absorbs, so clearing the field is allowed.
                    if (Integer.parseInt(str) > 900) {
                        s.delete(str.length() - 1, str.length());
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.gpio_notice) + " 1~900" + getString(R.string.gpio_notice2), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gpio_send_bt = (Button) view.findViewById(R.id.gpio_send_bt);
        gpio_notice = (TextView) view.findViewById(R.id.gpio_notice);
        gpio_send_bt.setOnClickListener(this);

        dms_alert_threshold_input = (EditText) view.findViewById(R.id.dms_alert_threshold_input);
        dms_alert_threshold_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        dms_alert_threshold_input.setText(String.valueOf(Config.dms_alert_threshold));
        dms_alert_threshold_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String str = s.toString();
                    // Same cut-back with a 600 cap: typing 6, 0, 1 leaves 60. An empty field is
                    // absorbed by the catch.
                    if (Integer.parseInt(str) > 600) {
                        s.delete(str.length() - 1, str.length());
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.gpio_notice) + " 1~600", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dms_alert_threshold_send = (Button) view.findViewById(R.id.dms_alert_threshold_send);
        dms_alert_threshold_send.setOnClickListener(this);

        speeding_alert_threshold_input = (EditText) view.findViewById(R.id.speeding_alert_threshold_input);
        speeding_alert_threshold_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        speeding_alert_threshold_input.setText(String.valueOf(Config.speeding_alert_threshold));
        speeding_alert_threshold_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String str = s.toString();
                    // Same 600 rule as the DMS alert threshold field.
                    if (Integer.parseInt(str) > 600) {
                        s.delete(str.length() - 1, str.length());
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.gpio_notice) + " 1~600", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        speeding_alert_threshold_send = (Button) view.findViewById(R.id.speeding_alert_threshold_send);
        speeding_alert_threshold_send.setOnClickListener(this);

        // First draw of the switches and notice from Config before any response arrives.
        updateViewStatus();

    }

    @Override
    public void onClick(View v) {
        // Each option maps to a triple of booleans with exactly one true, and the matching set
        // method turns that triple into the byte value it sends.
        switch (v.getId()) {
            case R.id.alert_off:
            case R.id.alert_off_layout:
                setAlertSwitch(true, false, false);
                break;
            case R.id.alert_open:
            case R.id.alert_open_layout:
                setAlertSwitch(false, true, false);
                break;
            case R.id.alert_open_relate_speed:
            case R.id.alert_open_relate_speed_layout:
                setAlertSwitch(false, false, true);
                break;
            case R.id.sound_off:
            case R.id.sound_off_layout:
                setSound(true, false, false);
                break;
            case R.id.sound_low:
            case R.id.sound_low_layout:
                setSound(false, true, false);
                break;
            case R.id.sound_high:
            case R.id.sound_high_layout:
                setSound(false, false, true);
                break;
            case R.id.sensitivity_low:
            case R.id.sensitivity_low_layout:
                setSensitivity(true, false, false);
                break;
            case R.id.sensitivity_medium:
            case R.id.sensitivity_medium_layout:
                setSensitivity(false, true, false);
                break;
            case R.id.sensitivity_high:
            case R.id.sensitivity_high_layout:
                setSensitivity(false, false, true);
                break;
            case R.id.gpio_send_bt:
                // Empty text only shows a toast. Otherwise the field is parsed, and its watcher
                // has already capped the value at 900.
                String str = gpio_input.getText().toString();
                if (str != null && str.length() > 0) {
                    setGPIOPulseWidth(Integer.parseInt(str));
                } else {
                    Toast.makeText(getActivity(), R.string.gpio_input_notice, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.dms_alert_threshold_send:
                // Same empty check for the two thresholds, which are capped at 600 by their
                // watchers.
                String dms_threshold_text = dms_alert_threshold_input.getText().toString();
                if (dms_threshold_text != null && dms_threshold_text.length() > 0) {
                    setDMSAlertThreshold(Integer.parseInt(dms_threshold_text));
                } else {
                    Toast.makeText(getActivity(), R.string.alert_speed_input_notice, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.speeding_alert_threshold_send:
                String speeding_threshold_text = speeding_alert_threshold_input.getText().toString();
                if (speeding_threshold_text != null && speeding_threshold_text.length() > 0) {
                    setSpeedingAlertThreshold(Integer.parseInt(speeding_threshold_text));
                } else {
                    Toast.makeText(getActivity(), R.string.alert_speed_input_notice, Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Sets every switch from Config. A group shows a checked option only when its Config value is
     * in range (alert_switch 0 to 2, sound_switch and sentive_switch 1 to 3); any other value
     * leaves the whole group unchecked.
     */
    private void updateViewStatus() {
        alert_off.setChecked(Config.alert_switch == 0);
        alert_open.setChecked(Config.alert_switch == 1);
        alert_open_relate_speed.setChecked(Config.alert_switch == 2);
        sound_off.setChecked(Config.sound_switch == 1);
        sound_low.setChecked(Config.sound_switch == 2);
        sound_high.setChecked(Config.sound_switch == 3);
        sensitivity_low.setChecked(Config.sentive_switch == 1);
        sensitivity_medium.setChecked(Config.sentive_switch == 2);
        sensitivity_high.setChecked(Config.sentive_switch == 3);

        // The pulse-width field is refilled only while connected, so text typed while disconnected
        // stays.
        if (drivermateService.getConnectedStatus()) {
            gpio_input.setText(String.valueOf(Config.gpioPulseWidth));
        }

        // The range text is added only when sensitivity is 1, 2 or 3; for example, sentive_switch
        // 0 leaves only the two notice strings.
        String note_str = (Config.sentive_switch == 1 || Config.sentive_switch == 2 || Config.sentive_switch == 3) ? " 1~900 " : "";
        // getString needs the fragment attached, so the notice is skipped when it is not.
        if (isAdded())
            gpio_notice.setText(getString(R.string.gpio_notice) + note_str + getString(R.string.gpio_notice2));
    }

    /**
     * 车辆报警开关 alert_switch 0:关闭 1:常开 2:与相对速度相关
     */
    private void setAlertSwitch(boolean alert_off, boolean alert_open, boolean alert_open_relate_speed) {
        // param is worked out in two steps: open gives 1 and anything else 0, then relate-speed
        // overrides it with 2. For example, (false, false, true) ends as 2 and (true, false,
        // false) as 0.
        int param = alert_open ? 1 : 0;
        // Resets the switches from Config, so the toggle the tap itself made is replaced by the
        // stored value.
        updateViewStatus();
        // The label is made visible and the 3000 ms fail timer armed only when connected. While
        // disconnected, the updating text is still set, but only onFail can end it.
        if (drivermateService.getConnectedStatus()) {
            alert_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            alert_updating.setVisibility(View.VISIBLE);
            handler.postDelayed(AlertSwitchFailRunnable, UpdateUITime);

        }
        alert_updating.setText(getString(R.string.updating));
        param = alert_open_relate_speed ? 2 : param;
        // GPS location runs only in the relate-speed mode and is stopped when either of the other
        // two modes is chosen.
        if (alert_open_relate_speed) {
            drivermateService.startGPSLocation();
        } else {
            drivermateService.stopGPSLocation();
        }
        byte[] cmd = getAlertSwitchData((byte) param);
        // onSuccess does nothing; success is shown only when the matching response reaches the
        // handler.
        drivermateService.sendCommendOfDevice(cmd, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                setAlertSwitchFailUpdate();
            }
        });
    }

    /**
     * Shared by the send's onFail and by the fail timer. It cancels the timer, posts the red fail
     * text through handler so the views change on its looper thread, then hides the label 3000 ms
     * later.
     */
    private void setAlertSwitchFailUpdate() {
        handler.removeCallbacks(AlertSwitchFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                alert_updating.setText(getString(R.string.update_fail));
                alert_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(AlertSwitchNomralUIRunnable, UpdateUITime);
    }

    /**
     * Wraps the single value byte with the alert command id, passing 1 as the second argument.
     */
    private byte[] getAlertSwitchData(byte value) {
        return ByteUtil.getAPPSendWriteData(cmdSpeedAndWarming, 1, new byte[]{value});
    }


    /**
     * 设置声音状态 sound_switch 1: Off" 2: "Low" 3: "High"
     */
    private void setSound(boolean sound_off, boolean sound_low, boolean sound_high) {
        // sound_off gives 1, then low overrides with 2 and high with 3; a triple of all false
        // would send 0.
        int param = sound_off ? 1 : 0;
        updateViewStatus();
       if (drivermateService.getConnectedStatus()) {
            sound_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            sound_updating.setVisibility(View.VISIBLE);
            // Removing before posting keeps one pending timer when taps repeat within 3000 ms.
            handler.removeCallbacks(SoundFailRunnable);

            handler.postDelayed(SoundFailRunnable, UpdateUITime);
        }
        sound_updating.setText(getString(R.string.updating));
        param = sound_low ? 2 : param;
        param = sound_high ? 3 : param;
        byte[] cmd = getSoundData((byte) param);
        drivermateService.sendCommendOfDevice(cmd, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                setSoundFailUpdate();
            }
        });

    }

    /**
     * Same fail sequence as the alert group: remove the timer, post the red fail text, then hide
     * the label after 3000 ms.
     */
    private void setSoundFailUpdate() {
        handler.removeCallbacks(SoundFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sound_updating.setText(getString(R.string.update_fail));
                sound_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(SoundNormalUIRunnable, UpdateUITime);
    }

    private byte[] getSoundData(byte value) {
        return ByteUtil.getAPPSendWriteData(cmdSound, 1, new byte[]{value});
    }

    /**
     * 设置灵敏度 sentive_switch
     * 1: "Low"
     * 2: "Medium"
     * 3: "High"
     */
    private void setSensitivity(boolean sensitivity_low, boolean sensitivity_medium, boolean sensitivity_high) {
        // Low gives 1, medium overrides with 2 and high with 3, the same encoding that
        // updateViewStatus reads from sentive_switch.
        int param = sensitivity_low ? 1 : 0;
        updateViewStatus();
        if (drivermateService.getConnectedStatus()) {
            sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            sensitivity_updating.setVisibility(View.VISIBLE);
            handler.removeCallbacks(SensitivityFailRunnable);
            handler.postDelayed(SensitivityFailRunnable, UpdateUITime);
        }
        sensitivity_updating.setText(getString(R.string.updating));
        param = sensitivity_medium ? 2 : param;
        param = sensitivity_high ? 3 : param;
        byte[] cmd = getSensitivityData((byte) param);
        drivermateService.sendCommendOfDevice(cmd, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                setSensitivityFailUpdate();
            }
        });

    }

    /**
     * Same fail sequence as the alert group; the delayed restore also rewrites the pulse-width
     * notice.
     */
    private void setSensitivityFailUpdate() {
        handler.removeCallbacks(SensitivityFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sensitivity_updating.setText(getString(R.string.update_fail));
                sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(SensitityNormalUIRunnable, UpdateUITime);
    }

    private byte[] getSensitivityData(byte value) {
        return ByteUtil.getAPPSendWriteData(cmdSensitivity, 1, new byte[]{value});
    }

    /**
     * Public, unlike the other senders; it works the same way, with the button text showing the
     * updating and fail states.
     */
    public void setGPIOPulseWidth(int pulseWidth) {
        if (drivermateService.getConnectedStatus()) {
            gpio_send_bt.setTextColor(getActivity().getResources().getColor(R.color.title_white));
            gpio_send_bt.setText(getString(R.string.updating));
            handler.removeCallbacks(PulseWidthFailRunnable);
            handler.postDelayed(PulseWidthFailRunnable, UpdateUITime);
        }
        byte[] gpioData = new byte[2];
        // Split low byte first: 900 gives 900 % 256 = 132 in byte 0 and 900 / 256 = 3 in byte 1;
        // any value up to 65535 fits in the two bytes.
        gpioData[0] = (byte) (pulseWidth % 256);
        gpioData[1] = (byte) (pulseWidth / 256);
        // The only send built with getNormalSendWriteData; the other commands use
        // getAPPSendWriteData.
        byte[] cmd = ByteUtil.getNormalSendWriteData(cmdGPIOPulseWidth, 1, gpioData);
        drivermateService.sendCommendOfDevice(cmd, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                handler.removeCallbacks(PulseWidthFailRunnable);
                setGPIOPulseWidthFail();
            }
        });
    }

    /**
     * Shows send_fail in red on the button, then PulseWidthNormalUIRunnable restores it after 1000
     * ms rather than 3000.
     */
    private void setGPIOPulseWidthFail() {
        handler.removeCallbacks(PulseWidthFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                gpio_send_bt.setText(getString(R.string.send_fail));
                gpio_send_bt.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(PulseWidthNormalUIRunnable, 1000);
    }

    /**
     * Same two-byte split as the pulse width, for example 600 gives 88 and 2, but sent with the
     * DMS alert command id.
     */
    private void setDMSAlertThreshold(int val) {
        if (drivermateService.getConnectedStatus()) {
            dms_alert_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
            dms_alert_threshold_send.setText(getString(R.string.updating));
            handler.removeCallbacks(DMSAlertThresholdFailRunnable);
            handler.postDelayed(DMSAlertThresholdFailRunnable, UpdateUITime);
        }
        byte[] data = new byte[2];
        data[0] = (byte) (val % 256);
        data[1] = (byte) (val / 256);
        byte[] cmd = ByteUtil.getAPPSendWriteData(cmdDMSAlert, 1, data);
        drivermateService.sendCommendOfDevice(cmd, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                handler.removeCallbacks(DMSAlertThresholdFailRunnable);
                setDMSAlertThresholdFail();
            }
        });
    }

    /**
     * Fail state on the DMS button, restored after 1000 ms by DMSAlertThresholdNormalUIRunnable.
     */
    private void setDMSAlertThresholdFail() {
        handler.removeCallbacks(DMSAlertThresholdFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                dms_alert_threshold_send.setText(getString(R.string.send_fail));
                dms_alert_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(DMSAlertThresholdNormalUIRunnable, 1000);
    }


    /**
     * Same two-byte split, for example 300 gives 44 and 1, sent with the speeding alert command
     * id.
     */
    private void setSpeedingAlertThreshold(int val) {
        if (drivermateService.getConnectedStatus()) {
            speeding_alert_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
            speeding_alert_threshold_send.setText(getString(R.string.updating));
            handler.removeCallbacks(SpeedingAlertThresholdFailRunnable);
            handler.postDelayed(SpeedingAlertThresholdFailRunnable, UpdateUITime);
        }
        byte[] data = new byte[2];
        data[0] = (byte) (val % 256);
        data[1] = (byte) (val / 256);
        byte[] cmd = ByteUtil.getAPPSendWriteData(cmdSpeedingAlert, 1, data);
        drivermateService.sendCommendOfDevice(cmd, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                handler.removeCallbacks(SpeedingAlertThresholdFailRunnable);
                setSpeedingAlertThresholdFail();
            }
        });
    }

    /**
     * Fail state on the speeding button, restored after 1000 ms by
     * SpeedingAlertThresholdNormalUIRunnable.
     */
    private void setSpeedingAlertThresholdFail() {
        handler.removeCallbacks(SpeedingAlertThresholdFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                speeding_alert_threshold_send.setText(getString(R.string.send_fail));
                speeding_alert_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(SpeedingAlertThresholdNormalUIRunnable, 1000);
    }

    private final long UpdateFailTime = 3000;
    /**
     * Each fail runnable is posted 3000 ms after a connected send and removed by a matching
     * response. If it runs, it shows the same fail state as a send error. Like every runnable
     * posted to handler, it passes through dispatchMessage and is skipped when the fragment is not
     * added.
     */
    private Runnable AlertSwitchFailRunnable = new Runnable() {
        @Override
        public void run() {
            setAlertSwitchFailUpdate();
        }
    };
    /**
     * Hides the alert progress label; it is posted after both the finished and the fail outcomes.
     */
    private Runnable AlertSwitchNomralUIRunnable = new Runnable() {
        @Override
        public void run() {
            alert_updating.setVisibility(View.GONE);
        }
    };
    private Runnable SensitivityFailRunnable = new Runnable() {
        @Override
        public void run() {
            setSensitivityFailUpdate();
        }
    };
    private Runnable SensitityNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            sensitivity_updating.setVisibility(View.GONE);
            // The notice depends on sentive_switch, so it is rebuilt here with the same rule as
            // updateViewStatus.
            String note_str = (Config.sentive_switch == 1 || Config.sentive_switch == 2 || Config.sentive_switch == 3) ? " 1~900 " : "";
            gpio_notice.setText(getString(R.string.gpio_notice) + note_str + getString(R.string.gpio_notice2));
        }
    };
    private Runnable SoundFailRunnable = new Runnable() {
        @Override
        public void run() {
            setSoundFailUpdate();
        }
    };
    private Runnable SoundNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            sound_updating.setVisibility(View.GONE);
        }
    };
    private Runnable PulseWidthFailRunnable = new Runnable() {
        @Override
        public void run() {
            setGPIOPulseWidthFail();
        }
    };
    private Runnable PulseWidthNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            // Discards whatever the user typed and shows the Config value, then resets the button
            // to white send text.
            gpio_input.setText(String.valueOf(Config.gpioPulseWidth));
            gpio_send_bt.setText(getActivity().getString(R.string.send));
            gpio_send_bt.setTextColor(getActivity().getResources().getColor(R.color.title_white));
        }
    };
    private Runnable DMSAlertThresholdFailRunnable = new Runnable() {
        @Override
        public void run() {
            setDMSAlertThresholdFail();
        }
    };
    private Runnable DMSAlertThresholdNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            // Refills the DMS field from Config.dms_alert_threshold and resets the button, after
            // either the finished or the fail outcome.
            dms_alert_threshold_input.setText(String.valueOf(Config.dms_alert_threshold));
            dms_alert_threshold_send.setText(getActivity().getString(R.string.send));
            dms_alert_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
        }
    };
    private Runnable SpeedingAlertThresholdFailRunnable = new Runnable() {
        @Override
        public void run() {
            setSpeedingAlertThresholdFail();
        }
    };
    private Runnable SpeedingAlertThresholdNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            // Refills the speeding field from Config.speeding_alert_threshold and resets the
            // button, after either outcome.
            speeding_alert_threshold_input.setText(String.valueOf(Config.speeding_alert_threshold));
            speeding_alert_threshold_send.setText(getActivity().getString(R.string.send));
            speeding_alert_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
        }
    };

}
