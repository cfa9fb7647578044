package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

public class PosMemoryCardReader {
    private static final String TAG = "PosMemoryCardReader";

    /**
     * Card type codes sent to the service as given; the AT24Cxx group starts at 0x10, not right
     * after SLE4442.
     */
    public static final int MEMORY_CARD_TYPE_UNKNOW = 0x0;
    public static final int MEMORY_CARD_TYPE_AT88SC101 = 0x1;
    public static final int MEMORY_CARD_TYPE_AT88SC102 = 0x2;
    public static final int MEMORY_CARD_TYPE_AT88SC1604 = 0x3;
    public static final int MEMORY_CARD_TYPE_AT88SC153 = 0x4;
    public static final int MEMORY_CARD_TYPE_AT88SC1608 = 0x5;
    public static final int MEMORY_CARD_TYPE_SLE4428 = 0x6;
    public static final int MEMORY_CARD_TYPE_SLE4442 = 0x7;
    public static final int MEMORY_CARD_TYPE_AT24C01 = 0x10;
    public static final int MEMORY_CARD_TYPE_AT24C02 = 0x11;
    public static final int MEMORY_CARD_TYPE_AT24C04 = 0x12;
    public static final int MEMORY_CARD_TYPE_AT24C08 = 0x13;
    public static final int MEMORY_CARD_TYPE_AT24C16 = 0x14;
    public static final int MEMORY_CARD_TYPE_AT24C32 = 0x15;
    public static final int MEMORY_CARD_TYPE_AT24C64 = 0x16;
    public static final int MEMORY_CARD_TYPE_AT24C128 = 0x17;
    public static final int MEMORY_CARD_TYPE_AT24C256 = 0x18;
    public static final int MEMORY_CARD_TYPE_AT24C512 = 0x19;

    public static final int AT88SC101_ZONE_TYPE_FZ = 0x0;
    public static final int AT88SC101_ZONE_TYPE_IZ = 0x1;
    public static final int AT88SC101_ZONE_TYPE_SC = 0x2;
    public static final int AT88SC101_ZONE_TYPE_SCAC = 0x3;
    public static final int AT88SC101_ZONE_TYPE_CPZ = 0x4;
    public static final int AT88SC101_ZONE_TYPE_AZ1 = 0x5;
    public static final int AT88SC101_ZONE_TYPE_EZ1 = 0x6;
    public static final int AT88SC101_ZONE_TYPE_EC = 0x7;
    public static final int AT88SC101_ZONE_TYPE_MTZ = 0x8;
    public static final int AT88SC101_OP_FLAG_SL1 = 0x0;
    public static final int AT88SC101_OP_FLAG_SL2 = 0x1;
    public static final int AT88SC101_SP_FLAG_LSB = 0x0;
    public static final int AT88SC101_SP_FLAG_MSB = 0x1;

    public static final int AT88SC102_ZONE_TYPE_FZ = 0x0;
    public static final int AT88SC102_ZONE_TYPE_IZ = 0x1;
    public static final int AT88SC102_ZONE_TYPE_SC = 0x2;
    public static final int AT88SC102_ZONE_TYPE_SCAC = 0x3;
    public static final int AT88SC102_ZONE_TYPE_CPZ = 0x4;
    public static final int AT88SC102_ZONE_TYPE_AZ1 = 0x5;
    public static final int AT88SC102_ZONE_TYPE_EZ1 = 0x6;
    public static final int AT88SC102_ZONE_TYPE_AZ2 = 0x7;
    public static final int AT88SC102_ZONE_TYPE_EZ2 = 0x8;
    public static final int AT88SC102_ZONE_TYPE_EC = 0x9;
    public static final int AT88SC102_ZONE_TYPE_MTZ = 0xa;
    public static final int AT88SC102_OP_FLAG_SL1 = 0x0;
    public static final int AT88SC102_OP_FLAG_SL2 = 0x1;
    public static final int AT88SC102_SP_FLAG_LSB = 0x0;
    public static final int AT88SC102_SP_FLAG_MSB = 0x1;

    public static final int AT88SC1604_ZONE_TYPE_FZ = 0x0;
    public static final int AT88SC1604_ZONE_TYPE_IZ = 0x1;
    public static final int AT88SC1604_ZONE_TYPE_SC = 0x2;
    public static final int AT88SC1604_ZONE_TYPE_SCAC = 0x3;
    public static final int AT88SC1604_ZONE_TYPE_CPZ = 0x4;
    public static final int AT88SC1604_ZONE_TYPE_SC1 = 0x5;
    public static final int AT88SC1604_ZONE_TYPE_S1AC = 0x6;
    /**
     * AT88SC1604 zone codes are not in declaration order; AZ1 is 0x9 after EZ1 0x7 and E1AC 0x8.
     * The numeric values are what the service receives, so keep them as they are.
     */
    public static final int AT88SC1604_ZONE_TYPE_AZ1 = 0x9;
    public static final int AT88SC1604_ZONE_TYPE_EZ1 = 0x7;
    public static final int AT88SC1604_ZONE_TYPE_E1AC = 0x8;
    public static final int AT88SC1604_ZONE_TYPE_SC2 = 0xa;
    public static final int AT88SC1604_ZONE_TYPE_AZ2 = 0xd;
    public static final int AT88SC1604_ZONE_TYPE_EZ2 = 0xb;
    public static final int AT88SC1604_ZONE_TYPE_E2AC = 0xc;
    public static final int AT88SC1604_ZONE_TYPE_SC3 = 0xe;
    public static final int AT88SC1604_ZONE_TYPE_AZ3 = 0x11;
    public static final int AT88SC1604_ZONE_TYPE_EZ3 = 0xf;
    public static final int AT88SC1604_ZONE_TYPE_E3AC = 0x10;
    public static final int AT88SC1604_ZONE_TYPE_SC4 = 0x12;
    public static final int AT88SC1604_ZONE_TYPE_AZ4 = 0x15;
    public static final int AT88SC1604_ZONE_TYPE_EZ4 = 0x13;
    public static final int AT88SC1604_ZONE_TYPE_E4AC = 0x14;
    public static final int AT88SC1604_ZONE_TYPE_MTZ = 0x16;
    public static final int AT88SC1604_OP_FLAG_SL1 = 0x0;
    public static final int AT88SC1604_OP_FLAG_SL2 = 0x1;
    public static final int AT88SC1604_SP_FLAG_LSB = 0x0;
    public static final int AT88SC1604_SP_FLAG_MSB = 0x1;

