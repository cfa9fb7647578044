/*
 * Wraps a remote Mifare card-reader service reached through a binder. It forwards each card
 * operation to the service and returns the service's integer status. A session starts with open,
 * which records success in mDeviceOpened. Until open has succeeded, every other operation logs an
 * error and returns -1 (or null), and close clears the flag only when the service reports 0. The
 * same Binder token is passed to both open and close. The ISO14443 raw helpers put a five-byte
 * header in front of the caller's data and then go through transmitRawCmd, so they share its null
 * and opened-state checks.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

public class PosMifareCardReader
{
	private static final String TAG = "PosMifareCardReader";
	
	/* Mifare Card Types */
	public static final int CARD_TYPE_NONE = 0x00;
	/**
	 * Each card type is a distinct single bit (1, 2, 4, 8), with CARD_TYPE_NONE as zero.
	 */
	public static final int CARD_TYPE_MIFARE_ULTRALIGHT = 0x01;
	public static final int CARD_TYPE_MIFARE_CLASSIC = 0x02;
	public static final int CARD_TYPE_MIFARE_PLUS = 0x04;
	public static final int CARD_TYPE_MIFARE_DESFIRE = 0x08;
	
	/* Auth Key Types */
	public static final int AUTH_KEY_TYPE_CLASSIC_A = 0x41;
	public static final int AUTH_KEY_TYPE_CLASSIC_B = 0x42;
	public static final int AUTH_KEY_TYPE_AES = 0x53;
	public static final int AUTH_KEY_TYPE_TDES = 0x54;
	
	/* Detect Mode Types */
    public static final int CARDREADER_DETECT_MODE_M = 0x4D;
    public static final int CARDREADER_DETECT_MODE_N = 0x4E;
    public static final int CARDREADER_DETECT_MODE_X = 0x58;
    
    /* Block Operate Types */
    public static final int OPERATE_BLK_TYPE_ADD = 0x2B;
    public static final int OPERATE_BLK_TYPE_SUBSTRACT = 0x2D;
    public static final int OPERATE_BLK_TYPE_TRANSFER = 0x3E; 
    
    /* ISO14443 3 Flags */
    public static final int FLAG_ISO14443_3_RAW_TXCRC_EN_MASK  = (1 << 0);
    public static final int FLAG_ISO14443_3_RAW_TXPAR_EN_MASK  = (1 << 1);
    /**
     * TXREVEN takes bit 3 and TXODD bit 2, so the masks are not declared in bit order; the eight
     * masks together use bits 0 to 7, one each.
     */
    public static final int FLAG_ISO14443_3_RAW_TXREVEN_MASK   = (1 << 3);
    public static final int FLAG_ISO14443_3_RAW_TXODD_MASK     = (1 << 2);   
    public static final int FLAG_ISO14443_3_RAW_RXCRC_EN_MASK  = (1 << 4);
    public static final int FLAG_ISO14443_3_RAW_RXPAR_EN_MASK  = (1 << 5);
    public static final int FLAG_ISO14443_3_RAW_RXODD_MASK     = (1 << 6); 
    public static final int FLAG_ISO14443_3_RAW_RXEVEN_MASK    = (1 << 7);
    
    /**
     * Null when the constructor received a null binder, since Stub.asInterface returns null then;
     * any operation that reaches the service call then throws NullPointerException instead of
     * returning an error code.
     */
    private IPosMifareCardReaderImpl mCardReader = null;
    /**
     * Created once per instance and passed to both open and close, so the service sees the same
     * binder object for the whole session.
     */
    private IBinder                  mCb;
	/**
	 * Set to true only after open gets 0 from the service, and reset only when close gets 0, so a
	 * failed close leaves the reader marked as open.
	 */
	private boolean                  mDeviceOpened;
	
	/**
	 * 该方法不直接由用户调用
	 */
	protected PosMifareCardReader(IBinder remote)
	{
		mCardReader = IPosMifareCardReaderImpl.Stub.asInterface(remote);
		mDeviceOpened = false;
		mCb = new Binder();
	}
	
	/**
	 * 打开Mifare卡阅读器
	 */
	public int open()
	{
		// Defaults to CARD_TYPE_MIFARE_CLASSIC.
		return open(CARD_TYPE_MIFARE_CLASSIC);
	}
	
	public int open(int tagType)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		// A second open is rejected locally, without contacting the service, and the current
		// session is left as it is.
		if(mDeviceOpened)
		{
			PosLog.e(TAG, "open:: device is already opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.open(tagType, mCb);
			// On RemoteException, ret stays -1 and the flag keeps its earlier value (false), so
			// the caller gets the same -1 as for a local failure.
			mDeviceOpened = (ret == 0) ? true : false; 
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 感应卡检测
	 */
	public int detect()
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "detect:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.detect();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 获取当前操作卡的基本信息
	 */
	public PosCardReaderInfo getCardReaderInfo()
    {
		PosCardReaderInfo info = null;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
			return null;
		}
	
		try
		{
			// Returns null both when the reader is not opened and when the remote call fails, so
			// callers must null-check.
			info = mCardReader.getCardReaderInfo();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return info;
    }
	
	/**
	 * 向当前操作卡发送APDU命令
	 * @param: req 输入参数,命令APDU数据
	 * @param: resp 输出参数,回复APDU数据
	 */
	public int transmitApdu(byte[] req, PosByteArray resp)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "transmitApdu:: device is not opened!");
			return -1;
		}
		
		try
		{
			// req and resp are handed straight to the service; resp is the holder that receives
			// the reply, and nothing about their lengths is checked here.
			ret = mCardReader.transmitApdu(req, resp);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 向当前操作卡发送命令
	 * @param: req 输入参数,命令APDU数据
	 * @param: resp 输出参数,回复APDU数据
	 */
	public int transmitRawCmd(byte[] req, PosByteArray resp)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.transmitRawCmd(req, resp);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 卡验证
	 * @param sector_blk 扇区块号
	 * @param keyType 密钥类型
	 * @param key 密钥数据
	 */
	public int auth(int sector_blk, int keyType, byte[] key)
	{
		// Passes a null uid to the four-argument form, which is the only auth overload that calls
		// the service.
		return auth(sector_blk, keyType, key, null);
	}
	
	public int auth(int sector_blk, int keyType, byte[] key, byte[] uid)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "auth:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.auth(sector_blk, keyType, key, uid);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 读块数据
	 */
	public int read(int sector_blk, PosByteArray data)
	{
		// Reads with flag 0 and a fixed length of 16 bytes.
		return read(0, sector_blk, 16, data);
	}
	
	public int read(int sector_blk, int length, PosByteArray data)
	{
		return read(0, sector_blk, length, data);
	}
	
	public int read(int flag, int sector_blk, int length, PosByteArray data)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "read:: device is not opened!");
			return -1;
		}
		
		try
		{
			// data is the holder the reply goes into; the result is the service status, or -1 if
			// the call never reached the service.
			ret = mCardReader.read(flag, sector_blk, length, data);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 写块数据
	 */
	public int write(int sector_blk, byte[] data)
	{
		return write(0, sector_blk, data);
	}
	
	public int write(int flag, int sector_blk, byte[] data)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "write:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.write(flag, sector_blk, data);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 钱包操作函数
	 */
	public int operate(int operate_type, int srcBlock, int desBlock, int value)
	{
		// The int amount is converted with PosUtils.intToBytesLe and sent with flag 0 through the
		// byte-array overload.
		return operate(operate_type, 0, srcBlock, desBlock, PosUtils.intToBytesLe(value));
	}
	
	public int operate(int operate_type, int srcBlock, int desBlock, byte[] value)
	{
		return operate(operate_type, 0, srcBlock, desBlock, value);
	}
	
	public int operate(int operate_type, int flag, int srcBlock, int desBlock, byte[] value)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "operate:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.operate(operate_type, flag, srcBlock, desBlock, value);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 等待移除卡
	 */
	public int removeCard()
	{
		// -1 is passed for both baudre and timeout when they are not given.
		return removeCard(-1, -1);
	}
	
	public int removeCard(int baudre)
	{
		return removeCard(baudre, -1);
	}
	
	public int removeCard(int baudre, int timeout)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "removeCard:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.removeCard(baudre, timeout);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 关闭Mifare卡阅读器
	 */
	public int close()
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "close:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.close(mCb);
			// Only a 0 status ends the session; any other status, or a RemoteException, keeps
			// mDeviceOpened true so close can be called again.
			mDeviceOpened = (ret == 0) ? false : true; 
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public int detectEx(int startFlag)
	{
		// The flag is sent as its decimal text; for example, 1 becomes "1".
		return detectEx(Integer.toString(startFlag));
	}
	
	public int detectEx(String arg)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "detectEx:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.detectEx(arg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
    /**
     * 该接口允许APP设定detect时使用的Mifare卡类型
     * @param cardType 期望detect的Mifare卡类型
     */
	public int setCardType(int cardType)
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "setCardType:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.setCardType(cardType);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**************************************************************
	 ** 以下接口用于ISO14443-3/-4 raw命令传输
	 **************************************************************/
	/**
	 * 向当前操作Mifare卡发送ISO14443-3 raw命令
	 * @param: req 输入参数,只包含实际数据部分，
	 *             不包括CMD + Flag + ValidBitNum + DataLen
	 * @param: resp 输出参数,回复APDU数据
	 */
	public int transmitIso14443_3RawCmd(byte[] req, PosByteArray resp)
	{
		// Parameters are checked before the opened state, so bad input returns -1 even while the
		// reader is closed; an empty req is rejected because req[0] supplies the command byte.
		if(req == null || req.length < 1 || resp == null)
		{
	    	PosLog.e(TAG, "transmitIso14443_3RawCmd:: invalid parameters!");
	    	return -1;
		}
		
		// The first request byte becomes the command and the rest become its parameters; for
		// example, a 3-byte req gives the 7-byte command req[0], 0x91, 0, 0, 2, req[1], req[2].
		byte[] command = new byte[req.length + 4];
		
		command[0] = req[0];							// 实际命令
		command[1] = (byte)0x91;						// ISO14443-3 raw命令
		command[2] = 0x00;								// Flag
		command[3] = 0x00;								// 最后一个数据字节的有效位个数
		// The length field is a single byte and holds only the low eight bits of the parameter
		// count.
		command[4] = (byte)((req.length - 1) & 0xFF);	// 命令参数实际长度
		System.arraycopy(req, 1, command, 5, req.length - 1);
		
		return transmitRawCmd(command, resp);
	}
	
	/**
	 * 向当前操作Mifare卡发送ISO14443-3 raw命令
	 * @param: data 输入参数,只包含实际数据部分，
	 *             不包括CMD + Flag + ValidBitNum + DataLen
	 * @param: lastByteBitNum 命令最后一个字节的有效位个数
	 * @param: nmOfByteAfterframe 接收数据帧末尾NMof byte无效数据字节个数
	 * @param: resp 输出参数,回复APDU数据
	 */
	public int transmitIso14443_3RawData(byte[] data, int lastByteBitNum, int nmOfByteAfterframe, PosByteArray resp)
	{
		if(data == null || data.length < 1 || resp == null)
		{
	    	PosLog.e(TAG, "transmitIso14443_3RawData:: invalid parameters!");
	    	return -1;
		}
		
		// Unlike the other raw helpers, this one copies all of data after a five-byte header whose
		// command byte is 0; for example, a 2-byte data array gives 0, 0x92, lastByteBitNum,
		// nmOfByteAfterframe, 2, data[0], data[1].
		byte[] command = new byte[data.length + 5];
		
		command[0] = 0x00; 								// 实际命令
		command[1] = (byte)0x92;						// ISO14443-3 raw命令, 适用于传输多个字节的数据
		command[2] = (byte)(lastByteBitNum & 0xFF);		// 命令最后一个字节的有效位个数
		command[3] = (byte)(nmOfByteAfterframe & 0xFF); // 接收数据帧末尾无效数据字节个数
		command[4] = (byte)(data.length & 0xFF);		// 命令参数实际长度
		System.arraycopy(data, 0, command, 5, data.length);
		
		return transmitRawCmd(command, resp);
	}
	
	/**
	 * 向当前操作Mifare卡发送ISO14443-4 raw命令
	 * @param: req 输入参数,只包含实际数据部分，
	 *             不包括CMD + Flag + ValidBitNum + DataLen
	 * @param: resp 输出参数,回复APDU数据
	 */
	public int transmitIso14443_4RawCmd(byte[] req, PosByteArray resp)
	{
		if(req == null || req.length < 1 || resp == null)
		{
	    	PosLog.e(TAG, "transmitIso14443_4RawCmd:: invalid parameters!");
	    	return -1;
		}
		
		// Same layout and length arithmetic as transmitIso14443_3RawCmd; only the byte at index 1
		// differs.
		byte[] command = new byte[req.length + 4];
		
		command[0] = req[0];							// 实际命令
		command[1] = (byte)0x90;						// ISO14443-4 raw命令
		command[2] = 0x00;								// Flag
		command[3] = 0x00;								// 最后一个数据字节的有效位个数
		command[4] = (byte)((req.length - 1) & 0xFF);	// 命令参数实际长度
		System.arraycopy(req, 1, command, 5, req.length - 1);
		
		return transmitRawCmd(command, resp);
	}
}
