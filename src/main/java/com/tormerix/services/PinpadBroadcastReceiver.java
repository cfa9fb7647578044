/*
 * Handles a single PIN entry result broadcast and passes it to the listener. Code 0 confirms, -1
 * cancels and any other value is reported as an error code.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.log.LogUtil;

public class PinpadBroadcastReceiver extends BroadcastReceiver {

    private OnPinInputListener pinpad_callback = null;
    private Context mContext = null;

    public PinpadBroadcastReceiver(OnPinInputListener onPinInputListener,Context context){
        pinpad_callback = onPinInputListener;
        mContext = context;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.si(getClass(),"进入PinpadBroadcastReceiver");
        LogUtil.si(getClass(),"Enter the PinpadBroadcastReceiver");
        LogUtil.si(getClass(),"接收广播recvpinblock");
        LogUtil.si(getClass(),"Receiving broadcast recvpinblock");
        // A missing extra defaults to -1, so it counts as a cancel.
        int resultCode = intent.getIntExtra("resultCode",-1);
        LogUtil.si(getClass(),"resultCode = "+resultCode);

        // The receiver unregisters itself, so it handles only one broadcast. mContext must be the
        // context it was registered on.
        mContext.unregisterReceiver(this);
        // Exceptions from the listener are caught and dropped here.
        try {
            // 0 - 完成，-1 - 取消，其他 - 错误码
            if (resultCode == 0) {
                LogUtil.si(getClass(),"onFinish");
                byte[] data = intent.getByteArrayExtra("resultData");

                if (data != null) {
                    LogUtil.si(getClass(),"存在data数据");
                    LogUtil.si(getClass(),"Existing data data");
                    pinpad_callback.onConfirm(data,false);
                }else {
                    LogUtil.si(getClass(),"直接确认");
                    LogUtil.si(getClass(),"Directly to confirm");
                    // With no resultData, the listener gets null plus true in place of data plus
                    // false.
                    pinpad_callback.onConfirm(data,true);
                }
            } else if (resultCode == -1) {
                pinpad_callback.onCancel();
            } else {
                pinpad_callback.onError(resultCode);
            }
        } catch (Exception e) {


        }
    }
}
