package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

/**
 * This class provides operations for driving PSAM card reader.<br>
 * Default slot number is 1.
 */
public class PosPsamCardReader {
	/**
	 * Tag used for every PosLog message from this class.
	 */
	private static final String TAG = "PosPsamCardReader";
	/**
	 * Default slot number. Users can call open() directly to specify slot number 1.
	 */
	public static final int DEFAULT_SLOT = 1;
	
	/**
	 * Service proxy built from the binder. Every public method except the open overloads that take
	 * a baudrate, voltage or WTX checks it first and throws NullPointerException if it is null.
	 */
	private IPosPsamCardReaderImpl mCardReader;
	/**
	 * Set only when the service returns 0 from open, and cleared only when close returns 0. Every
	 * call other than open, getNumberOfSlots and the validating overloads is refused with -1, null
	 * or a no-op while this is false.
	 */
	private boolean mDeviceOpened;
	/**
	 * One token per instance, passed to both open and close, so both calls present the same Binder
	 * to the service.
	 */
	private IBinder mCb;
	/**
	 * Slot of the last successful open or switchSlot. setBaudrate and setPowerVol reuse it. It
	 * goes back to DEFAULT_SLOT once close succeeds.
	 */
	private int mSlot;

    protected PosPsamCardReader(IBinder binder) {
        mCardReader = IPosPsamCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
        mSlot = DEFAULT_SLOT;
    }

    /**
     * Needs no prior open. Returns -1 when the remote call throws.
     */
    public int getNumberOfSlots() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		try {
			return mCardReader.getNumberOfSlots();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
    }
    
    /**
     * Opens the current slot without TLV objects.
     * @see #open(int)
     */
    public int open() {
    	// Uses mSlot, which is DEFAULT_SLOT unless a failed close left an earlier slot in place.
    	return open(mSlot, null);
    }

    /**
     * Open PSAM card reader with specified slot.
     * @param slot Slot number of PSAM card reader.
     * @return Returns open status.
     */
    public int open(int slot) {
    	return open(slot, null);
    }
    
