/*
 * Connects a separate location app to a JavaScript-callable callback. The constructor starts that
 * app's service. startGPS stores the caller's callback, registers mReceiver for location
 * broadcasts and then broadcasts a start request. Each incoming fix is loaded into one reused
 * GpsSource and passed to the stored callback. closeGPS removes the receiver and broadcasts a stop
 * request. The callback, receiver and GpsSource are state shared across these calls.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GpsSource;
import com.tormerix.log.LogUtil;

public class GPSBinder extends BaseService {
    /**
     * Created on the first fix and refilled by initGps on each later one, so the callback receives
     * the same object every time.
     */
    private GpsSource gps   = null;
    /**
     * Set to false only when starting the location service throws; startGPS checks it.
     */
    private boolean   ifCanGpsWork = true;
    private OnGpsCallBack gpsCallBack = null;
    public  GPSBinder(@NonNull Context context) throws Exception {
        LogUtil.si(getClass(),"创建GPS句柄");
        LogUtil.si(getClass(),"Create a GPS handle");
        androidContext = context;
        this.initGPS();
    }

    /**
     * Gps服务初始化
     */
    @JavascriptInterface
    private void initGPS() throws Exception {

        LogUtil.si(getClass(),"初始化GPS服务");
        LogUtil.si(getClass(),"Initialize the GPS service");
        try {
            Intent intent = new Intent();
            // The action plus the explicit package directs the intent to the location app only.
            // Any exception from startService clears ifCanGpsWork and is rethrown as a checked
            // exception.
            intent.setAction("com.mdm.location.service");
            intent.setPackage("com.mdm.location");
            this.androidContext.startService(intent);
        }catch (Exception e){
            ifCanGpsWork = false;
            throw new Exception("Please ensure that the GPS service apk exists in the system!");
        }
    }

    /**
     * 开启GPS服务的请求
     */
    @JavascriptInterface
    public void startGPS(@NonNull OnGpsCallBack gpsCallBack){
        LogUtil.si(getClass(),"启动GPS服务请求");
        LogUtil.si(getClass(),"Start the GPS service request");

        if (!ifCanGpsWork){
            gpsCallBack.onError("GPS service is not installed，unable to provide service");
        }

        // Replaces any earlier callback; the receiver reads this field, so fixes go only to the
        // latest caller.
        this.gpsCallBack = gpsCallBack;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bd.request.location");
        // The receiver is registered before the start broadcast is sent, so replies that follow
        // the start request right away are not missed.
        androidContext.registerReceiver(mReceiver,intentFilter);

        Intent intent = new Intent();
        intent.setAction("bd.start.location");
        androidContext.sendBroadcast(intent);

    }


    /**
     * Created along with the object, so closeGPS unregisters the same instance that startGPS
     * registered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            LogUtil.si(getClass(),"获取GPS定位广播");
            LogUtil.si(getClass(),"Get GPS location broadcasts");
            if (action.equals("bd.request.location")) {
                LogUtil.si(getClass(),intent.getStringExtra("latitude"));
                LogUtil.si(getClass(),intent.getStringExtra("lontitude"));
                LogUtil.si(getClass(),intent.getStringExtra("time"));
                LogUtil.si(getClass(),intent.getStringExtra("radius"));
                LogUtil.si(getClass(),intent.getStringExtra("msg"));
                if (gps == null) gps = new GpsSource();
                gps.initGps(intent);
                if (gpsCallBack != null) gpsCallBack.onGetGps(gps);
            }
        }
    };

    /**
     * 关闭GPS服务
     */
    @JavascriptInterface
    public void closeGPS(){
        LogUtil.si(getClass(),"关闭GPS服务");
        LogUtil.si(getClass(),"Close the GPS service");
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Catching it lets closeGPS run before startGPS or run twice.
            androidContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.si(getClass(),"GPS receiver is not registered");
        }

        // The stop broadcast is sent whether or not the receiver was registered.
        Intent intent = new Intent();
        intent.setAction("bd.stop.location");
        androidContext.sendBroadcast(intent);
    }
}
