/*
 * Starts barcode scans for callers, including web pages through @JavascriptInterface, and returns
 * each result to an OnBarcodeCallBack. Every start method first stores the callback, writes the
 * timeout into the shared GlobalTransData singleton and registers a fresh BarcodeBroadcastReceiver
 * on the action held in ScanBroadCast. Only then does it launch the scan, so a listener exists
 * before any result can be sent. The system property ro.scan.ifscanservicesupport picks the path:
 * "true" sends a broadcast asking the device scan service to scan, and anything else runs
 * DataVerify and starts an in-app capture activity. setScanBroadCast and setContinueScanTimeout
 * only change what the next start call sends.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

/**
 * Holds the state of the latest scan request; all system calls go through the inherited
 * androidContext field set by the constructor.
 */
public class ScanBinder extends BaseService {

    /**
     * Callback of the most recent start call; each start overwrites it and hands the same object
     * to the new receiver.
     */
    private OnBarcodeCallBack barcode_callback = null;
    /**
     * Reference to the receiver built by the most recent start call; each start replaces it with a
     * new instance.
     */
    private BarcodeBroadcastReceiver receiver = null;
    /**
     * 提供给外部通过外部配置去获取扫码结果的广播Action标识
     */
    private String  ScanBroadCast = "BarcodeResultAction" ;
    /**
     * Sent as the continueTimeout extra only by the two continuous-scan methods; it stays 0 until
     * setContinueScanTimeout sets it, and no range check applies.
     */
    private int continueTimeout = 0 ;

    /**
     * Every later registerReceiver, sendBroadcast and startActivity uses this context, so it must
     * stay valid while scans can be started or results can arrive.
     */
    public ScanBinder(@NonNull Context uiContext) {
        LogUtil.si(getClass(), "创建扫码句柄");
        LogUtil.si(getClass(), "Create the scan handle");
        this.androidContext =  uiContext;
    }

    /**扫描交易
     *
     * @param timeout         超时时间
     * @param barcode_callback 回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startScan(long timeout, @NonNull OnBarcodeCallBack barcode_callback) throws Exception {
        LogUtil.si(getClass(), "跳转到扫码界面");
        LogUtil.si(getClass(), "Jump to the scan interface");
        // Both checks run before any field or GlobalTransData is written, so if one throws, the
        // previous scan's callback and timeout stay in place.
        validateMinNumber(timeout, "timeout", 0);
        validateNull(barcode_callback, "barcodeCallBack");

        this.barcode_callback = barcode_callback;
        // The local activity path puts no timeout extra on its intent, so on that path only this
        // shared field carries the timeout; the broadcast paths cast it to int, so 2147483648
        // would arrive as -2147483648.
        GlobalTransData.getInstance().ScanTimeout = timeout ;
        // The two-argument receiver is the single-result form; the continuous methods pass true as
        // a third argument instead.
        receiver = new BarcodeBroadcastReceiver(this.barcode_callback,androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        if(receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if(androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }
        LogUtil.si(getClass(),"GlobalTransData.getInstance().ScanTimeout："+GlobalTransData.getInstance().ScanTimeout);
        // Registered before launching so that a result sent quickly by the service or the activity
        // finds a listener.
        registerResultReceiver(filter);

        // Only the exact string "true" selects the device scan service; absence (null default) or
        // any other value falls back to the in-app activity.
        String IfScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (IfScanServiceSupport != null && IfScanServiceSupport.equals("true")) {
            LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(), "There is a scan service，do not use local resources");
            String Usespecialscan = AppUtil.getProp("ro.scan.ifusespecialscan",null);
            // ro.scan.ifusespecialscan wins whenever it is set; persist.sys.usespecialscan is read
            // only when the first is absent, so ro="false" with persist="true" still gives the
            // ZXING_SCAN broadcast.
            if(Usespecialscan==null){
                Usespecialscan = AppUtil.getProp("persist.sys.usespecialscan",null);
            }
            if (Usespecialscan != null && Usespecialscan.equals("true")) {
                LogUtil.si(getClass(), "系统配置使用特殊扫码！");
                LogUtil.si(getClass(), "Special scan code for system configuration!");
                // Defaults to "1" when unset, so the persist.sys.specialscantype lookup below runs
                // only if getProp returns null despite that default.
                String scantype = AppUtil.getProp("ro.scan.specialscantype", "1");
                if(scantype==null){
                    scantype = AppUtil.getProp("persist.sys.specialscantype",null);
                }
                LogUtil.si(getClass(), "扫码编码"+scantype);
                LogUtil.si(getClass(), "Sweep code coding "+scantype);
                // Unlike the activity path, no "action" extra is sent here, so the receiver gets a
                // result only if the service broadcasts on the same string as ScanBroadCast.
                Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scantype);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                // Returns right after the broadcast; the scan runs elsewhere and the callback
                // fires later through the receiver.
                return ;
            } else {
                Intent intent=new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;
            }
        } else {
            /*调用方法验证*/
            DataVerify.getInstance().verifyScan();