	/**
	 * Open specified slot of PSAM card reader with special baudrate.
	 * @param slot Slot number of PSAM card reader.
	 * @param baudrate Baudrate value when communicating between terminal and card. <b>The value should be among supported baudrate values</b>.
	 * @return Returns open status, or -1 if the baudrate is invalid.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int open(int slot, int baudrate) {
    	// Validation happens before the service check, so an invalid baudrate returns -1 even when
    	// mCardReader is null.
    	if (!isValidBaudrate(baudrate)) {
    		PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
    		return -1;
    	}
    	
    	// Tag 65 carries the baudrate code as one byte. Only codes 17 to 19 pass the check, so the
    	// mask never drops bits; for example, 19 becomes 0x13.
    	byte[] tlvObjectArray = PosTlv.constructTlvObject(65, (byte) (0xFF & baudrate));
    	return open(slot, tlvObjectArray);
    }
    
	/**
	 * Open specified slot of PSAM card reader with special powerVol and baudrate.
	 * @param slot Slot number of PSAM card reader.
	 * @param baudrate Baudrate value when communicating between terminal and card. <b>The value should be among supported baudrate values</b>.
	 * @param powerVol Power voltage of card slot. <b>The value should be among supported powerVol values</b>.
	 * @return Returns open status, or -1 if a parameter is invalid.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int open(int slot, int baudrate, int powerVol) {
    	// Both codes must be valid. One log line reports both values, so it does not say which one
    	// failed.
    	if (isValidBaudrate(baudrate) && isValidPowerVol(powerVol)) {
    		byte[] tlvBaudrate = PosTlv.constructTlvObject(65, (byte) (0xFF & baudrate));
    		byte[] tlvPowerVol = PosTlv.constructTlvObject(66, (byte) (0xFF & powerVol));
    		// The TLVs are concatenated with the baudrate (tag 65) first, then the voltage (tag
    		// 66). switchSlot(int, int, int) builds the same layout.
    		byte[] tlvObjectArray = new byte[tlvBaudrate.length + tlvPowerVol.length];
    		System.arraycopy(tlvBaudrate, 0, tlvObjectArray, 0, tlvBaudrate.length);
    		System.arraycopy(tlvPowerVol, 0, tlvObjectArray, tlvBaudrate.length, tlvPowerVol.length);
        	return open(slot, tlvObjectArray);
    	}
    	PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate + ", voltage= " + powerVol);
		return -1;
	}

	/**
	 * Open specified slot of PSAM card reader with special powerVol.
	 * @param slot Slot number of PSAM card reader.
	 * @param powerVol Power voltage of card slot. <b>The value should be among supported powerVol values</b>.
	 * @return Returns open status, or -1 if the voltage is invalid.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int openWithPowerVol(int slot, int powerVol) {
    	
    	if (!isValidPowerVol(powerVol)) {
    		PosLog.e(TAG, "openWithPowerVol:: invalid parameters: voltage= " + powerVol);
    		return -1;
    	}
    	
    	// Tag 66 carries the voltage code. Only 0 to 2 pass, so the single byte is exact.
    	byte[] tlvObjectArray = PosTlv.constructTlvObject(66, (byte) (0xFF & powerVol));
    	return open(slot, tlvObjectArray);
    }
    
	/**
	 * Open specified slot of PSAM card reader with special waiting time extension.
	 * @param slot Slot number of PSAM card reader.
	 * @param wtx Waiting time extension.
	 * @return Returns open status.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int openWithWTX(int slot, int wtx) {
    	// wtx is not validated. Only its low 8 bits are sent under tag 67, so 300 goes out as 44
    	// and 256 as 0.
    	byte[] tlvObjectArray = PosTlv.constructTlvObject(67, (byte) (0xFF & wtx));
    	return open(slot, tlvObjectArray);
    }
    
	/**
	 * Open PSAM card reader with special TLV objects.
	 * @param slot Slot number of PSAM card reader.
	 * @param tlvObjectArray TLV objects for special purpose, null can be passed if no TLV object is required.
	 * @return Returns open status.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int open(int slot, byte[] tlvObjectArray) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	// A second open is refused without calling the service. close must succeed before another
    	// slot can be opened this way; use switchSlot to change slots while open.
    	if (mDeviceOpened) {
    		PosLog.e(TAG, "open:: device is already opened!");
    		return -1;
    	}
    	
		// Stays -1 if the remote call throws, and mDeviceOpened is then left false.
		int open_status = -1;
		try {
			open_status = mCardReader.open(slot, tlvObjectArray, mCb);
			// Any nonzero status, including positive ones, leaves the reader closed.
			mDeviceOpened = (open_status == 0 ? true : false);
			if (mDeviceOpened) {
				// mSlot changes only on success, so a failed open to another slot keeps the old
				// value.
				mSlot = slot;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return open_status;
	}
    
	/**
	 * Detect whether card exists in specified slot of PSAM card reader.
	 * @return Returns detection status, or -1 if the device is not opened.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int detect() {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	// Checked locally, so the service is never contacted before a successful open.
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "detect:: device is not opened!");
    		return -1;
    	}
    	
    	try {
			return mCardReader.detect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return -1;
	}
    
	/**
	 * Reset specified slot of PSAM card reader.
	 * @return Returns reset status, or -1 if the device is not opened.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int reset() {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "reset:: device is not opened!");
    		return -1;
    	}
    	
    	try {
			// The service is given no slot; it acts on whatever slot was last opened or switched
			// to.
			return mCardReader.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return -1;
    }
    
    /**
     * Get information about card reader.
     * @return Return PosCardReaderInfo describing information about card reader, or null if the device is not opened or the call fails.
     * @throws NullPointerException if the service is unavailable.
     */
    public PosCardReaderInfo getCardReaderInfo() {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
    		return null;
    	}
    	
    	try {
			return mCardReader.getCardReaderInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return null;
    }
    