    public static final int AT88SC153_ZONE_TYPE_UZ0 = 0x0;
    public static final int AT88SC153_ZONE_TYPE_UZ1 = 0x1;
    public static final int AT88SC153_ZONE_TYPE_UZ2 = 0x2;
    public static final int AT88SC153_ZONE_TYPE_CZ = 0x3;
    public static final int AT88SC153_ZONE_TYPE_AZ = 0x4;
    public static final int AT88SC153_ZONE_TYPE_FZ = 0x5;
    public static final int AT88SC153_OP_FLAG_PW_R = 0x0;
    public static final int AT88SC153_OP_FLAG_PW_W = 0x1;

    public static final int AT88SC1608_ZONE_TYPE_UZ0 = 0x0;
    public static final int AT88SC1608_ZONE_TYPE_UZ1 = 0x1;
    public static final int AT88SC1608_ZONE_TYPE_UZ2 = 0x2;
    public static final int AT88SC1608_ZONE_TYPE_UZ3 = 0x3;
    public static final int AT88SC1608_ZONE_TYPE_UZ4 = 0x4;
    public static final int AT88SC1608_ZONE_TYPE_UZ5 = 0x5;
    public static final int AT88SC1608_ZONE_TYPE_UZ6 = 0x6;
    public static final int AT88SC1608_ZONE_TYPE_UZ7 = 0x7;
    public static final int AT88SC1608_ZONE_TYPE_CZ = 0x8;
    public static final int AT88SC1608_ZONE_TYPE_AZ = 0x9;
    public static final int AT88SC1608_ZONE_TYPE_FZ = 0xa;
    public static final int AT88SC1608_OP_FLAG_PW_R = 0x0;
    public static final int AT88SC1608_OP_FLAG_PW_W = 0x1;

    public static final int SLE4442_ZONE_TYPE_MZ = 0x0;
    public static final int SLE4442_ZONE_TYPE_PZ = 0x1;
    public static final int SLE4442_ZONE_TYPE_SZ = 0x2;

    /**
     * Unlike the other op flags, the SLE4428 flags start at 1, so the 0 default used by the short
     * overloads matches neither of them.
     */
    public static final int SLE4428_OP_FLAG_RW = 0x01; // Operation read/write without Write Protect(WP). 
    public static final int SLE4428_OP_FLAG_RW_WITH_BP = 0x02; // Operation read/write with Write Protect(WP).

    private IPosMemoryCardReaderImpl mCardReader;
    private int mCardType;
    private boolean mDeviceOpened;
    private IBinder mCb;

    /**
     * The reader starts closed with SLE4442 as the card type, so the short overloads target
     * SLE4442 until setCardType or a successful open changes it. The same Binder token is handed
     * to the service on open and on close for the life of this object.
     */
    protected PosMemoryCardReader(IBinder binder) {
        mCardReader = IPosMemoryCardReaderImpl.Stub.asInterface(binder);
        mCardType = PosMemoryCardReader.MEMORY_CARD_TYPE_SLE4442;
        mDeviceOpened = false;
        // One token per reader instance: open and close pass this same object, so replacing it
        // between the two calls would give close a token the service never saw on open.
        mCb = new Binder();
    }

