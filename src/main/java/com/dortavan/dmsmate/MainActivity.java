/*
 * Runs the app shell: a full-screen activity with a toolbar, a side drawer that starts locked, and
 * a container that holds one page fragment at a time. onCreate loads saved preferences into the
 * static Config fields, asks for permissions, prompts for location services, registers a Bluetooth
 * state receiver and creates the single DrivermateService, then shows DeviceHomeFragment. Opening
 * the drawer and switching pages need two things: the service must report a connection, and
 * Config.isUserSelectedIntallType must be set. setMenuPicture applies that gate to the menu icon,
 * the drawer lock and the current page. Fragments reach the service through the static
 * mainActivity reference and getDrivermateService.
 */
package com.dortavan.dmsmate;

import static android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED;
import static android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.dmsmate.base.SharePreferenceUtil;
import com.dortavan.dmsmate.ble.DrivermateService;
import com.dortavan.dmsmate.utils.Config;
import com.dortavan.dmsmate.utils.NetWorkUtil;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";

    //定位权限请求码
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    DrivermateService drivermateService = null;
    NavigationView navigationView = null;
    /**
     * Static, so other classes can read settings without a context. It is assigned in
     * readPreferences during onCreate and is null before that.
     */
    public static SharePreferenceUtil preferences;
    /**
     * Set in onCreate before any fragment is created. RealtimePositionFragment reads it to get the
     * service, so fragments depend on this activity already existing.
     */
    public static MainActivity mainActivity;

    //侧滑
    private DrawerLayout drawer;
    private ImageView menu_open_bt;
    private TextView title_name;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; the platform throws if it is
        // requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        mainActivity = this;

        //初始化
        readPreferences();

        //防止有些设备打开没有打开位置服务
        requestAppPermissions();
        if (!NetWorkUtil.isGPSAvailable(getApplicationContext())) {
            openGPSSetting(MainActivity.this);
        }
        //蓝牙初始化与注册
        bluetoothInit();
        // The service must exist before setMenuPicture and the menu click handler call
        // getConnectedStatus on it. It is given the application context rather than the activity.
        drivermateService = new DrivermateService();
        drivermateService.initCentral(getApplicationContext());

        //顶部导航栏
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.menu_btn);
        //侧滑菜单图标
        menu_open_bt = (ImageView) findViewById(R.id.menu_open_bt);
        menu_open_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Three cases. If connected and the install type is chosen, the drawer opens. If
                // not connected, a toast is shown and startConnectDevice(null) tries to reconnect.
                // If connected but no install type is chosen, a toast asks the user to set it.
                if (drivermateService.getConnectedStatus() && Config.isUserSelectedIntallType) {
                    drawer.openDrawer(Gravity.START);
                } else if (!drivermateService.getConnectedStatus()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.auto_reconnect), Toast.LENGTH_SHORT).show();
                    drivermateService.startConnectDevice(null);
                } else if (!Config.isUserSelectedIntallType) {
                    Toast.makeText(getApplicationContext(), getString(R.string.install_need_set), Toast.LENGTH_SHORT).show();
                }
            }
        });
        title_name = (TextView) findViewById(R.id.title_name);
        //侧滑控制器
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The drawer starts locked closed, so it cannot be swiped open. setMenuPicture unlocks it
        // only when the connection gate passes.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //左侧边栏
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must run after drawer, navigationView and menu_open_bt are assigned, because it uses all
        // three.
        setMenuPicture();

        //主页第一个页面
        DeviceHomeFragment deviceHomeFragment = new DeviceHomeFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_context, deviceHomeFragment);
        fragmentTransaction.commit();
        // Marks the home page as current. setMenuPicture later checks for this id to move to the
        // calibration page once connected.
        Config.currentFragmentID = R.id.nav_app_position;
        title_name.setText(R.string.app_install_position);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //APP退出时断开连接
        drivermateService.disConnectDevice();
        // Ends the whole process after teardown, so static state such as Config and mainActivity
        // does not carry over into the next launch.
        System.exit(0);
    }

    //读取用户首选项
    void readPreferences() {
        // isFirstConnect falls back to true when the key has never been stored. The device name
        // comes from whatever getString returns for a missing key.
        preferences  = new SharePreferenceUtil(getApplicationContext());
        Config.DriverNewDeviceName = preferences.getString(Config.DriverNewDeviceNameTag);
        Config.isFirstConnect = preferences.getBooleanWithDefaultTrue(Config.ISFIRSTCONNECT);
        Log.w(TAG, "Config.DriverNewDeviceName = " + Config.DriverNewDeviceName);
    }

    //请求APP权限
    void requestAppPermissions() {
        // From Android M on, permissions are requested at run time; all requests share one request
        // code. Only one request may be pending, so what is missing is asked in a single request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If coarse location is missing, the full set is requested together. If only storage
            // read access is missing, just that one is requested.
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH_PRIVILEGED, Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            } else if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        } else {
            // On older versions each permission is requested on its own, and only when it is not
            // granted and no rationale should be shown. If a rationale is due, nothing is
            // requested and no rationale is displayed.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}
                            , PERMISSION_REQUEST_COARSE_LOCATION);
                }
            }
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}
                            , PERMISSION_REQUEST_COARSE_LOCATION);
                }
            }
        }
    }

    //设置导航栏图标
    public void setMenuPicture() {
        // Same gate as the menu button. When it passes, the icon turns dark, the drawer is
        // unlocked and the navigation listener is set again.
        if (drivermateService.getConnectedStatus() && Config.isUserSelectedIntallType) {
            menu_open_bt.setImageDrawable(getResources().getDrawable(R.drawable.balckmenu));
            navigationView.setNavigationItemSelectedListener(this);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            //断开后会进入这里，连接后需要进入上次标定的界面
                if(Config.currentFragmentID == R.id.nav_app_position) {
                    //进入标定界面
                    seletedFragmentPage(R.id.nav_position);
                }
                // Picture mode is cleared whenever the gate passes, so incoming data is no longer
                // treated as picture bytes.
                Config.isStartGetPictureData = false;
        } else {
            // When the gate fails, calibration is marked as stopped, the drawer is locked closed
            // again and the icon turns gray.
            Config.isCalibrating = false;
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            menu_open_bt.setImageDrawable(getResources().getDrawable(R.drawable.graymenu));
        }

    }

    //蓝牙初始化和注册监听
    private void bluetoothInit() {
        // 注册蓝牙状态改变广播
        IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 设备连接状态
        IntentFilter btConnFilter = new IntentFilter(ACTION_ACL_CONNECTED);
        // 设备断开连接状态
        IntentFilter btDisconnFilter = new IntentFilter(ACTION_ACL_DISCONNECTED);
        // One receiver is registered for three actions, but onReceive only acts on adapter state
        // changes. ACL connect and disconnect broadcasts arrive and are ignored.
        registerReceiver(stateChangeReceiver, btFilter);
        registerReceiver(stateChangeReceiver, btConnFilter);
        registerReceiver(stateChangeReceiver, btDisconnFilter);
    }

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
                // ERROR is the default when the extra is missing. It never equals STATE_OFF, so a
                // missing extra changes nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    // 蓝牙关闭时更新连接状态
                    drivermateService.setBluetoothConnectstatus(false);
                }
            }
        }
    };

    //打开GPS设置
    private void openGPSSetting(Context context) {
        Toast.makeText(this, "Please open GPS！", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location settings screen. The request code 0 is not checked anywhere in
        // this class.
        startActivityForResult(intent, 0);
    }

    //获得BLE服务
    public DrivermateService getDrivermateService() {
        return drivermateService;
    }

    //选择页面
    private void seletedFragmentPage(int position) {
        // Refuses to switch pages unless connected with an install type chosen; otherwise it only
        // shows a toast.
        if(drivermateService.getConnectedStatus() && Config.isUserSelectedIntallType) {
            Fragment fragment = null;
            int resId = 0;
            // The requested id becomes current before the switch. setMenuPicture later reads it to
            // decide whether to jump to calibration.
            Config.currentFragmentID = position;
            switch (position) {
                case R.id.nav_app_position:
                    //切换到指导界面
                    fragment = new DeviceHomeFragment();
                    resId  = R.string.app_install_position;
                    break;
                case R.id.nav_position:
                    //切换到实时位置界面
                    fragment = new RealtimePositionFragment();
                    resId  = R.string.app_position_calibration;
                    break;
                case R.id.nav_settings:
                    //进入新的设置页面
                    fragment = new NewSettingsFragment();
                    resId  = R.string.app_settings;
                    break;
                case R.id.nav_upgrade_helper:
                    //切换到软件更新界面
                    resId  = R.string.app_upgrade_helper;
                    fragment = new UpdateHelperFragment();
                    break;
                case R.id.nav_about:
                    fragment = new AboutFragment();
                    resId  = R.string.app_about;
                    break;
            }
            // Updates the toolbar title and then replaces whatever fragment is in the container
            // with the new page.
            title_name.setText(resId);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_context, fragment);
            fragmentTransaction.commit();
        } else {
            Toast.makeText(this, R.string.please_connect_device, Toast.LENGTH_SHORT).show();
        }
    }

    //监听侧滑列表
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        seletedFragmentPage(item.getItemId());
        // Looks up the same drawer view as the field and closes it, whether or not the page switch
        // was allowed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one.
        return true;
    }
}
