/*
 * Gives the app one shared entry point to the card reader system service. It asks the service
 * which reader types the device supports and hands out a wrapper object for each reader type. Each
 * getter asks for a binder by type through getCardReaderByType, wraps it in the matching reader
 * class and caches it, so later calls return the same wrapper. The service proxy is looked up
 * again on every call rather than stored. A broadcast receiver registered in the constructor
 * clears every cached wrapper when the reconnect action arrives, so the next getter call fetches
 * fresh binders from the service.
 */
package com.pos.sdk.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosUtils;

/**
* 本类用于获取读卡器对象，配置和操作读卡器。<p>
* <p/> 获取到读卡器对象后，方可执行读卡操作
*/
public class PosCardReaderManager {
    private static final String TAG = "PosCardReaderManager";
    private static final boolean DEBUG = PosConstants.DEBUG;

    /**
     * The reader type codes are distinct single bits from 0x01 to 0x100, so several can be held in
     * one int without overlap. CARDREADER_TYPE_UNKNOW is 0 and sets no bit.
     */
    public static final int CARDREADER_TYPE_UNKNOW = 0x00;

    //----- iccard begin ------
    /// Smart Card Reader For PSAM SlotID
    public static final int CARDREADER_TYPE_PSAM     = 0x01;
    /// Smart Card Reader For ICC SlotID
    public static final int CARDREADER_TYPE_ICC      = 0x02;
    /// Memory card
    public static final int CARDREADER_TYPE_MEMORY   = 0x04;
    //----- iccard end ------

    //----- nfc begin ------
    /// nfc Reader For PICC SlotID
    public static final int CARDREADER_TYPE_PICC     = 0x08;
    /// nfc SAM Reader For MIFARE
    public static final int CARDREADER_TYPE_MIFARE   = 0x10;
    /// nfc SAM Reader For VICC
    public static final int CARDREADER_TYPE_VICC     = 0x20;
    //----- nfc end ------

    /// Se&id Card Reader
    public static final int CARDREADER_TYPE_SID      = 0x40;
    /// Magnetic Card Reader
    public static final int CARDREADER_TYPE_MAG      = 0x80;
    /// FeliCa Card Reader
    public static final int CARDREADER_TYPE_FELICA      = 0x100;

    //----- nfc baudRate begin ------
    public static final int CARDREADER_PICC_RATE_106K       = 106000;
    public static final int CARDREADER_PICC_RATE_212K       = 212000;
    public static final int CARDREADER_PICC_RATE_424K       = 424000;
    public static final int CARDREADER_PICC_RATE_848K       = 848000;

    //----- nfc cardType begin ------
    public static final int CARDREADER_PICC_CARD_TYPE_A         = 1;
    public static final int CARDREADER_PICC_CARD_TYPE_B         = 2;
    public static final int CARDREADER_PICC_CARD_TYPE_FELICA    = 3;
    public static final int CARDREADER_PICC_CARD_TYPE_MIFARE    = 4;
    public static final int CARDREADER_PICC_CARD_TYPE_VICC      = 5;

    //----- nfc remove mode begin ------
    public static final int CARDREADER_PICC_REMOVE_MODE_EMV         = 'E';
    public static final int CARDREADER_PICC_REMOVE_MODE_REMOVE      = 'R';
    public static final int CARDREADER_PICC_REMOVE_MODE_HALT        = 'H';
    public static final int CARDREADER_PICC_REMOVE_MODE_STOP        = 'S';

    //----- nfc frame mode begin ------
    public static final int CARDREADER_PICC_FRAME_MODE_NORMAL       = 9;
    public static final int CARDREADER_PICC_FRAME_MODE_SHORT        = 7;

    //----- iccard baudrate begins ---------
    public static final int CARDREADER_BAUDRATE_9600  = 0x11;
    public static final int CARDREADER_BAUDRATE_19200 = 0x12;
    public static final int CARDREADER_BAUDRATE_38400 = 0x13;
    //----- iccard baudrate ends -----------

    //----- iccard reset voltage begins ---------
    public static final int CARDREADER_VOLTAGE_50V = 0;
    public static final int CARDREADER_VOLTAGE_18V = 1;
    public static final int CARDREADER_VOLTAGE_33V = 2;
    //----- iccard reset voltage ends -----------

