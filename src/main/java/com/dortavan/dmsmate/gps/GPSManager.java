package com.dortavan.dmsmate.gps;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * Wraps an AMapLocationClient that reports a fix about every 2000 ms to the registered
 * GPSCallback.
 */
public class GPSManager {

    private GPSCallback gpsCallback;
    private AMapLocationListener locationListener;


    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient ;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption ;

    private static final int gpsMinTime = 500;
    private static final int gpsMinDistance = 0;
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;

    private Context context;

    /***
     * 启动定位
     */

    private void startLocation(Context context) {
        // 判断mLocationClient是否为null，如果为null进行初始化
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(context);
        }

        //声明定位回调监听器
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Failed fixes and null results are dropped without notice, so the callback never
                // sees an error code.
                if (aMapLocation != null) {
                    //判断是否成功定位
                    if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        // The callback is read on every fix, so setGPSCallback can swap or clear
                        // it while location is running.
                        if(gpsCallback!=null) {
                            gpsCallback.onGPSUpdate(aMapLocation);
                        }
                    }
                }
            }
        };




        // The listener must be set before startLocation so the first fix is not lost.
        mLocationClient.setLocationListener(locationListener);

        mLocationOption = new AMapLocationClientOption();

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
//设置是否返回地址信息
        mLocationOption.setNeedAddress(false);
//设置是否只定位一次
        mLocationOption.setOnceLocation(false);
//设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);
//设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
//设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
//给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
//启动定位
        mLocationClient.startLocation();

    }


    public GPSCallback getGPSCallback() {
        return gpsCallback;
    }

    public GPSManager() {
        locationListener = null;
        gpsCallback = null;
    }

    public void setGPSCallback(GPSCallback gpsCallback) {
        this.gpsCallback = gpsCallback;
    }

    /**
     * Calling this twice keeps the existing client but replaces its listener and options.
     */
    public void startListening(Context context) {
        startLocation(context);
    }

    public void stopListening() {
        try {
            // Before the first start locationListener is null, so a stop at that point does
            // nothing.
            if (mLocationClient != null && locationListener != null) {
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
                // Clearing the client lets a later startListening build a fresh one after
                // onDestroy.
                mLocationClient = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
