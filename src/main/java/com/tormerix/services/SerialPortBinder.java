/*
 * Exposes a TTY device to JavaScript in a WebView through @JavascriptInterface methods that return
 * true or throw an Exception. open picks the device path by Android SDK level and stores a
 * TtyDevice in mTtyDevice, which init, close, sendData and readData all share. open must run
 * first, because the other methods call isOpened on that field without a null check. init then
 * starts either USB mode or the line settings, sendData writes a whole buffer, and readData polls
 * until bytes arrive or its deadline passes.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

public class SerialPortBinder extends BaseService {
    /**
     * Set only by open, and each open call replaces it with a new instance.
     */
    private TtyDevice mTtyDevice;
    private static final int READ_BUF_LENGTH = 1024; //Maximum length of a read
    private static final String TTY_DEV = "/dev/ttyGS1";
    private static final String TTY_DEV_P2000L = "/dev/ttyGS0";
    public SerialPortBinder(@NonNull Context context) {
        this.androidContext = context;
        LogUtil.si(this.getClass(),"安卓sdk版本 " + Build.VERSION.SDK_INT);
        LogUtil.si(this.getClass(),"android sdk version " + Build.VERSION.SDK_INT);
    }

    /**
     * Open the serial port
     */
	@JavascriptInterface
    public boolean open() throws Exception {
        int ret = -1;
        int ttyOpenFlags = 1026;

        // Below API 22 the ttyGS1 node is used; from 22 upward it is ttyGS0.
        if( Build.VERSION.SDK_INT<22){
            LogUtil.si(this.getClass(),"/dev/ttyGS1"+"串口");
            LogUtil.si(this.getClass(),"/dev/ttyGS1"+" port");
            mTtyDevice = new TtyDevice(TTY_DEV);

        }else {

           LogUtil.si(this.getClass(),"/dev/ttyGS0"+"串口");
           LogUtil.si(this.getClass(),"/dev/ttyGS0"+" port");
           mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
        }

        // A negative result becomes an exception, so callers never get false back.
        ret = mTtyDevice.ttyOpen(ttyOpenFlags);
        if (ret < 0) {
           LogUtil.si(this.getClass(),"open1 error: " + ret);
            throw new Exception("ttyOpen failed " + ret);
        }
        return true;
    }

    /**
     * Set serial port settings
     * @param isUsb -true : usb open
     */
	@JavascriptInterface
    public boolean init( int baudRate,byte dataBits,byte stopBits, byte parity,boolean isUsb) throws Exception {
       LogUtil.si(this.getClass(),"init");
        int ret = -1;
        if( !mTtyDevice.isOpened()){
           LogUtil.si(this.getClass(),"init error, not opened");
            throw new Exception("Init failed,Unopened serial port");
        }
        // In USB mode baudRate, dataBits, stopBits and parity are ignored.
        if (isUsb){
            int openStatus  = mTtyDevice.ttyUsbInit(true);
            if (openStatus != 0) {
                LogUtil.si(this.getClass(), "open2 error: " + openStatus);
                throw new Exception("ttyUsbInit failed " + openStatus);
            }
        }else {
            // ttyInit takes parity before stopBits, which is the reverse of this method's
            // parameter order.
            ret = mTtyDevice.ttyInit(baudRate, dataBits, parity, stopBits);
            if (ret != 0) {
               LogUtil.si(this.getClass(), "init error: " + ret);
                throw new Exception("ttyInit failed " + ret);
            }
        }
        return true;
    }

    /**
     * Closes the serial port
     */
	@JavascriptInterface
    public boolean close() throws Exception {
       LogUtil.si(this.getClass(),"close");
        if( !mTtyDevice.isOpened()){
           LogUtil.si(this.getClass(),"not opened");
            throw new Exception("Unopened serial port");
        }
        int ret = -1;
        ret = mTtyDevice.ttyClose();
        if (ret != 0) {
           LogUtil.si(this.getClass(),"init error: " + ret);
            throw new Exception("Serial port closure failed");
        }

        return true;
    }

	@JavascriptInterface
    public boolean sendData(byte[] data) throws Exception {
       LogUtil.si(this.getClass(),"sendData");
        int ret = -1;
        validateNull(data,"data");
        if( !mTtyDevice.isOpened()){
           LogUtil.si(this.getClass(),"readData error, not opened");
            throw new Exception("readData error,Unopened serial port");
        }
        if (mTtyDevice.isOpened() && data != null) {
            ret = mTtyDevice.ttyWrite(data);
            // A partial write counts as a failure, because success needs the returned count to
            // equal data.length. An empty array therefore succeeds only when the write returns 0.
            if( ret !=data.length ){
               LogUtil.si(this.getClass(),"sendData error:" + ret);
                throw new Exception("The serial port sends the data exception "+ret);
            }
           LogUtil.si(this.getClass(),"sendData:" +BCDHelper.bcdToString(data,0,data.length));
        } else {
           LogUtil.si(this.getClass(),"not opened or data null");
            throw new Exception("The serial port sends the data exception not opened or data null");
        }
        return true;
    }

	@JavascriptInterface
    public byte[] readData(int timeout) throws Exception {
        LogUtil.si(this.getClass(),"readData ");
        validateMinNumber(timeout,"timeout",0);
        if( !mTtyDevice.isOpened()){
          LogUtil.si(this.getClass(),"readData error, not opened");
          throw new Exception("readData error,Unopened serial port");
        }
        LogUtil.si(this.getClass(),"timeout:"+timeout);
        long beginTime = System.currentTimeMillis();
        byte[] byteArr;
        byte[] buf = new byte[READ_BUF_LENGTH];
        // Polls ttyRead in a loop. A result of 0, or any negative value other than -1, just loops
        // again until the deadline. For timeout 1000 it keeps polling until more than 1020 ms have
        // passed.
        while (!isTimeout(beginTime, timeout)) {
            int readRet = mTtyDevice.ttyRead(buf);
           LogUtil.si(this.getClass(),"readRet:" + readRet);
            if (readRet > 0) {
               LogUtil.si(this.getClass(),"read ok:"+readRet);
               // Only the readRet bytes filled in buf are copied, so one call returns the bytes of
               // a single successful read, at most 1024.
               byteArr = new byte[readRet];
               System.arraycopy(buf,0,byteArr,0,byteArr.length);
               return byteArr;
            }else if (readRet == -1){
                throw new Exception("ttyReadBlock error "+readRet);
            }
        }
        throw new Exception("A serial port timeout");
    }

    private boolean isTimeout(long beginTime, int timeout) {
       LogUtil.si(this.getClass(),"isTimeout: beginTime = "+beginTime+" timeout = "+timeout);
        // A negative timeout never reports expiry.
        if (timeout < 0) return false;
        // Adds a 20 ms margin, so with timeout 0 the deadline is reached once more than 20 ms have
        // elapsed.
        return System.currentTimeMillis() - beginTime > timeout + 20;
    }
}
