/*
 * Wraps a remote PICC card-reader service behind a binder. It forwards each call and returns the
 * service's integer status or info object. Calls must start with open, which sets mDeviceOpened
 * only on a 0 status; until then every other operation logs an error and returns -1, or null for
 * getCardReaderInfo. close clears the flag only on 0, and open and close both pass the same
 * per-instance Binder token. A RemoteException is printed, and the local -1 (or null) becomes the
 * result.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

public class PosPiccCardReader
{
	private static final String TAG = "PosPiccCardReader";
	
	/* Detect Mode Types */
	public static final int CARDREADER_DETECT_MODE_ISO14443 = 0x00;
	public static final int CARDREADER_DETECT_MODE_EMV = 0x01;
    public static final int CARDREADER_DETECT_MODE_A = 0x41;
    public static final int CARDREADER_DETECT_MODE_B = 0x42;
	
    private IPosPiccCardReaderImpl mCardReader = null;
    /**
     * Created in the constructor and reused for open and close, so both calls carry the same
     * binder object.
     */
    private IBinder                mCb;
	private boolean                mDeviceOpened;
	
	/**
	 * 该方法不直接由用户调用
	 */
	protected PosPiccCardReader(IBinder remote)
	{
		// Stub.asInterface gives null for a null binder; after that, each operation throws
		// NullPointerException.
		mCardReader = IPosPiccCardReaderImpl.Stub.asInterface(remote);
		mDeviceOpened = false;
		mCb = new Binder();
	}
	
	/**
	 * 打开PICC卡阅读器
	 */
	public int open()
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		// Reopening is refused locally and leaves the current session unchanged.
		if(mDeviceOpened)
		{
			PosLog.e(TAG, "open:: device is already opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.open(mCb);
			mDeviceOpened = (ret == 0) ? true : false; 
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * PICC卡检测
	 */
	public int detect()
	{
		// A null driver name is passed on to the service as is.
		return detect(null);
	}
	
	public int detect(String driverName)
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
			ret = mCardReader.detect(driverName);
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
	 * @param: strDriver 驱动标识
	 */
	public int transmitApdu(byte[] req, PosByteArray resp, PosByteArray strDriver)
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
			// Unlike the Mifare reader's transmitApdu, this call also passes a strDriver holder to
			// the service along with req and resp.
			ret = mCardReader.transmitApdu(req, resp, strDriver);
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
	 * 获取当前操作类型
	 */
	public int getCurrentOperation()
	{
		int ret = -1;
		
		if(mCardReader == null)
			throw new NullPointerException("mCardReader is null!!");
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "getCurrentOperation:: device is not opened!");
			return -1;
		}
		
		try
		{
			ret = mCardReader.getCurrentOperation();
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
		// -1 is used for both baudre and timeout when they are omitted.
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
	 * 关闭PICC卡阅读器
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
			// A nonzero status, or a RemoteException, keeps the reader marked as open, so close
			// may be called again.
			mDeviceOpened = (ret == 0) ? false : true; 
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
}