    /**
     * Gets the supported card types.
     *
     * @return the supported card types as reported by the reader service, -1 on error.
     */
    public int getSupportCardType() {
        // asInterface yields null for a null binder, so every entry point fails fast with this
        // exception rather than returning an error code.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        // -1 is returned both when the remote call throws and when the service itself reports -1,
        // so callers cannot tell the two apart.
        int result = -1;
        try {
            result = mCardReader.getSupportCardType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Detect if the special card type is support.
     *
     * @param cardType use to detect if it is supported, this type must be one of MEMORY_CARD_TYPE_XXX defines.
     * @return true when it is support, otherwise it will return false.
     */
    public boolean isSupportCardType(int cardType) {
        // A RemoteException is swallowed and reported as "not supported".
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        boolean result = false;
        try {
            result = mCardReader.isSupportCardType(cardType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set card type.
     *
     * @param cardType which card type will be set, this type must be one of MEMORY_CARD_TYPE_XXX defines.
     * @see PosMemoryCardReader#open(int, com.pos.sdk.utils.PosByteArray)
     */
    public synchronized void setCardType(int cardType) {
        // Only the stored default changes. No service call is made, and an already opened session
        // is not reopened with the new type.
        mCardType = cardType;
    }

    /**
     * Opens and initializes the card reader.
     * This method has the same effection as {@link #open(int, PosByteArray)} with the last given cardType by {@link #setCardType(int)}.
     *
     * @return 0 if open successfully.
     * @see PosMemoryCardReader#setCardType(int)
     */
    public int open() {
        // Passes a null reset buffer; the service receives null as the reset argument.
        return open(mCardType, null);
    }

    /**
     * Opens and initializes the card reader.
     * This method has the same effection as {@link #open(int, PosByteArray)} with the last given cardType by {@link #setCardType(int)}.
     *
     * @param reset input param passed to the reader service on open.
     * @return 0 if open successfully.
     * @see PosMemoryCardReader#setCardType(int)
     */
    public int open(PosByteArray reset) {
        return open(mCardType, reset);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#open()}.
     *
     * @param cardType the card type to open, this type must be one of MEMORY_CARD_TYPE_XXX defines.
     * @param reset input param passed to the reader service on open.
     * @return 0 if open successfully.
     */
    public int open(int cardType, PosByteArray reset) {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        // A second open without a close is refused locally and never reaches the service, so the
        // card type of the open session stays as it was.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }
        int result = -1;
        try {
            // The reader's callback token goes with the open so the service can pair it with the
            // later close.
            result = mCardReader.open(cardType, reset, mCb);
            // Only a result of exactly 0 counts as opened; any other value, including positive
            // ones, leaves the reader closed.
            mDeviceOpened = (result == 0);
            // The stored type follows the opened card only on success, so a failed open(int, ...)
            // does not change the default used by the short overloads.
            if (mDeviceOpened) mCardType = cardType;
        } catch (RemoteException e) {
            // On a RemoteException the opened flag keeps its previous value (false here) and -1 is
            // returned.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Close and release resource of the card reader .
     *
     * @return 0 if success, otherwise an error code (-1 if the device is not opened).
     */
    public int close() {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        // Closing an unopened reader is refused locally with -1 and never reaches the service.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }
        int result = -1;
        try {
            result = mCardReader.close(mCb);
            // If the service reports a nonzero result the reader stays marked open, so close can
            // be retried; a RemoteException also leaves it open.
            mDeviceOpened = (result == 0) ? false : true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Read the data of the card, this method has the same effection as {@link #read(int, int, int, int, int, int, com.pos.sdk.utils.PosByteArray)}
     * with the last given cardType by {@link #setCardType(int)}.
     *
     * @param offset offset of the first param is input param, it is used to locate the start to read data.
     * @param readLen read how much data.
     * @param readData output param, data returned from card.
     * @return how much data has been read, -1 when error.
     * @see PosMemoryCardReader#setCardType(int)
     */
    public int read(int offset, int readLen, PosByteArray readData) {
        // All defaults here are the AT88SC101 constants, each of which is 0. They are passed
        // whatever the current card type is, so for other card types this means 0 for the op flag,
        // the special flag and the zone.
        return read(mCardType, AT88SC101_OP_FLAG_SL1, offset, readLen, AT88SC101_SP_FLAG_LSB, AT88SC101_ZONE_TYPE_FZ, readData);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#read(int, int, com.pos.sdk.utils.PosByteArray)}
     *
     * @param opFlag Operation flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode. This flag value must be
     *            one of below values.
     * @param offset offset of the first param is input param, it is used to locate the start to read data .
     * @param readLen read how much data .
     * @param readData output param, data returned from card.
     * @return how much data has been read, -1 when error.
     */
    public int read(int opFlag, int offset, int readLen, PosByteArray readData) {
        // spFlag and zoneType default to 0 through the AT88SC101 constants, regardless of the
        // current card type.
        return read(mCardType, opFlag, offset, readLen, AT88SC101_SP_FLAG_LSB, AT88SC101_ZONE_TYPE_FZ, readData);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#read(int, int, int, com.pos.sdk.utils.PosByteArray)}
     *
     * @param spFlag special flag, it is used to distinguish LSB/MSB in p-user reset mode. This flag value must be one of below values.
     * @param zoneType The zone type that user want to get. This flag value must be one of below values.
     * @see #AT88SC101_SP_FLAG_LSB
     * @see #AT88SC101_SP_FLAG_MSB
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_SC
     * @see #AT88SC101_ZONE_TYPE_SCAC
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC101_ZONE_TYPE_EC
     * @see #AT88SC101_ZONE_TYPE_MTZ
     */
    public int read(int opFlag, int offset, int readLen, int spFlag, int zoneType, PosByteArray readData) {
        // cardType comes from the stored default, which setCardType or a successful open sets.
        return read(mCardType, opFlag, offset, readLen, spFlag, zoneType, readData);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#read(int, int, com.pos.sdk.utils.PosByteArray)}
     *
     * @param cardType This flag is used to identify the current card type accurately, this type must be one of MEMORY_CARD_TYPE_XXX defines.
     * @param opFlag Operation flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode. This flag value must be
     *            one of below values.
     * @param offset offset of the first param is input param, it is used to locate the start to read data .
     * @param readLen read how much data .
     * @param spFlag special flag, it is used to distinguish LSB/MSB in p-user reset mode. This flag value must be one of below values.
     * @param zoneType The zone type that user want to get. This flag value must be one of below values.
     * @see #AT88SC101_OP_FLAG_SL1
     * @see #AT88SC101_OP_FLAG_SL2
     * @see #AT88SC101_SP_FLAG_LSB
     * @see #AT88SC101_SP_FLAG_MSB
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_SC
     * @see #AT88SC101_ZONE_TYPE_SCAC
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC101_ZONE_TYPE_EC
     * @see #AT88SC101_ZONE_TYPE_MTZ
     * @see #AT88SC102_OP_FLAG_SL1
     * @see #AT88SC102_OP_FLAG_SL2
     * @see #AT88SC102_SP_FLAG_LSB
     * @see #AT88SC102_SP_FLAG_MSB
     * @see #AT88SC102_ZONE_TYPE_FZ
     * @see #AT88SC102_ZONE_TYPE_IZ
     * @see #AT88SC102_ZONE_TYPE_CPZ
     * @see #AT88SC102_ZONE_TYPE_SC
     * @see #AT88SC102_ZONE_TYPE_SCAC
     * @see #AT88SC102_ZONE_TYPE_AZ1
     * @see #AT88SC102_ZONE_TYPE_EZ1
     * @see #AT88SC102_ZONE_TYPE_EC
     * @see #AT88SC102_ZONE_TYPE_MTZ
     * @see #AT88SC1604_OP_FLAG_SL1
     * @see #AT88SC1604_OP_FLAG_SL2
     * @see #AT88SC1604_SP_FLAG_LSB
     * @see #AT88SC1604_SP_FLAG_MSB
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_SC
     * @see #AT88SC1604_ZONE_TYPE_SCAC
     * @see #AT88SC1604_ZONE_TYPE_SC1
     * @see #AT88SC1604_ZONE_TYPE_S1AC
     * @see #AT88SC1604_ZONE_TYPE_SC2
     * @see #AT88SC1604_ZONE_TYPE_SC3
     * @see #AT88SC1604_ZONE_TYPE_SC4
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_AZ2
     * @see #AT88SC1604_ZONE_TYPE_AZ3
     * @see #AT88SC1604_ZONE_TYPE_AZ4
     * @see #AT88SC1604_ZONE_TYPE_MTZ
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC1604_ZONE_TYPE_E2AC
     * @see #AT88SC1604_ZONE_TYPE_E3AC
     * @see #AT88SC1604_ZONE_TYPE_E4AC
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_UZ2
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC153_ZONE_TYPE_FZ
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_CZ
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_FZ
     * @see #SLE4442_ZONE_TYPE_MZ
     * @see #SLE4442_ZONE_TYPE_PZ
     * @see #SLE4442_ZONE_TYPE_SZ
     */
    public int read(int cardType, int opFlag, int offset, int readLen, int spFlag, int zoneType, PosByteArray readData) {
        // Unlike status and getSupportCardType, data operations need an opened reader and return
        // -1 before any remote call otherwise.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "read:: device is not opened!");
            return -1;
        }
        int result = -1;
        try {
            // readData is filled by the service; on a local -1 return it is left untouched.
            result = mCardReader.read(cardType, opFlag, offset, readLen, spFlag, zoneType, readData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write the data to the card, this method has the same effection as {@link #write(int, int, int, int, int, byte[])}
     * with the last given cardType by {@link #setCardType(int)}.
     *
     * @param offset The first param is input parameter, it is used to locate the start to write data.
     * @param data The second param is input parameter, it is used to specified which data should be written to card.
     * @return 0 if write successfully.
     *
     * @see #setCardType(int)
     */
    public int write(int offset, byte[] data) {
        // Same 0 defaults as read(int, int, PosByteArray): op flag, special flag and zone are all
        // 0 through the AT88SC101 constants, for any card type.
        return write(mCardType, AT88SC101_OP_FLAG_SL1, offset, AT88SC101_SP_FLAG_LSB, AT88SC101_ZONE_TYPE_FZ, data);
    }

    /**
     * This overwrite method is similar to  {@link #write(int, byte[])} with another opFlag param.
     *
     * @param opFlag Operation flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode. This flag value must be
     *            one of below values.
     * @param offset The first param is input parameter, it is used to locate the start to write data.
     * @param data The second param is input parameter, it is used to specified which data should be written to card.
     * @see {@link #AT88SC101_OP_FLAG_SL1}
     * @see {@link #AT88SC101_OP_FLAG_SL2}
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC101_ZONE_TYPE_EC
     * @see #AT88SC1604_OP_FLAG_SL1
     * @see #AT88SC1604_OP_FLAG_SL2
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC153_OP_FLAG_PW_R
     * @see #AT88SC153_OP_FLAG_PW_W
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_UZ2
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC1608_OP_FLAG_PW_R
     * @see #AT88SC1608_OP_FLAG_PW_W
     * @see #SLE4428_OP_FLAG_RW
     * @see #SLE4428_OP_FLAG_RW_WITH_BP
     * @see #SLE4442_ZONE_TYPE_MZ
     * @see #SLE4442_ZONE_TYPE_PZ
     */
    public int write(int opFlag, int offset, byte[] data) {
        // spFlag and zoneType default to 0 through the AT88SC101 constants.
        return write(mCardType, opFlag, offset, AT88SC101_SP_FLAG_LSB, AT88SC101_ZONE_TYPE_FZ, data);
    }

    /**
     * This overwrite method is similar to  {@link #write(int, int, byte[])} with another spFlag and zoneType param.
     *
     * @param spFlag special flag, it is used to distinguish LSB/MSB in p-user reset mode. This flag value must be one of below values.
     * @param zoneType The zone type that user want to get. This flag value must be one of below values.
     * @see #AT88SC101_SP_FLAG_LSB
     * @see #AT88SC101_SP_FLAG_MSB
     * @see #AT88SC1604_SP_FLAG_LSB
     * @see #AT88SC1604_SP_FLAG_MSB
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC101_ZONE_TYPE_EC
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC1604_ZONE_TYPE_SC2
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_UZ2
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #SLE4442_ZONE_TYPE_MZ
     * @see #SLE4442_ZONE_TYPE_PZ
     * @see #SLE4442_ZONE_TYPE_SZ
     */
    public int write(int opFlag, int offset, int spFlag, int zoneType, byte[] data) {
        return write(mCardType, opFlag, offset, spFlag, zoneType, data);
    }

    /**
     * This overwrite method is similar to  {@link #write(int, int, int, int, byte[])} with another cardType param.
     *
     * @param cardType This flag is used to identify the current card type accurately, this type must be one of MEMORY_CARD_TYPE_XXX defines.
     * @param opFlag Operation flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode. This flag value must be
     *            one of below values.
     * @param offset The first param is input parameter, it is used to locate the start to write data.
     * @param spFlag special flag, it is used to distinguish LSB/MSB in p-user reset mode. This flag value must be one of below values.
     * @param zoneType The zone type that user want to get. This flag value must be one of below values.
     * @param data The second param is input parameter, it is used to specified which data should be written to card.
     * @see {@link #write(int, int, int, int, byte[])}
     * @see #AT88SC101_OP_FLAG_SL1
     * @see #AT88SC101_OP_FLAG_SL2
     * @see #AT88SC101_SP_FLAG_LSB
     * @see #AT88SC101_SP_FLAG_MSB
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC101_ZONE_TYPE_EC
     * @see #AT88SC102_OP_FLAG_SL1
     * @see #AT88SC102_OP_FLAG_SL2
     * @see #AT88SC102_SP_FLAG_LSB
     * @see #AT88SC102_SP_FLAG_MSB
     * @see #AT88SC102_ZONE_TYPE_FZ
     * @see #AT88SC102_ZONE_TYPE_IZ
     * @see #AT88SC102_ZONE_TYPE_CPZ
     * @see #AT88SC102_ZONE_TYPE_AZ1
     * @see #AT88SC102_ZONE_TYPE_EZ1
     * @see #AT88SC102_ZONE_TYPE_AZ2
     * @see #AT88SC102_ZONE_TYPE_EZ2
     * @see #AT88SC102_ZONE_TYPE_EC
     * @see #AT88SC1604_OP_FLAG_SL1
     * @see #AT88SC1604_OP_FLAG_SL2
     * @see #AT88SC1604_SP_FLAG_LSB
     * @see #AT88SC1604_SP_FLAG_MSB
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_SC1
     * @see #AT88SC1604_ZONE_TYPE_S1AC
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC1604_ZONE_TYPE_SC2
     * @see #AT88SC1604_ZONE_TYPE_AZ2
     * @see #AT88SC1604_ZONE_TYPE_EZ2
     * @see #AT88SC1604_ZONE_TYPE_E2AC
     * @see #AT88SC1604_ZONE_TYPE_SC3
     * @see #AT88SC1604_ZONE_TYPE_AZ3
     * @see #AT88SC1604_ZONE_TYPE_EZ3
     * @see #AT88SC1604_ZONE_TYPE_E3AC
     * @see #AT88SC1604_ZONE_TYPE_SC4
     * @see #AT88SC1604_ZONE_TYPE_AZ4
     * @see #AT88SC153_OP_FLAG_PW_R
     * @see #AT88SC153_OP_FLAG_PW_W
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_UZ2
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC1608_OP_FLAG_PW_R
     * @see #AT88SC1608_OP_FLAG_PW_W
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_CZ
     * @see #SLE4428_OP_FLAG_RW
     * @see #SLE4428_OP_FLAG_RW_WITH_BP
     * @see #SLE4442_ZONE_TYPE_MZ
     * @see #SLE4442_ZONE_TYPE_PZ
     */
    public int write(int cardType, int opFlag, int offset, int spFlag, int zoneType, byte[] data) {
        // Refused with -1 before any remote call when the reader is not open; data is passed to
        // the service as given, with no local length check.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "write:: device is not opened!");
            return -1;
        }
        int result = -1;
        try {
            result = mCardReader.write(cardType, opFlag, offset, spFlag, zoneType, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Performs verification of password, which is necessary before non-volatile memory operations.
     * Delegates to {@link #verify(int, byte[])} with the last given cardType by {@link #setCardType(int)} as first argument.
     *
     * @param data The first param is input parameter, it is used to specified which password should be verified.
     * @return 0 if verify successfully.
     * @see #setCardType(int)
     * @see #verify(int, byte[])
     */
    public int verify(byte[] data) {
        return verify(mCardType, data);
    }

    /**
     * Performs verification of password, which is necessary before non-volatile memory operations.
     *
     * @param zoneType the zone type use to select the wanted Pxx for specified zone Y. This flag value must be one of below values.
     * @param data The first param is input parameter, it is used to specified which password should be verified.
     * @return 0 if verify successfully.
     * @see #setCardType(int)
     * @see #verify(byte[])
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_S1AC
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_CZ
     */
    public int verify(int zoneType, byte[] data) {
        // The two zeros fill opFlag and pLength of the five-argument verify;
        // arguments are bound by position in verify(cardType, opFlag, zoneType, pLength, pBuffer).
        return verify(mCardType, 0, zoneType, 0, data);
    }

    /**
     * This overwrite method is similar to  {@link #verify(int, byte[])} with another opFlag and pLength param.
     *
     * @param opFlag is operate flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode or password mode.
     * @param zoneType the zone type use to select the wanted Pxx for specified zone Y.
     * @param pLength Specified the length of the password for verification.
     * @param data The first param is input parameter, it is used to specified which password should be verified.
     * @see #setCardType(int)
     * @see #verify(byte[])
     * @see {@link #AT88SC101_OP_FLAG_SL1}
     * @see {@link #AT88SC101_OP_FLAG_SL2}
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #SLE4442_ZONE_TYPE_MZ
     * @see #SLE4442_ZONE_TYPE_PZ
     */
    public int verify(int opFlag, int zoneType, int pLength, byte[] data) {
        return verify(mCardType, opFlag, zoneType, pLength, data);
    }

    /**
     * This overwrite method is similar to  {@link #verify(int, int, int, byte[])} with another cardType param.
     *
     * @param cardType This flag is used to identify the current card type accurately.
     * @param opFlag is operate flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode or password mode.
     * @param zoneType zoneType the zone type use to select the wanted Pxx for specified zone Y.
     * @param pLength Specified the length of the password for verification.
     * @param pBuffer The first param is input parameter, it is used to specified which password should be verified.
     * @return 0 if verify successfully.
     * @see #setCardType(int)
     * @see #verify(int, byte[])
     * @see #verify(byte[])
     * @see #verify(int, int, int, byte[])
     * @see {@link #AT88SC101_OP_FLAG_SL1}
     * @see {@link #AT88SC101_OP_FLAG_SL2}
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC102_OP_FLAG_SL1
     * @see #AT88SC102_OP_FLAG_SL2
     * @see #AT88SC102_ZONE_TYPE_FZ
     * @see #AT88SC102_ZONE_TYPE_IZ
     * @see #AT88SC102_ZONE_TYPE_CPZ
     * @see #AT88SC102_ZONE_TYPE_AZ1
     * @see #AT88SC102_ZONE_TYPE_EZ1
     * @see #AT88SC102_ZONE_TYPE_AZ2
     * @see #AT88SC102_ZONE_TYPE_EZ2
     * @see #AT88SC1604_OP_FLAG_SL1
     * @see #AT88SC1604_OP_FLAG_SL2
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_S1AC
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC1604_ZONE_TYPE_AZ2
     * @see #AT88SC1604_ZONE_TYPE_EZ2
     * @see #AT88SC1604_ZONE_TYPE_E2AC
     * @see #AT88SC1604_ZONE_TYPE_AZ3
     * @see #AT88SC1604_ZONE_TYPE_EZ3
     * @see #AT88SC1604_ZONE_TYPE_E3AC
     * @see #AT88SC1604_ZONE_TYPE_AZ4
     * @see #AT88SC1604_ZONE_TYPE_EZ4
     * @see #AT88SC1604_ZONE_TYPE_E4AC
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_CZ
     */
    public int verify(int cardType, int opFlag, int zoneType, int pLength, byte[] pBuffer) {
        // Refused with -1 before any remote call when the reader is not open.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "verify:: device is not opened!");
            return -1;
        }
        int result = -1;
        try {
            result = mCardReader.verify(cardType, opFlag, zoneType, pLength, pBuffer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The password update function.
     * Delegates to {@link #update(int, byte[])} with the last given cardType by {@link #setCardType(int)} as first argument.
     *
     * @param data The first param is input parameter, it is used to specified which data to update.
     * @return return value.0 if update successfully, otherwise returns -1 if failed.
     * @see #setCardType(int)
     * @see #update(int, byte[])
     */
    public int update(byte[] data) {
        return update(mCardType, data);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#update(byte[])}
     *
     * @param zoneType the zone type use to select the wanted Pxx.
     * @param data The first param is input parameter, it is used to specified which data to update.
     * @return return value. 0 if update successfully, otherwise returns -1 if failed.
     * @see #setCardType(int)
     * @see #update(byte[])
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_S1AC
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_CZ
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_FZ
     */
    public int update(int zoneType, byte[] data) {
        // Parameter order for update is cardType, zoneType, opFlag, pLength, which differs from
        // verify and pac where opFlag comes before zoneType.
        return update(mCardType, zoneType, 0, 0, data);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#update(int, byte[])} with another opFlag and pLength param.
     *
     * @param zoneType the zone type use to select the wanted Pxx for specified zone Y.
     * @param opFlag is operate flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode or password mode.
     * @param pLength Specified the length of the password for update.
     * @param data Input param. Specified which data to update.
     * @return return value.0 means success, other means failed.
     * @see #setCardType(int)
     * @see #update(int, int, int, int, byte[])
     */
    public int update(int zoneType, int opFlag, int pLength, byte[] data) {
        // Order kept as zoneType then opFlag to match the five-argument update.
        return update(mCardType, zoneType, opFlag, pLength, data);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#update(int, int, int, byte[])} with another cardType param.
     *
     * @param cardType This flag is used to identify the current card type accurately, this type must be one of MEMORY_CARD_TYPE_XXX defines.
     * @param zoneType the zone type use to select the wanted Pxx for specified zone Y.
     * @param opFlag is operate flag, it is used to ignore or not ignore the write protect (WP/DER) in PIN mode or password mode.
     * @param pLength Specified the length of the password for update.
     * @param pBuffer Input param. Specified which data to update.
     * @return return value.0 means success, other means failed.
     * @see #setCardType(int)
     * @see #update(byte[])
     * @see #update(int, byte[])
     * @see {@link #AT88SC101_OP_FLAG_SL1}
     * @see {@link #AT88SC101_OP_FLAG_SL2}
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC102_OP_FLAG_SL1
     * @see #AT88SC102_OP_FLAG_SL2
     * @see #AT88SC102_ZONE_TYPE_FZ
     * @see #AT88SC102_ZONE_TYPE_IZ
     * @see #AT88SC102_ZONE_TYPE_CPZ
     * @see #AT88SC102_ZONE_TYPE_AZ1
     * @see #AT88SC102_ZONE_TYPE_EZ1
     * @see #AT88SC102_ZONE_TYPE_AZ2
     * @see #AT88SC102_ZONE_TYPE_EZ2
     * @see #AT88SC1604_OP_FLAG_SL1
     * @see #AT88SC1604_OP_FLAG_SL2
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_S1AC
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC1604_ZONE_TYPE_AZ2
     * @see #AT88SC1604_ZONE_TYPE_EZ2
     * @see #AT88SC1604_ZONE_TYPE_E2AC
     * @see #AT88SC1604_ZONE_TYPE_AZ3
     * @see #AT88SC1604_ZONE_TYPE_EZ3
     * @see #AT88SC1604_ZONE_TYPE_E3AC
     * @see #AT88SC1604_ZONE_TYPE_AZ4
     * @see #AT88SC1604_ZONE_TYPE_EZ4
     * @see #AT88SC1604_ZONE_TYPE_E4AC
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_OP_FLAG_PW_R
     * @see #AT88SC1608_OP_FLAG_PW_W
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_CZ
     */
    public int update(int cardType, int zoneType, int opFlag, int pLength, byte[] pBuffer) {
        // Refused with -1 before any remote call when the reader is not open.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "update:: device is not opened!");
            return -1;
        }
        int result = -1;
        try {
            result = mCardReader.update(cardType, zoneType, opFlag, pLength, pBuffer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Perform the PAC function.
     *
     * @param data output param, data returned from card.
     * @return 0 means pac success.
     * @see #setCardType(int)
     * @see {@link #pac(int, int, int, int, com.pos.sdk.utils.PosByteArray)}.
     */
    public int pac(PosByteArray data) {
        // AT88SC153_ZONE_TYPE_UZ0 is 0, so every int after the card type is 0 here.
        return pac(mCardType, AT88SC153_ZONE_TYPE_UZ0, 0, 0, data);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#pac(com.pos.sdk.utils.PosByteArray)}
     *
     * @param zoneType the zone type use to select the wanted Pxx.
     * @param data output param, data returned from card.
     * @return 0 means pac success.
     * @see #setCardType(int)
     * @see {@link #pac(int, int, int, int, com.pos.sdk.utils.PosByteArray)}.
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_CZ
     * @see #SLE4442_ZONE_TYPE_MZ
     * @see #SLE4442_ZONE_TYPE_PZ
     */
    public int pac(int zoneType, PosByteArray data) {
        // Arguments are bound by position in pac(cardType, opFlag, zoneType, pLength, pBuffer).
        return pac(mCardType, 0, zoneType, 0, data);
    }

    /**
     * This overloaded method is similar to {@link PosMemoryCardReader#pac(int, com.pos.sdk.utils.PosByteArray)}
     *
     * @param opFlag is operate flag, it is used to ignore or not ignore the write protect (WP/DER) in password mode.
     * @param zoneType the zone type use to select the wanted Pxx for specified zone Y.
     * @param pLength The length of data.
     * @param data output param, data returned from card.
     * @return 0 means pac success.
     * @see {@link #pac(int, int, int, int, com.pos.sdk.utils.PosByteArray)}.
     * @see #setCardType(int)
     * @see #AT88SC153_OP_FLAG_PW_R
     * @see #AT88SC153_OP_FLAG_PW_W
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_OP_FLAG_PW_R
     * @see #AT88SC1608_OP_FLAG_PW_W
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_CZ
     */
    public int pac(int opFlag, int zoneType, int pLength, PosByteArray data) {
        return pac(mCardType, opFlag, zoneType, pLength, data);
    }

    /**
     * This overloaded method is similar to {@link #pac(int, int, int, com.pos.sdk.utils.PosByteArray)}.
     *
     * @param cardType This flag is used to identify the current card type accurately.
     * @param opFlag is operate flag, it is used to ignore or not ignore the write protect (WP/DER) in password mode.
     * @param zoneType zoneType the zone type use to select the wanted Pxx for specified zone Y.
     * @param pLength The length of data.
     * @param pBuffer output param, receives the PAC function result returned from card.
     * @return 0 means pac success.
     * @see #setCardType(int)
     * @see #pac(PosByteArray)
     * @see #pac(int, PosByteArray)
     * @see {@link #AT88SC101_OP_FLAG_SL1}
     * @see {@link #AT88SC101_OP_FLAG_SL2}
     * @see #AT88SC101_ZONE_TYPE_FZ
     * @see #AT88SC101_ZONE_TYPE_IZ
     * @see #AT88SC101_ZONE_TYPE_CPZ
     * @see #AT88SC101_ZONE_TYPE_AZ1
     * @see #AT88SC101_ZONE_TYPE_EZ1
     * @see #AT88SC102_OP_FLAG_SL1
     * @see #AT88SC102_OP_FLAG_SL2
     * @see #AT88SC102_ZONE_TYPE_FZ
     * @see #AT88SC102_ZONE_TYPE_IZ
     * @see #AT88SC102_ZONE_TYPE_CPZ
     * @see #AT88SC102_ZONE_TYPE_AZ1
     * @see #AT88SC102_ZONE_TYPE_EZ1
     * @see #AT88SC102_ZONE_TYPE_AZ2
     * @see #AT88SC102_ZONE_TYPE_EZ2
     * @see #AT88SC1604_OP_FLAG_SL1
     * @see #AT88SC1604_OP_FLAG_SL2
     * @see #AT88SC1604_ZONE_TYPE_FZ
     * @see #AT88SC1604_ZONE_TYPE_IZ
     * @see #AT88SC1604_ZONE_TYPE_CPZ
     * @see #AT88SC1604_ZONE_TYPE_SC1
     * @see #AT88SC1604_ZONE_TYPE_S1AC
     * @see #AT88SC1604_ZONE_TYPE_AZ1
     * @see #AT88SC1604_ZONE_TYPE_EZ1
     * @see #AT88SC1604_ZONE_TYPE_E1AC
     * @see #AT88SC1604_ZONE_TYPE_SC2
     * @see #AT88SC1604_ZONE_TYPE_AZ2
     * @see #AT88SC1604_ZONE_TYPE_EZ2
     * @see #AT88SC1604_ZONE_TYPE_E2AC
     * @see #AT88SC1604_ZONE_TYPE_SC3
     * @see #AT88SC1604_ZONE_TYPE_AZ3
     * @see #AT88SC1604_ZONE_TYPE_EZ3
     * @see #AT88SC1604_ZONE_TYPE_E3AC
     * @see #AT88SC1604_ZONE_TYPE_SC4
     * @see #AT88SC1604_ZONE_TYPE_AZ4
     * @see #AT88SC1604_ZONE_TYPE_EZ4
     * @see #AT88SC1604_ZONE_TYPE_E4AC
     * @see #AT88SC153_OP_FLAG_PW_R
     * @see #AT88SC153_OP_FLAG_PW_W
     * @see #AT88SC153_ZONE_TYPE_UZ0
     * @see #AT88SC153_ZONE_TYPE_UZ1
     * @see #AT88SC153_ZONE_TYPE_CZ
     * @see #AT88SC153_ZONE_TYPE_AZ
     * @see #AT88SC1608_OP_FLAG_PW_R
     * @see #AT88SC1608_OP_FLAG_PW_W
     * @see #AT88SC1608_ZONE_TYPE_UZ0
     * @see #AT88SC1608_ZONE_TYPE_UZ1
     * @see #AT88SC1608_ZONE_TYPE_UZ2
     * @see #AT88SC1608_ZONE_TYPE_UZ3
     * @see #AT88SC1608_ZONE_TYPE_UZ4
     * @see #AT88SC1608_ZONE_TYPE_UZ5
     * @see #AT88SC1608_ZONE_TYPE_UZ6
     * @see #AT88SC1608_ZONE_TYPE_UZ7
     * @see #AT88SC1608_ZONE_TYPE_CZ
     * @see #AT88SC1608_ZONE_TYPE_AZ
     * @see #AT88SC1608_ZONE_TYPE_FZ
     * @see #SLE4428_OP_FLAG_RW
     * @see #SLE4428_OP_FLAG_RW_WITH_BP
     * @see #SLE4442_ZONE_TYPE_MZ
     * @see #SLE4442_ZONE_TYPE_PZ
     * @see #SLE4442_ZONE_TYPE_SZ
     */
    public int pac(int cardType, int opFlag, int zoneType, int pLength, PosByteArray pBuffer) {
        // Refused with -1 before any remote call when the reader is not open; pBuffer is filled by
        // the service.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "pac:: device is not opened!");
            return -1;
        }
        int result = -1;
        try {
            result = mCardReader.pac(cardType, opFlag, zoneType, pLength, pBuffer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The status detection function.
     *
     * @return card status as reported by the reader service, -1 on error.
     */
    public int status() {
        // Does not require an opened reader, so it can be called before open.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        int result = -1;
        try {
            result = mCardReader.status();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The method will directly send the raw cmd to the card and then return the data received from the card.
     *
     * @param cmd Input param. Specified the RAW CMD used to control card.
     * @param result output param, data returned from card.
     * @return How much data received from the card, -1 when error
     */
    public int transmitRawCmd(byte[] cmd, PosByteArray result) {
        // Refused with -1 before any remote call when the reader is not open; cmd is sent as given
        // without local checks.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }
        int ret = -1;
        try {
            // A RemoteException leaves result untouched and yields -1.
            ret = mCardReader.transmitRawCmd(cmd, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