    //----- nfc  auto_get_rsp begins ------
    public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL       = 0; // SDK 直接返回后部分APDU,模组缓存APDU 需要应用商调用api
    public static final int CARDREADER_APDU_GET_RSP_TYPE_AUTO         = 1; // 模组处理APDU, SDK 直接接收数据
    public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL_BY_SDK = 2; // SDK处理APDU请求, 返回完整数据
    //----- nfc  auto_get_rsp ends ------

    //----- nfc baudRateTLVTag begin ------
    public static final int CARDREADER_TLV_TAG_BAUDRATE   = 0x41;
    //---- nfc baudRateTLVTag end --------

    public static final int CARDREADER_TLV_TAG_VOLTAGE   = 0x42;
    //---- Wtx TLV begin --------
    public static final int CARDREADER_TLV_TAG_WTX   = 0x43;
    //---- Wtx TLV end --------

    private static PosCardReaderManager mInstance = null;

    /**
     * Cached reader wrappers, one per reader type. Each stays null until its getter first
     * succeeds, and goes back to null when a reconnect broadcast arrives.
     */
    private PosPsamCardReader mPsamCardReader;
    private PosIccCardReader mIccCardReader;
    private PosMemoryCardReader mMemoryCardReader;
    private PosSidCardReader mSidCardReader;
    private PosMagCardReader mMagCardReader;
    private PosPiccCardReader mPiccCardReader;
    private PosMifareCardReader mMifareCardReader;
    private PosViccCardReader mViccCardReader;
    private PosFelicaCardReader mFelicaCardReader;

    /**
     * 获取读卡器管理类实例
     * @param context 上下文环境
     * @return 本类实例
     */
    public static synchronized PosCardReaderManager getDefault(Context context) {
        // Only the first caller's context is used, to register the reconnect receiver; contexts
        // passed on later calls are ignored. The method is synchronized so two threads cannot each
        // create a manager, which would register two receivers.
        if (mInstance == null)
            mInstance = new PosCardReaderManager(context);
        return mInstance;
    }

    /**
     * 获取当前设备支持的读卡器类型
     * @return CARDREADER_TYPE_UNKNOW 未知<br>
     * CARDREADER_TYPE_PSAM PSAM卡读卡器<br>
     * CARDREADER_TYPE_ICC IC卡读卡器槽<br>
     * CARDREADER_TYPE_MEMORY M1卡读卡器<br>
     * CARDREADER_TYPE_PICC  兼容非接卡读卡器<br>
     * CARDREADER_TYPE_MIFARE 非接CPU SAM卡读卡器<br>
     * CARDREADER_TYPE_SID     二代证读卡器<br>
     * CARDREADER_TYPE_MAG    磁卡读卡器<br>
     */
    public int getSupportTypes() {
        // A RemoteException is printed and 0 is returned. That is the same value as
        // CARDREADER_TYPE_UNKNOW, so a failed call looks like a device that reports no readers.
        try {
            return getService().getSupportTypes();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取PSAM卡读卡器实例对象
     * @return PSAM卡读卡器实例
     */
    public synchronized PosPsamCardReader getPsamCardReader() {
        // A failed lookup leaves the field null and the caller receives null. The failure is not
        // cached, so the next call asks the service again.
        if (mPsamCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_PSAM);
            if (cardReader != null)
                mPsamCardReader = new PosPsamCardReader(cardReader);
            else
                PosLog.e(TAG, "getPsamCardReader failed!");
        }
        return mPsamCardReader;
    }

    /**
     * 获取IC卡读卡器实例对象
     * @return IC卡读卡器实例
     */
    public synchronized PosIccCardReader getIccCardReader() {
        // Follows the same lazy pattern as the PSAM getter. Because each getter is synchronized on
        // the manager, two threads cannot both see null and build two wrappers for the same type.
        if (mIccCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_ICC);
            if (cardReader != null) {
                mIccCardReader = new PosIccCardReader(cardReader);
            } else
                PosLog.e(TAG, "getIccCardReader failed!");
        }
        return mIccCardReader;
    }

