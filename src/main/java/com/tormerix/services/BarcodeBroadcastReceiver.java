package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

/**
 * 处理广播相关事件，采用动态注册广播方式
 */
public class BarcodeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Receiver for barcode results; the optional third constructor argument decides whether it
     * stays registered after the first result (until the scan ends).
     */
    private OnBarcodeCallBack barcode_callback = null;
    private Context mContext = null;
    private boolean ifNeedcontinue = false;

    public BarcodeBroadcastReceiver(OnBarcodeCallBack _onback, Context context) {
        barcode_callback = _onback;
        mContext = context;
        ifNeedcontinue = false;
    }

    public BarcodeBroadcastReceiver(OnBarcodeCallBack _onback, Context context, boolean ifNeed) {
        barcode_callback = _onback;
        mContext = context;
        ifNeedcontinue = ifNeed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.si(getClass(), "进入BarcodeBroadcastReceiver");
        LogUtil.si(getClass(), "Enter the BarcodeBroadcastReceiver");
        LogUtil.si(getClass(), "接收广播BarcodeResultAction");
        LogUtil.si(getClass(), "Receive broadcast BarcodeResultAction");
        String resultString = intent.getStringExtra("code");
        // A missing "resultCode" extra defaults to 1, so it is handled as a finish/error rather
        // than a scan result.
        int code = intent.getIntExtra("resultCode", 1);
        LogUtil.si(getClass(), "resultString = " + resultString);
        LogUtil.si(getClass(), "code = " + code);
        // 不需要持续接收时收到一次结果即注销；持续接收时扫码结束（超时、关闭）也注销
        if (!ifNeedcontinue || code != 0) {
            // Unregistering happens before the callback runs, so a callback that throws still
            // leaves the receiver removed; a continuous receiver goes once its scan has ended
            // (any code but 0); mContext must be the context it was registered on.
            mContext.unregisterReceiver(this);
        }
        try {
            // Only resultCode 0 is delivered as a scan result; any other code ends the scan
            // through onFinish with the raw string.
            if (code != 0) {
                LogUtil.si(getClass(), "onFinish");
                barcode_callback.onFinish(code, resultString);
            } else {
                LogUtil.si(getClass(), "回调扫描结果给上层");
                LogUtil.si(getClass(), "The callback results are given to the upper class");
                barcode_callback.onScanResult(resultString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
