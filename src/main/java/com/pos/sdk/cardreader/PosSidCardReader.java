package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

/**
 * This class provides operations for driving SID card reader.
 */
public class PosSidCardReader {
	/**
	 * Tag used for every PosLog message from this class.
	 */
	private static final String TAG = "PosSidCardReader";
	
	/**
	 * Service proxy built from the binder. Every public method throws NullPointerException if it
	 * is null.
	 */
	private IPosSidCardReaderImpl mCardReader;
	/**
	 * True only after open returns 0, and false again only after close returns 0. All other calls
	 * depend on it.
	 */
	private boolean mDeviceOpened;
	/**
	 * One token per instance, passed to both open and close.
	 */
	private IBinder mCb;
	
    protected PosSidCardReader(IBinder binder) {
        mCardReader = IPosSidCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

	/**
	 * Open SID card reader.
	 * @return Returns open status.
	 * @throws NullPointerException if the service is unavailable.
	 */
	public int open() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// A second open is refused locally until close succeeds.
		if (mDeviceOpened) {
			PosLog.e(TAG, "open:: device is already opened!");
			return -1;
		}

		// Stays -1 if the remote call throws, and the reader then remains closed.
		int open_status = -1;
		try {
			open_status = mCardReader.open(mCb);
			// Any nonzero status leaves the reader closed.
			mDeviceOpened = (open_status == 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return open_status;
	}
    
	/**
	 * Detect whether card exists in slot of SID card reader.
	 * @return Returns detection status, or -1 if the device is not opened.
	 * @throws NullPointerException if the service is unavailable.
	 */
    public int detect() {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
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
     * Get information about SID card reader.
     * @return Return PosCardReaderInfo describing information about SID card reader, or null if the device is not opened or the call fails.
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
     * Transmit command to card.
     * @param cmd Command to be transmitted.
     * @param recvCmd Card response after transmitting command.
     * @return Returns transmit result, or -1 if the device is not opened or the call fails.
     * @throws NullPointerException if the service is unavailable.
     */
    public int transmitCmd(byte[] cmd, PosByteArray recvCmd) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "transmitCmd:: device is not opened!");
    		return -1;
    	}
    	
    	try {
			// recvCmd is an out-parameter filled by the service. It is untouched when -1 comes
			// from the local open check.
			return mCardReader.transmitCmd(cmd, recvCmd);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return -1;
	}
    
    /**
     * Transmit raw command to card.
     * @param cmd Command to be transmitted.
     * @param recvCmd Card response after transmitting command.
     * @return Returns transmit result, or -1 if the device is not opened or the call fails.
     * @throws NullPointerException if the service is unavailable.
     */
    public int transmitRawCmd(byte[] cmd, PosByteArray recvCmd) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
    		return -1;
    	}
    	
    	try {
			return mCardReader.transmitRawCmd(cmd, recvCmd);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return -1;
	}
    
    /**
     * Same as {@link #removeCard(int, int)} with -1 for both arguments.
     * @see #removeCard(int, int)
     */
    public int removeCard() {
    	// Passes -1 for both slot and LED flag unchanged; this class gives -1 no meaning of its
    	// own.
    	return removeCard(-1, -1);
    }
    
    /**
     * Same as {@link #removeCard(int, int)} with -1 as LED flag.
     * @param slot Slot number of SID card reader.
     * @return Returns remove status.
     */
    public int removeCard(int slot) {
    	// Only the LED flag defaults to -1.
    	return removeCard(slot, -1);
    }