    /**
     * 获取M1卡读卡器实例对象
     * @return M1卡读卡器实例
     */
    public synchronized PosMemoryCardReader getMemoryCardReader() {
        if (mMemoryCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_MEMORY);
            if (cardReader != null)
                mMemoryCardReader = new PosMemoryCardReader(cardReader);
            else
                PosLog.e(TAG, "getMemoryCardReader failed!");
        }
        return mMemoryCardReader;
    }

    /**
     * 获取非接读卡器实例对象
     * @return 非接读卡器实例
     */
    public synchronized PosPiccCardReader getPiccCardReader() {
        if (mPiccCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_PICC);
            if (cardReader != null)
                mPiccCardReader = new PosPiccCardReader(cardReader);
            else
                PosLog.e(TAG, "getPiccCardReader failed!");
        }
        return mPiccCardReader;
    }

    /**
     * 获取非接CPU SAM卡读卡器实例对象
     * @return 非接CPU SAM卡读卡器实例
     */
    public synchronized PosMifareCardReader getMifareCardReader() {
        if (mMifareCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_MIFARE);
            if (cardReader != null)
                mMifareCardReader = new PosMifareCardReader(cardReader);
            else
                PosLog.e(TAG, "getMifareCardReader failed!");
        }
        return mMifareCardReader;
    }
    /**
     * 获取VICC卡器实例对象
     * @return VICC卡器实例
     */
    public synchronized PosViccCardReader getViccCardReader() {
        if (mViccCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_VICC);
            if (cardReader != null)
                mViccCardReader = new PosViccCardReader(cardReader);
            else
                PosLog.e(TAG, "getViccCardReader failed!");
        }
        return mViccCardReader;
    }

    /**
     * 获取二代证读卡器实例对象
     * @return 二代证读卡器实例
     */
    public synchronized PosSidCardReader getSidCardReader() {
        if (mSidCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_SID);
            if (cardReader != null)
                mSidCardReader = new PosSidCardReader(cardReader);
            else
                PosLog.e(TAG, "getSidCardReader failed!");
        }
        return mSidCardReader;
    }

    /**
     * 获取磁卡读卡器实例对象
     * @return 磁卡读卡器实例
     */
    public synchronized PosMagCardReader getMagCardReader() {
        if (mMagCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_MAG);
            if (cardReader != null)
                mMagCardReader = new PosMagCardReader(cardReader);
            else
                PosLog.e(TAG, "getMagCardReader failed!");
        }
        return mMagCardReader;
    }

    /**
     * 获取FeliCa读卡器实例对象
     * @return FeliCa读卡器实例
     */
    public synchronized PosFelicaCardReader getFelicaCardReader() {
        // The FeliCa reader uses type 0x100, the highest bit among the reader types.
        if(mFelicaCardReader == null) {
            IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_FELICA);
            if (cardReader != null)
                mFelicaCardReader = new PosFelicaCardReader(cardReader);
            else
                PosLog.e(TAG, "getFelicaCardReader failed!");
        }
        return mFelicaCardReader;
    }

    /**
     * private constructor.
     * @param ctx context
     */
    private PosCardReaderManager(Context ctx) {
        // The reconnect receiver registered here ties this singleton's caches to later service
        // reconnects. Without it, wrappers holding old binders would be returned forever.
        resetCardReader();
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.pos.action.RECONNECT_POS_SERVICE");
        ctx.registerReceiver(mReceiver, intent);
        PosUtils.checkVersion(TAG);
    }

    /**
     * Resolving the proxy on each call means a service that has re-registered under the same name
     * is picked up without any stored proxy to refresh.
     */
    private IPosCardReaderService getService() {
        return IPosCardReaderService.Stub.asInterface(
                ServiceManager.getService("com.pos.service.cardreader"));
    }

    /**
     * Returns null on RemoteException. Every getter treats null as a failure, logs it and leaves
     * its cache empty.
     */
    private IBinder getCardReaderByType(int cardReaderType) {
        try {
            return getService().getCardReaderByType(cardReaderType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Dropping every wrapper here is what makes the getters rebind, because they only fetch a
     * binder while their field is null.
     */
    private void resetCardReader() {
        mPsamCardReader = null;
        mIccCardReader = null;
        mMemoryCardReader = null;
        mPiccCardReader = null;
        mMifareCardReader = null;
        mViccCardReader = null;
        mSidCardReader = null;
        mMagCardReader = null;
        mFelicaCardReader = null;
    }

    /**
     * onReceive runs on the main thread of the registering process. The filter built in the
     * constructor holds only the reconnect action, and only that action triggers the reset.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DEBUG) PosLog.d(TAG, "onReceive:: action= " + action);
            if (action.equals("com.pos.action.RECONNECT_POS_SERVICE")) {
                resetCardReader();
            }
        }
    };
}