    /**
     * Set transmitApdu timeout value.
     * @param timeout Timeout value.
     * @throws NullPointerException if the service is unavailable.
     */
    public void setTransmitApduTimeout(long timeout) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	// There is no return value, so a call made before open is visible only in the log.
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
    		return;
    	}
    	
    	try {
			// A RemoteException here is printed and swallowed, so the caller cannot tell whether
			// the timeout was applied.
			mCardReader.setTransmitApduTimeout(timeout);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Set how the full APDU response is fetched after transmitApdu.
     * @param type Get-response type.
     * @throws NullPointerException if the service is unavailable.
     */
    public void setTransmitApduGetRspType(int type) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
    		return;
    	}
    	
    	try {
			mCardReader.setTransmitApduGetRspType(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Transmit APDU command to card.
     * @param apdu APDU command to be transmitted.
     * @param response APDU response.
     * @param statusWord Status word of the response.
     * @return Returns transmit result, or -1 if the device is not opened or the call fails.
     * @throws NullPointerException if the service is unavailable.
     */
    public int transmitApdu(byte[] apdu, PosByteArray response, PosByteArray statusWord) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "transmitApdu:: device is not opened!");
    		return -1;
    	}
    	
    	try {
			// response and statusWord are out-parameters filled by the service. Their contents are
			// undefined when -1 is returned before the call.
			return mCardReader.transmitApdu(apdu, response, statusWord);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return -1;
	}
    
	/**
	 * Close specified slot of PSAM card reader.
	 * @return Returns close status.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int close() {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	// Closing an unopened reader returns -1 without contacting the service.
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "close:: device is not opened!");
    		return -1;
    	}
    	
    	// Stays -1 if the remote call throws, and the reader is then still marked open.
    	int close_status = -1;
    	try {
    		close_status = mCardReader.close(mCb);
    		// A nonzero close status keeps the reader marked open, so close can be retried and
    		// open stays blocked.
    		mDeviceOpened = (close_status == 0 ? false : true);
    		if (!mDeviceOpened) {
    			// Resetting here makes a later open() start from DEFAULT_SLOT again.
    			mSlot = DEFAULT_SLOT;
    		}
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	}
    	return close_status;
    }
    
    /**
     * Switch to specified slot of PSAM card reader.
     * @param slot Slot number of PSAM card reader.
	 * @param baudrate Baudrate value when communicating between terminal and card. <b>The value should be among supported baudrate values</b>.
     * @return Returns switch status, or -1 if the baudrate is invalid.
	 * @throws NullPointerException if the service is unavailable.
     */
    public int switchSlot(int slot, int baudrate) {
    	// Unlike open, switching requires the reader to be already open; that is checked in
    	// switchSlot(int, byte[]).
    	if (!isValidBaudrate(baudrate)) {
    		PosLog.e(TAG, "switchSlot:: invalid parameters: baudrate= " + baudrate);
    		return -1;
    	}
    	
    	byte[] tlvObjectArray = PosTlv.constructTlvObject(65, (byte) (0xFF & baudrate));
    	return switchSlot(slot, tlvObjectArray);
    }
    
	/**
	 * Switch to specified slot of PSAM card reader with special powerVol and baudrate.
	 * @param slot Slot number of PSAM card reader.
	 * @param baudrate Baudrate value when communicating between terminal and card. <b>The value should be among supported baudrate values</b>.
	 * @param powerVol Power voltage of card slot. <b>The value should be among supported powerVol values</b>.
	 * @return Returns switch status, or -1 if a parameter is invalid.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int switchSlot(int slot, int baudrate, int powerVol) {
    	if (isValidBaudrate(baudrate) && isValidPowerVol(powerVol)) {
    		byte[] tlvBaudrate = PosTlv.constructTlvObject(65, (byte) (0xFF & baudrate));
    		byte[] tlvPowerVol = PosTlv.constructTlvObject(66, (byte) (0xFF & powerVol));
    		byte[] tlvObjectArray = new byte[tlvBaudrate.length + tlvPowerVol.length];
    		System.arraycopy(tlvBaudrate, 0, tlvObjectArray, 0, tlvBaudrate.length);
    		System.arraycopy(tlvPowerVol, 0, tlvObjectArray, tlvBaudrate.length, tlvPowerVol.length);
        	return switchSlot(slot, tlvObjectArray);
    	}
    	PosLog.e(TAG, "switchSlot:: invalid parameters baudrate= " + baudrate + ", voltage= " + powerVol);
        return -1;
	}

	/**
	 * Switch to specified slot of PSAM card reader with special powerVol.
	 * @param slot Slot number of PSAM card reader.
	 * @param powerVol Power voltage of card slot. <b>The value should be among supported powerVol values</b>.
	 * @return Returns switch status, or -1 if the voltage is invalid.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int switchSlotWithPowerVol(int slot, int powerVol) {
    	
    	if (!isValidPowerVol(powerVol)) {
    		PosLog.e(TAG, "switchSlotWithPowerVol:: invalid parameters: voltage= " + powerVol);
    		return -1;
    	}
    	
    	byte[] tlvObjectArray = PosTlv.constructTlvObject(66, (byte) (0xFF & powerVol));
    	return switchSlot(slot, tlvObjectArray);
    }
    
	/**
	 * Switch to specified slot of PSAM card reader with special TLV objects.
	 * @param slot Slot number of PSAM card reader.
	 * @param tlvObjectArray TLV objects for special purpose, null can be passed if no TLV object is required.
	 * @return Returns switch status.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int switchSlot(int slot, byte[] tlvObjectArray) {
    	
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	// Switching is refused until open has succeeded, since the service call carries no
    	// callback token.
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "switchSlot:: device is not opened!");
    		return -1;
    	}
    	
    	int status = -1;
    	try {
    		status = mCardReader.switchSlot(slot, tlvObjectArray);
			// Only status 0 moves mSlot. A failure keeps the previous slot for setBaudrate and
			// setPowerVol.
			if (status == 0) {
				mSlot = slot;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return status;
    }
    
	/**
	 * Set baudrate of the current slot of PSAM card reader.
	 * @param baudrate Baudrate value when communicating between terminal and card. <b>The value should be among supported baudrate values</b>.
	 * @return Returns switch status, or -1 if the baudrate is invalid.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int setBaudrate(int baudrate) {
    	if (!isValidBaudrate(baudrate)) {
    		PosLog.e(TAG, "setBaudrate:: invalid parameters: baudrate= " + baudrate);
    		return -1;
    	}
    	
    	byte[] tlvObjectArray = PosTlv.constructTlvObject(65, (byte) (0xFF & baudrate));
    	// Reapplies settings through switchSlot on the current slot, so it carries the same open
    	// requirement and -1 results.
    	return switchSlot(mSlot, tlvObjectArray);
    }
    
	/**
	 * Set power voltage of the current slot of PSAM card reader.
	 * @param powerVol Power voltage of card slot. <b>The value should be among supported powerVol values</b>.
	 * @return Returns switch status, or -1 if the voltage is invalid.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int setPowerVol(int powerVol) {
    	if (!isValidPowerVol(powerVol)) {
    		PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= " + powerVol);
    		return -1;
    	}
    	
    	byte[] tlvObjectArray = PosTlv.constructTlvObject(66, (byte) (0xFF & powerVol));
    	// Same as setBaudrate, but with the voltage TLV (tag 66).
    	return switchSlot(mSlot, tlvObjectArray);
    }
    
    // Supported baudrate codes.
    private static boolean isValidBaudrate(int baudrate) {
		// Accepted codes are 17, 18 and 19 only; anything else is rejected before any TLV is
		// built.
		switch (baudrate) {
		case 17:
		case 18:
		case 19:
			return true;
		default:
			return false;
		}
	}
    
    // Supported power voltage codes.
    private static boolean isValidPowerVol(int powerVol) {
		// Accepted codes are 0, 1 and 2 only.
		switch (powerVol) {
		case 0:
		case 1:
		case 2:
			return true;
		default:
			return false;
		}
	}
}
