/*
 * Polls the terminal's magnetic-stripe, contact IC, contactless and Mifare readers for a card,
 * then offers APDU exchange, GET DATA reads, track reads and M1 info on the reader that answered.
 * Reader handles come from PosCardReaderManager using the context in GlobalTransData, so that
 * context must be set before any constructor runs. The four boolean flags choose which readers
 * detect opens and polls and which ones the stop methods close, so the flags should not change
 * between detect and stopDetect. detect and detect_new each start a thread that polls the enabled
 * readers in a fixed order and reports the first hit or a timeout through the stored
 * EventListener. remove and stopDetect end the polling by setting ifStop.
 */
package com.tormerix.services;

import android.support.annotation.NonNull;

import com.tormerix.define.ApduResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.bw.jni.ContactlessLedDisplay;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * 提供寻卡及卡操作的相关方法
 */
public class CardReader {
    /**
     * Chooses the readers in use. If all four are false when a detect starts, that detect turns on
     * mag, ICC and PICC (not M1), and the flags stay on for later calls.
     */
    private boolean ifMagCard = false;
    private boolean ifIccCard = false;
    private boolean ifPiccCard = false;
    private boolean ifM1Card = false;

    /**
     * Wall-clock start of the current detect in milliseconds, compared against timeout by
     * isTimeout.
     */
    private long beginTime = 0;
    /**
     * Detection timeout in seconds, multiplied by 1000 before use. A value of 0 means no limit in
     * detect but an immediate timeout report in detect_new.
     */
    private int timeout = 60;

    private PosMagCardReader magCardReader = null;
    private PosIccCardReader iccCardReader = null;
    private PosPiccCardReader piccCardReader = null;
    private PosMifareCardReader mifareCardReader = null;
    /**
     * Set by each detect call and read by its polling thread, so a second detect redirects the
     * callbacks of any thread still running.
     */
    private PosEmvCoreManager.EventListener listener = null;

    /**
     * The polling threads read this after each pass. remove and stopDetect set it, and each detect
     * clears it before starting its thread.
     */
    private boolean ifStop = false;

