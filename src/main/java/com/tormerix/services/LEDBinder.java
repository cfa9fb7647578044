package com.tormerix.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * 【设备指示灯功能】
 */
public class LEDBinder extends BaseService {
    /**
     * These are the only ledIndex values that enableLedIndex accepts. They equal 0x10, 0x20, 0x80
     * and 0x40 as listed in the javadoc.
     */
    private static final int[] ledTypes = {
            //LedIndex
            16, 32, 128, 64,
    };
    private PosAccessoryManager mPosAccessoryManager;

    public LEDBinder(@NonNull Context context) {
        androidContext = context;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
    }
    /**
     * 打开指定LED灯不闪
     * @param ledIndex LED- 指示灯，取值 0x10、0x20、0x80、0x40
     * @param isOpen   true - 打开， false - 关闭
     * @return true 成功
     * @throws Exception ledIndex 不在允许范围内时
     */
    @JavascriptInterface
    public boolean enableLedIndex(int ledIndex, boolean isOpen) throws Exception {
        LogUtil.si(getClass(),"led");
        // Rejects any other index by throwing before the hardware is touched.
        validateInclude(ledIndex,"idx",ledTypes);
        mPosAccessoryManager.setLed(ledIndex,isOpen);
        return true;
    }




    /**
     * 打开指定LED灯并闪烁
     * @param ledIndex LED- 指示灯，取值 0x10、0x20、0x80、0x40
     * @param onTime   亮灯时间
     * @param offTime  关灯时间
     * @return true 成功
     * @throws Exception ledIndex 不在允许范围内时
     */
    @JavascriptInterface
    public boolean enableLedIndex(int ledIndex, int onTime, int offTime) throws Exception {
        LogUtil.si(getClass(),"led");
        validateInclude(ledIndex,"idx",ledTypes);
        // onTime and offTime are passed on without any range check.
        mPosAccessoryManager.setLedFlash(ledIndex,onTime,offTime);
        return true;
    }



    /**
     * 点亮扫码模块的灯
     */
    public void openScannerLed(){
        // Does nothing unless Property reports that the spNum API exists. Only then is spNum read
        // and passed on as spNum-1.
        if(Property.getInstance().isGetSpNumApiExist())
            PosAccessoryManager.getDefault().setScannerLed(Property.getInstance().spNum-1,true);
    }
    /**
     * 关闭扫码模块的灯
     */
    public void closeScannerLed(){
        if(Property.getInstance().isGetSpNumApiExist())
            PosAccessoryManager.getDefault().setScannerLed(Property.getInstance().spNum-1,false);
    }
}