            // Verification runs only on this local path, after the receiver is registered; both
            // service branches skip it.
            Intent intent = new Intent();
            // Required because the context may not be an Activity, and Android throws when a
            // non-Activity context starts an activity without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            // Names the action the capture activity should broadcast its result on, matching the
            // filter registered above.
            intent.putExtra("action",ScanBroadCast);
            androidContext.startActivity(intent);
        }
    }

    /**扫描交易
     *
     * @param timeout         超时时间
     * @param Target         是否需要切换（特殊扫码的ifneedswitch）
     * @param barcode_callback 回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startScan(long timeout, boolean Target,@NonNull OnBarcodeCallBack barcode_callback) throws Exception {
        // Same flow as the two-argument startScan, plus the Target flag, which is sent as
        // ifneedswitch on the special-scan broadcast and on the activity intent.
        LogUtil.si(getClass(), "跳转到扫码界面");
        LogUtil.si(getClass(), "Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0);
        validateNull(barcode_callback, "barcodeCallBack");

        this.barcode_callback = barcode_callback;
        GlobalTransData.getInstance().ScanTimeout = timeout ;
        receiver = new BarcodeBroadcastReceiver(this.barcode_callback,androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        if(receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if(androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }
        LogUtil.si(getClass(),"GlobalTransData.getInstance().ScanTimeout："+GlobalTransData.getInstance().ScanTimeout);
        registerResultReceiver(filter);

        String IfScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (IfScanServiceSupport != null && IfScanServiceSupport.equals("true")) {
            LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(), "There is a scan service，do not use local resources");
            String Usespecialscan = AppUtil.getProp("ro.scan.ifusespecialscan",null);
            if(Usespecialscan==null){
                Usespecialscan = AppUtil.getProp("persist.sys.usespecialscan",null);
            }
            if (Usespecialscan != null && Usespecialscan.equals("true")) {
                LogUtil.si(getClass(), "系统配置使用特殊扫码！");
                LogUtil.si(getClass(), "Special scan code for system configuration!");
                String scantype = AppUtil.getProp("ro.scan.specialscantype", "1");
                if(scantype==null){
                    scantype = AppUtil.getProp("persist.sys.specialscantype",null);
                }
                LogUtil.si(getClass(), "扫码编码"+scantype);
                LogUtil.si(getClass(), "Sweep code coding "+scantype);
                Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scantype);
                // The ZXING_SCAN branch below does not add ifneedswitch, so on that path Target is
                // not sent.
                intent.putExtra("ifneedswitch",Target);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;

            } else {
                Intent intent=new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;
            }
        } else {
            /*调用方法验证*/
            DataVerify.getInstance().verifyScan();

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action",ScanBroadCast);
            intent.putExtra("ifneedswitch",Target);
            androidContext.startActivity(intent);
        }
    }

    /**
     * 结果广播只在设备扫码服务（另一应用）发结果时对外开放
     * The result receiver takes other apps' broadcasts only when the device's scan service sends
     * the results; the scan screens of this app reach it unexported.
     */
    private void registerResultReceiver(IntentFilter filter) {
        // The RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED flags exist from API 33; older releases
        // use the overload without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            // Reads the same property the callers test right after registering, so with "true" the
            // receiver is exported for the scan service in another app, and with any other value
            // it stays private to this app.
            boolean scanService = "true".equals(AppUtil.getProp("ro.scan.ifscanservicesupport", null));
            androidContext.registerReceiver(receiver, filter, scanService ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            androidContext.registerReceiver(receiver, filter);
        }
    }

    /**关闭扫码
     */
    @JavascriptInterface
    public void stopScan() {
        LogUtil.si(getClass(), "准备关闭扫码");
        // Only sends a broadcast; the stored callback and the registered receiver are left as they
        // are, and any effect depends on who listens for STOP_SCAN.
        Intent intent = new Intent("android.intent.action.STOP_SCAN");
        androidContext.sendBroadcast(intent);
    }

    /**处于连续扫码状态
     *
     * @param timeout         超时时间
     * @param barcode_callback 回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startScanUninterrupt(long timeout, @NonNull OnBarcodeCallBack barcode_callback) throws Exception {
        // Continuous variant: the receiver gets true as a third argument and every path sends
        // ifContinue=true with the current continueTimeout, so setContinueScanTimeout must be
        // called before this to take effect.
        LogUtil.si(getClass(), "跳转到扫码界面");
        LogUtil.si(getClass(), "Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0);
        validateNull(barcode_callback, "barcodeCallBack");

        this.barcode_callback = barcode_callback;
        GlobalTransData.getInstance().ScanTimeout = timeout ;
        receiver = new BarcodeBroadcastReceiver(this.barcode_callback,androidContext,true);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        if(receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if(androidContext == null){
            LogUtil.si(getClass(),"mContext is empty");
        }
        registerResultReceiver(filter);

        String IfScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (IfScanServiceSupport != null && IfScanServiceSupport.equals("true")) {
            LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(), "There is a scan service，do not use local resources");
            String Usespecialscan = AppUtil.getProp("ro.scan.ifusespecialscan",null);
            if(Usespecialscan==null){
                Usespecialscan = AppUtil.getProp("persist.sys.usespecialscan",null);
            }
            if (Usespecialscan != null && Usespecialscan.equals("true")) {
                LogUtil.si(getClass(), "系统配置使用特殊扫码！");
                LogUtil.si(getClass(), "Special scan code for system configuration!");
                String scantype = AppUtil.getProp("ro.scan.specialscantype", "1");
                if(scantype==null){
                    scantype = AppUtil.getProp("persist.sys.specialscantype",null);
                }
                LogUtil.si(getClass(), "扫码编码"+scantype);
                LogUtil.si(getClass(), "Sweep code coding "+scantype);
                Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scantype);
                intent.putExtra("ifContinue",true);
                // continueTimeout goes in as an int as stored, while timeout is narrowed from
                // long.
                intent.putExtra("continueTimeout",continueTimeout);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;
            } else {
                Intent intent=new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("ifContinue",true);
                intent.putExtra("continueTimeout",continueTimeout);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;
            }
        } else {
            /*调用方法验证*/
            DataVerify.getInstance().verifyScan();

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action",ScanBroadCast);
            intent.putExtra("ifContinue",true);
            intent.putExtra("continueTimeout",continueTimeout);
            androidContext.startActivity(intent);
        }
    }

    /**处于连续扫码状态
     *
     * @param Target         扫码目标
     * @param timeout         超时时间
     * @param barcode_callback 回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startTargetScanUninterrupt(int Target,long timeout, @NonNull OnBarcodeCallBack barcode_callback) throws Exception {
        // Continuous mode plus the int Target sent as target on all three paths, including the
        // ZXING_SCAN broadcast, which the boolean startScan overload leaves without its flag.
        LogUtil.si(getClass(), "跳转到扫码界面");
        LogUtil.si(getClass(), "Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0);
        validateNull(barcode_callback, "barcodeCallBack");

        this.barcode_callback = barcode_callback;
        GlobalTransData.getInstance().ScanTimeout = timeout ;
        receiver = new BarcodeBroadcastReceiver(this.barcode_callback,androidContext,true);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        if(receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if(androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }
        registerResultReceiver(filter);

        String IfScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (IfScanServiceSupport != null && IfScanServiceSupport.equals("true")) {
            LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(), "There is a scan service，do not use local resources");
            String Usespecialscan = AppUtil.getProp("ro.scan.ifusespecialscan",null);
            if(Usespecialscan==null){
                Usespecialscan = AppUtil.getProp("persist.sys.usespecialscan",null);
            }
            if (Usespecialscan != null && Usespecialscan.equals("true")) {
                LogUtil.si(getClass(), "系统配置使用特殊扫码！");
                LogUtil.si(getClass(), "Special scan code for system configuration!");
                String scantype = AppUtil.getProp("ro.scan.specialscantype", "1");
                if(scantype==null){
                    scantype = AppUtil.getProp("persist.sys.specialscantype",null);
                }
                LogUtil.si(getClass(), "扫码编码"+scantype);
                LogUtil.si(getClass(), "Sweep code coding "+scantype);
                Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scantype);
                intent.putExtra("target",Target);
                intent.putExtra("ifContinue",true);
                intent.putExtra("continueTimeout",continueTimeout);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;
            } else {
                Intent intent=new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("ifContinue",true);
                intent.putExtra("target",Target);
                intent.putExtra("continueTimeout",continueTimeout);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;
            }
        } else {
            /*调用方法验证*/
            DataVerify.getInstance().verifyScan();

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action",ScanBroadCast);
            intent.putExtra("target",Target);
            intent.putExtra("ifContinue",true);
            intent.putExtra("continueTimeout",continueTimeout);
            androidContext.startActivity(intent);
        }
    }
    /**扫描交易
     *
     * @param Target         扫码目标
     * @param timeout         超时时间
     * @param barcode_callback 回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startTargetScan(int Target, long timeout, @NonNull OnBarcodeCallBack barcode_callback) throws Exception {
        // Single-result receiver with the int target extra on all three paths; no ifContinue or
        // continueTimeout extras are added.
        LogUtil.si(getClass(), "跳转到扫码界面");
        LogUtil.si(getClass(), "Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0);
        validateNull(barcode_callback, "barcodeCallBack");

        this.barcode_callback = barcode_callback;
        GlobalTransData.getInstance().ScanTimeout = timeout ;
        receiver = new BarcodeBroadcastReceiver(this.barcode_callback,androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        if(receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if(androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }
        registerResultReceiver(filter);

        String IfScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (IfScanServiceSupport != null && IfScanServiceSupport.equals("true")) {
            LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(), "There is a scan service，do not use local resources");
            String Usespecialscan = AppUtil.getProp("ro.scan.ifusespecialscan",null);
            if(Usespecialscan==null){
                Usespecialscan = AppUtil.getProp("persist.sys.usespecialscan",null);
            }
            if (Usespecialscan != null && Usespecialscan.equals("true")) {
                LogUtil.si(getClass(), "系统配置使用特殊扫码！");
                LogUtil.si(getClass(), "Special scan code for system configuration!");
                String scantype = AppUtil.getProp("ro.scan.specialscantype", "1");
                if(scantype==null){
                    scantype = AppUtil.getProp("persist.sys.specialscantype",null);
                }
                LogUtil.si(getClass(), "扫码编码"+scantype);
                LogUtil.si(getClass(), "Sweep code coding "+scantype);
                Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scantype);
                intent.putExtra("target",Target);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;

            } else {
                Intent intent=new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("target",Target);
                intent.putExtra("timeout",(int)GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
                return ;
            }
        } else {
            /*调用方法验证*/
            DataVerify.getInstance().verifyScan();

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action",ScanBroadCast);
            intent.putExtra("target",Target);
            androidContext.startActivity(intent);
        }
    }

    /**扫描交易(Zbar引擎识别)
     *
     * @param timeout         超时时间
     * @param barcode_callback 回调
     * @throws Exception
     */
    @JavascriptInterface
    @Deprecated
    public void startScanZbar(long timeout, @NonNull OnBarcodeCallBack barcode_callback) throws Exception {
        // Unlike the other start methods it checks no special-scan property and skips DataVerify;
        // the local path opens ZbarScanActivity instead of MipcaActivityCapture.
        LogUtil.si(getClass(), "跳转到扫码界面");
        LogUtil.si(getClass(), "Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0);
        validateNull(barcode_callback, "barcodeCallBack");

        this.barcode_callback = barcode_callback;
        GlobalTransData.getInstance().ScanTimeout = timeout ;
        receiver = new BarcodeBroadcastReceiver(this.barcode_callback,androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        registerResultReceiver(filter);

        String IfScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (IfScanServiceSupport != null && IfScanServiceSupport.equals("true")) {
            LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(), "There is a scan service，do not use local resources");

            Intent intent=new Intent("android.intent.action.ZXING_SCAN");
            // Here the timeout is stored as a long rather than cast to int, and Intent.getIntExtra
            // on this key returns its default value because the stored type differs.
            intent.putExtra("timeout",GlobalTransData.getInstance().ScanTimeout);
            androidContext.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, ZbarScanActivity.class);
            intent.putExtra("action",ScanBroadCast);
            androidContext.startActivity(intent);
        }
    }

    /**
     * 设置扫码广播标识时调用
     * @param ScanBroadCast  广播标识
     */
    @JavascriptInterface
    public void setScanBroadCast(String ScanBroadCast) {
        // Takes effect at the next start call, which builds its filter and "action" extra from
        // this value; null or empty strings are stored without a check.
        this.ScanBroadCast = ScanBroadCast;
    }

    /**
     * 设置连续扫码模式下的超时时间
     * @param ScanTimeout  超时时间
     */
    @JavascriptInterface
    public void setContinueScanTimeout(int ScanTimeout) {
        // Read only by startScanUninterrupt and startTargetScanUninterrupt at their next call.
        this.continueTimeout = ScanTimeout;
    }
    /**
     * 设置是否需要反色扫码
     * @param needInvert  是否反色
     */
    @JavascriptInterface
    public void setIfneedInvert(boolean needInvert) {
        // Stores the flag as the string "true" or "false" through AppUtil.setProp under
        // ifneedinvert; nothing in this class reads it back.
        if(needInvert){
            AppUtil.setProp("ifneedinvert","true");
        }else{
            AppUtil.setProp("ifneedinvert","false");
        }
    }
    /**
     * 在支持扫码服务时执行该函数，以使用新扫码功能
     */
    @JavascriptInterface
    public void initForScanService(){
        // Writes the three properties the start methods read, so if getProp then returns "true",
        // "true" and "1", the next start takes the SPECIAL_SCAN broadcast branch with scan type
        // "1".
        AppUtil.setProp("ro.scan.ifscanservicesupport", "true");
        AppUtil.setProp("ro.scan.ifusespecialscan","true");
        AppUtil.setProp("ro.scan.specialscantype","1");
    }
}