    /**
	 * Remove card from the given slot and set the LED of SID card reader.
     * @param slot Slot number of SID card reader.
     * @param ledFlag Color of LED.
     * @return Returns remove status, or -1 if the device is not opened.
     * @throws NullPointerException if the service is unavailable.
     */
    public int removeCard(int slot, int ledFlag) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "removeCard:: device is not opened!");
    		return -1;
    	}
    	
    	try {
			return mCardReader.removeCard(slot, ledFlag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return -1;
	}

	/**
	 * Close SID card reader.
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

    	int close_status = -1;
    	try {
    		close_status = mCardReader.close(mCb);
    		// A nonzero status keeps the reader open, so close can be retried and open stays
    		// blocked.
    		mDeviceOpened = (close_status == 0) ? false : true;
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	}
    	
    	return close_status;
    }
    
    /**
     * Set SID card reader parameters.
     * @param params Parameters to be set, see {@link #getParameters()} for all settable parameters.
     * @return Returns setParameters status, or -1 if the device is not opened or the call fails.
     * @see #getParameters()
     * @throws NullPointerException if the service is unavailable.
     */
	public int setParameters(Parameters params) {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	// The open check runs before params is used. A null params passes this point and then
    	// throws NullPointerException from flatten.
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "setParameters:: device is not opened!");
    		return -1;
    	}
    	
    	try {
			// The parameters cross the service boundary in flattened form, and getParameters
			// rebuilds them with unflatten.
			return mCardReader.setParameters(params.flatten());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		return -1;
	}
    
	/**
	 * Get SID card reader parameters.
	 * @return Returns Parameters containing all settable parameters, or null if the device is not opened or the call fails.
	 * @throws NullPointerException if the service is unavailable.
	 * @see #setParameters(Parameters)
	 */
	public Parameters getParameters() {
    	if (mCardReader == null) {
    		throw new NullPointerException("mCardReader is null!!");
    	}
    	
    	if (!mDeviceOpened) {
    		PosLog.e(TAG, "getParameters:: device is not opened!");
    		return null;
    	}
    	
    	try {
    		// A fresh object is built on each call, so changes to it take effect only when passed
    		// back through setParameters.
    		Parameters params = new Parameters();
    		params.unflatten(mCardReader.getParameters());
    		return params;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
		// Reached only when the remote call throws.
		return null;
	}
	
	/**
	 * Contains parameters for SID card reader.
	 */
	public static class Parameters extends PosParameters {
		/**
		 * Key of SID type.
		 */
		public static final String KEY_TYPE = "sid-type";
		/**
		 * Key of reader rate.
		 */
		public static final String KEY_READER_RATE = "sid-reader-rate";
		/**
		 * Key of card rate.
		 */
		public static final String KEY_CARD_RATE = "sid-card-rate";
		/**
		 * Key of frame mode.
		 */
		public static final String KEY_FRAME_MODE = "sid-frame-mode";
		/**
		 * Key of frame wait time.
		 */
		public static final String KEY_FRAME_WAIT_TIME = "sid-frame-wait-time";
		/**
		 * Key of frame guard time.
		 */
		public static final String KEY_FRAME_GUARD_TIME = "sid-frame-guard-time";
		/**
		 * Key of frame size.
		 */
		public static final String KEY_FRAME_SIZE = "sid-frame-size";
		/**
		 * Key of CRC enable.
		 */
		public static final String KEY_CRC_ENABLE = "sid-crc-enable";

		/**
		 * Set SID type.
		 * @param type Type of SID.
		 */
		public void setType(int type) {
			set(KEY_TYPE, type);
		}

		/**
		 * Get the current SID type.
		 * @return Return the current SID type.
		 */
		public int getType() {
			// The result for a key that was never set depends on PosParameters.getInt.
			return getInt(KEY_TYPE);
		}

		/**
		 * Set reader rate.
		 * @param rate Reader data rate of SID.
		 */
		public void setReaderRate(int rate) {
			set(KEY_READER_RATE, rate);
		}

		/**
		 * Get the current reader rate.
		 * @return Return the current reader rate.
		 */
		public int getReaderRate() {
			return getInt(KEY_READER_RATE);
		}

		/**
		 * Set card rate.
		 * @param rate Card data rate of SID.
		 */
		public void setCardRate(int rate) {
			set(KEY_CARD_RATE, rate);
		}

		/**
		 * Get the current card rate.
		 * @return Return the current card rate.
		 */
		public int getCardRate() {
			return getInt(KEY_CARD_RATE);
		}

		/**
		 * Set frame mode.
		 * @param mode Frame mode used in data transmission.
		 */
		public void setFrameMode(int mode) {
			set(KEY_FRAME_MODE, mode);
		}

		/**
		 * Get the current frame mode.
		 * @return Return the current frame mode.
		 */
		public int getFrameMode() {
			return getInt(KEY_FRAME_MODE);
		}

		/**
		 * Set wait time interval between frames.
		 * @param time Wait time interval between frames.
		 */
		public void setFrameWaitTime(int time) {
			set(KEY_FRAME_WAIT_TIME, time);
		}

		/**
		 * Get the current wait time interval between frames.
		 * @return Return the current wait time interval between frames.
		 */
		public int getFrameWaitTime() {
			return getInt(KEY_FRAME_WAIT_TIME);
		}

		/**
		 * Set frame guard time interval.
		 * @param time Frame guard time interval between frames.
		 */
		public void setFrameGuardTime(int time) {
			set(KEY_FRAME_GUARD_TIME, time);
		}

		/**
		 * Get the current frame guard time interval.
		 * @return Return the current frame guard time interval.
		 */
		public int getFrameGuardTime() {
			return getInt(KEY_FRAME_GUARD_TIME);
		}

		/**
		 * Set frame size.
		 * @param size Frame size.
		 */
		public void setFrameSize(int size) {
			set(KEY_FRAME_SIZE, size);
		}

		/**
		 * Get the current frame size.
		 * @return Return the current size.
		 */
		public int getFrameSize() {
			return getInt(KEY_FRAME_SIZE);
		}

		/**
		 * Enable or disable CRC function.
		 * @param enable Enable CRC function if equals true.
		 */
		public void setCrcEnable(boolean enable) {
			set(KEY_CRC_ENABLE, enable);
		}

		/**
		 * Return whether CRC function is enable or disable.
		 * @return Return true if CRC function is enable.
		 */
		public boolean getCrcEnable() {
			// The result for a key that was never set depends on PosParameters.getBoolean.
			return getBoolean(KEY_CRC_ENABLE);
		}
	}
}