    /**
     * All four flags stay false, so unless the setters are called first, detect falls back to mag,
     * ICC and PICC.
     */
    public CardReader() {
        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    /**
     * Sets the four reader flags directly; timeout keeps its default of 60 seconds.
     */
    public CardReader(boolean ifMag, boolean ifIcc, boolean ifPicc, boolean ifM1) {
        ifMagCard = ifMag;
        ifIccCard = ifIcc;
        ifPiccCard = ifPicc;
        ifM1Card = ifM1;
        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    /**
     * Same as the four-flag constructor, but it also replaces the 60-second default timeout.
     */
    public CardReader(boolean ifMag, boolean ifIcc, boolean ifPicc, boolean ifM1, int timeout) {
        ifMagCard = ifMag;
        ifIccCard = ifIcc;
        ifPiccCard = ifPicc;
        ifM1Card = ifM1;
        this.timeout = timeout;
        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    /**
     * 获取寻卡超时时长（秒）
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * A running polling thread also sees the change, because it reads the field on every timeout
     * check.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 重置各定制卡类型
     */
    public void resetCards() {
        LogUtil.si(getClass(), "resetCards>>>");
        // Only clears the flags. Readers already opened stay open, and clearing the flags before
        // stopDetect means stopDetect closes none of them.
        ifMagCard = ifIccCard = ifM1Card = ifPiccCard = false;
    }

    /**
     * 设置寻找磁卡
     *
     * @param ifMagCard
     */
    public void setMag(boolean ifMagCard) {
        LogUtil.si(getClass(), "设置支持磁条卡");
        LogUtil.si(getClass(), "Set up the support magnetic stripe card");
        this.ifMagCard = ifMagCard;
    }

    /**
     * 设置寻找IC卡
     *
     * @param ifIccCard
     */
    public void setIcc(boolean ifIccCard) {
        LogUtil.si(getClass(), "设置支持IC卡");
        LogUtil.si(getClass(), "Set up the support IC card");
        this.ifIccCard = ifIccCard;
    }

    /**
     * 设置寻找PICC卡
     *
     * @param ifPiccCard
     */
    public void setPicc(boolean ifPiccCard) {
        LogUtil.si(getClass(), "设置支持PICC卡");
        LogUtil.si(getClass(), "Set up support for PICC card");
        this.ifPiccCard = ifPiccCard;
    }

    /**
     * 设置寻找M1卡
     *
     * @param ifM1Card
     */
    public void setM1(boolean ifM1Card) {
        LogUtil.si(getClass(), "设置支持M1卡");
        LogUtil.si(getClass(), "Set up the M1 card");
        this.ifM1Card = ifM1Card;
    }

    /**
     * 在后台线程寻卡，检测到卡后通过listener回调卡类型
     *
     * @param listener
     * @return
     */
    public int detect(@NonNull PosEmvCoreManager.EventListener listener) {
        this.listener = listener;
        // With no flag set, falls back to three readers. M1 stays off, and the fallback flags
        // remain set after this call.
        if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card) {
            LogUtil.si(getClass(), "没有需要寻的卡，使用默认选项");
            LogUtil.si(getClass(), "There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }
        // Cleared before the thread starts, so an earlier remove or stopDetect does not end the
        // new search on its first pass.
        ifStop = false;
        beginTime = System.currentTimeMillis();
        if (ifMagCard) {
            LogUtil.si(getClass(), "打开mag");
            LogUtil.si(getClass(), "Open the mag");
            magCardReader.open();
        }
        if (ifIccCard) {
            LogUtil.si(getClass(), "打开icc");
            LogUtil.si(getClass(), "Open the ICC");
            iccCardReader.open();
        }
        if (ifPiccCard) {
            LogUtil.si(getClass(), "打开picc");
            LogUtil.si(getClass(), "Open the picc");
            // The LED call runs only when the contactless reader is enabled. The timeout branch
            // calls closeAll, but a card hit or a stop does not.
            ContactlessLedDisplay.EventNameReadyRead();
            piccCardReader.open();
        }
        if (ifM1Card) {
            LogUtil.si(getClass(), "打开m1");
            LogUtil.si(getClass(), "Open the m1");
            mifareCardReader.open();
        }

        // The thread loops without sleeping and calls detect on each enabled reader every pass
        // until a card, a timeout or the stop flag ends it. The method itself returns 0 at once,
        // so results arrive only through the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Readers are checked in the order mag, ICC, PICC, M1, and a reader's detect
                    // must return 0 to count. If two cards are present in one pass, the earlier
                    // reader wins and the others are closed.
                    if (ifMagCard && magCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到磁条卡");
                        LogUtil.si(getClass(), "Detect the magnetic stripe card");
                        stopIcc();
                        stopM1();
                        stopPicc();
                        // The type codes passed to onCardDetected are 4 for mag, 1 for ICC, 2 for
                        // PICC and 8 for M1. The reader that found the card stays open for the
                        // commands that follow.
                        CardReader.this.listener.onCardDetected(null, 4);
                        return;
                    } else if (ifIccCard && iccCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到ICC卡");
                        LogUtil.si(getClass(), "Detect the ICC card");
                        stopMag();
                        stopM1();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 1);
                        return;
                    } else if (ifPiccCard && piccCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到PICC卡");
                        LogUtil.si(getClass(), "The PICC card is detected");
                        stopMag();
                        stopIcc();
                        stopM1();
                        CardReader.this.listener.onCardDetected(null, 2);
                        return;
                    } else if (ifM1Card && mifareCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到M1卡");
                        LogUtil.si(getClass(), "The M1 card is detected");
                        stopMag();
                        stopIcc();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 8);
                        return;
                    } else if (isTimeout(beginTime, timeout * 1000)) {
                        CardReader.this.listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        return;
                    }
                    // Checked only after a whole pass, so a card found in the same pass as a stop
                    // request is still reported.
                    if (ifStop) {
                        return;
                    }
                }
            }
        }).start();
        return 0;
    }

    /**
     * 在后台线程寻卡，检测到卡后通过listener回调卡类型；超时时长为0时直接回调超时
     *
     * @param listener
     * @return
     */
    public int detect_new(@NonNull PosEmvCoreManager.EventListener listener) {
        // Behaves like detect except in how a timeout of 0 is handled.
        this.listener = listener;
        if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card) {
            LogUtil.si(getClass(), "没有需要寻的卡，使用默认选项");
            LogUtil.si(getClass(), "There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }
        ifStop = false;
        beginTime = System.currentTimeMillis();
        if (ifMagCard) {
            LogUtil.si(getClass(), "打开mag");
            LogUtil.si(getClass(), "Open the mag");
            magCardReader.open();
        }
        if (ifIccCard) {
            LogUtil.si(getClass(), "打开icc");
            LogUtil.si(getClass(), "Open the ICC");
            iccCardReader.open();
        }
        if (ifPiccCard) {
            LogUtil.si(getClass(), "打开picc");
            LogUtil.si(getClass(), "Open the picc");
            ContactlessLedDisplay.EventNameReadyRead();
            piccCardReader.open();
        }
        if (ifM1Card) {
            LogUtil.si(getClass(), "打开m1");
            LogUtil.si(getClass(), "Open the m1");
            mifareCardReader.open();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (ifMagCard && magCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到磁条卡");
                        LogUtil.si(getClass(), "Detect the magnetic stripe card");
                        stopIcc();
                        stopM1();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 4);
                        return;
                    } else if (ifIccCard && iccCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到ICC卡");
                        LogUtil.si(getClass(), "Detect the ICC card");
                        stopMag();
                        stopM1();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 1);
                        return;
                    } else if (ifPiccCard && piccCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到PICC卡");
                        LogUtil.si(getClass(), "The PICC card is detected");
                        stopMag();
                        stopIcc();
                        stopM1();
                        CardReader.this.listener.onCardDetected(null, 2);
                        return;
                    } else if (ifM1Card && mifareCardReader.detect() == 0) {
                        LogUtil.si(getClass(), "检测到M1卡");
                        LogUtil.si(getClass(), "The M1 card is detected");
                        stopMag();
                        stopIcc();
                        stopPicc();
                        CardReader.this.listener.onCardDetected(null, 8);
                        return;
                    } else if (timeout == 0) {
                        CardReader.this.listener.onError(null, 1, 1);
                        return;
                    } else if (isTimeout(beginTime, timeout * 1000)) {
                        CardReader.this.listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        return;
                    }
                    if (ifStop) {
                        return;
                    }
                }
            }
        }).start();
        return 0;
    }

    /**
     * 停止当前寻找所有可寻的卡操作
     */
    public void stopDetect() {
        // Raises the stop flag first so the polling thread exits after its current pass, then
        // closes each reader whose flag is set. The contactless reader also gets removeCard before
        // close.
        ifStop = true;
        if (ifMagCard) {
            LogUtil.si(getClass(), "关闭mag");
            LogUtil.si(getClass(), "Close the mag");
            magCardReader.close();
        }

        if (ifIccCard) {
            LogUtil.si(getClass(), "关闭icc");
            LogUtil.si(getClass(), "Close the icc");
            iccCardReader.close();
        }

        if (ifPiccCard) {
            LogUtil.si(getClass(), "关闭picc");
            LogUtil.si(getClass(), "Close the picc");
            piccCardReader.removeCard();
            piccCardReader.close();
        }

        if (ifM1Card) {
            LogUtil.si(getClass(), "关闭m1");
            LogUtil.si(getClass(), "Close the m1");
            mifareCardReader.close();
        }
    }

    /**
     * 停止磁卡寻卡操作
     */
    public void stopMag() {
        // Each single-reader stop is guarded by its flag, so it does nothing for a reader that
        // detect never opened. The polling thread uses these to close the readers that did not
        // find the card.
        if (ifMagCard) {
            LogUtil.si(getClass(), "关闭mag");
            LogUtil.si(getClass(), "Close the mag");
            magCardReader.close();
        }
    }

    /**
     * 停止IC卡寻卡操作
     */
    public void stopIcc() {
        if (ifIccCard) {
            LogUtil.si(getClass(), "关闭icc");
            LogUtil.si(getClass(), "Close the icc");
            iccCardReader.close();
        }
    }

    /**
     * 停止PICC卡寻卡操作
     */
    public void stopPicc() {
        if (ifPiccCard) {
            LogUtil.si(getClass(), "关闭picc");
            LogUtil.si(getClass(), "Close the picc");
            piccCardReader.removeCard();
            piccCardReader.close();
        }
    }

    /**
     * 停止M1卡寻卡操作
     */
    public void stopM1() {
        if (ifM1Card) {
            LogUtil.si(getClass(), "关闭m1");
            LogUtil.si(getClass(), "Close the m1");
            mifareCardReader.close();
        }
    }

    /**
     * 通过GET DATA指令读取IC卡中指定tag的数据
     *
     * @param tag
     * @return
     */
    public byte[] EmvGetDataIcc(int tag) {
        // Builds a four-byte command from 0x80 and 0xCA; P1 and P2 are filled from the tag below.
        byte[] cmdbuf_GetData = new byte[]{
                (byte) 0x80, (byte) 0xCA, 0, 0
        };
        // Only the low 16 bits of tag are used. Tag 0x9F36 gives P1 0x9F and P2 0x36, and 0x12345
        // would send 0x23 and 0x45.
        cmdbuf_GetData[2] = (byte) (tag >> 8);
        cmdbuf_GetData[3] = (byte) tag;

        LogUtil.si(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf_GetData, cmdbuf_GetData.length));
        ApduResult apduResult = transmitApduToIcc(cmdbuf_GetData);
        if (apduResult != null) {
            LogUtil.si(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            byte[] respBuf = apduResult.getRep().buffer;
            if (respBuf == null) {
                return null;
            }
            // Takes the smaller of the buffer size and the reported length, so a reported length
            // larger than the buffer cannot push the copy past its end.
            int respLen = Math.min(respBuf.length, apduResult.getRep().len);
            if (respLen < 3) {
                return null;
            }
            // Byte 2 is read as an unsigned data length, and the data starts at offset 3. For a
            // 7-byte response with byte 2 equal to 2, bytes 3 and 4 are returned and the rest is
            // dropped. A length byte of 5 there exceeds the 4 bytes available and yields null.
            int dataLen = respBuf[2] & 0xFF;
            if (dataLen > respLen - 3) {
                return null;
            }
            byte[] dataToRet = new byte[dataLen];
            System.arraycopy(respBuf, 3, dataToRet, 0, dataLen);
            return dataToRet;
        }
        return null;
    }

    /**
     * 通过GET DATA指令读取PICC卡中指定tag的数据
     *
     * @param tag
     * @return
     */
    public byte[] EmvGetDataPicc(int tag) {
        // Same command and response parsing as EmvGetDataIcc, but sent to the contactless reader.
        byte[] cmdbuf_GetData = new byte[]{
                (byte) 0x80, (byte) 0xCA, 0, 0
        };
        cmdbuf_GetData[2] = (byte) (tag >> 8);
        cmdbuf_GetData[3] = (byte) tag;

        LogUtil.si(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf_GetData, cmdbuf_GetData.length));
        ApduResult apduResult = transmitApduToPicc(cmdbuf_GetData);
        if (apduResult != null) {
            LogUtil.si(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            byte[] respBuf = apduResult.getRep().buffer;
            if (respBuf == null) {
                return null;
            }
            int respLen = Math.min(respBuf.length, apduResult.getRep().len);
            if (respLen < 3) {
                return null;
            }
            int dataLen = respBuf[2] & 0xFF;
            if (dataLen > respLen - 3) {
                return null;
            }
            byte[] dataToRet = new byte[dataLen];
            System.arraycopy(respBuf, 3, dataToRet, 0, dataLen);
            return dataToRet;
        }
        return null;
    }

    /**
     * 发送ICC卡指令
     *
     * @param cmd
     * @return
     */
    public ApduResult transmitApduToIcc(@NonNull byte[] cmd) {
        PosByteArray recv = new PosByteArray();
        PosByteArray recvLen = new PosByteArray();
        int ret = iccCardReader.transmitApdu(cmd, recv, recvLen);
        LogUtil.i(getClass(), "transmitApduToCard = " + ret);
        // A result is returned only when transmitApdu gives 0; any other code yields null and is
        // visible only in the log.
        if (ret == 0) {
            return new ApduResult(recv, recvLen);
        }
        return null;
    }

    /**
     * 发送PICC卡指令
     *
     * @param cmd
     * @return
     */
    public ApduResult transmitApduToPicc(@NonNull byte[] cmd) {
        PosByteArray recv = new PosByteArray();
        PosByteArray recvLen = new PosByteArray();
        // Same handling as transmitApduToIcc, on the contactless reader.
        int ret = piccCardReader.transmitApdu(cmd, recv, recvLen);
        LogUtil.i(getClass(), "transmitApduToCard = " + ret);
        if (ret == 0) {
            return new ApduResult(recv, recvLen);
        }
        return null;
    }

    /**
     * 读取磁卡轨道数据
     *
     * @param track
     * @return
     */
    public byte[] getMagData(int track) {
        // Passes track straight to the reader's getTraceData with no range check.
        return magCardReader.getTraceData(track);
    }

    /**
     * 获取M1卡信息
     *
     * @return
     */
    public PosCardReaderInfo getM1cardinfo() {
        return mifareCardReader.getCardReaderInfo();
    }


    /**
     * 结束当前寻卡
     */
    public void remove() {
        // Only raises the stop flag. Unlike stopDetect it closes no reader, so the readers stay
        // open after the polling thread exits.
        ifStop = true;
    }

    /**
     * Returns false for duration 0; otherwise returns true once more than duration ms have passed
     * since start. With start 1000 and duration 60000, a time of 61001 is a timeout and 61000 is
     * not.
     */
    private boolean isTimeout(long start, int duration) {
        if (duration == 0) {
            return false;
        } else {
            if (System.currentTimeMillis() - start > duration) {
                return true;
            } else {
                return false;
            }
        }
    }

}
