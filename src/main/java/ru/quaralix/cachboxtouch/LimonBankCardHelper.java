/*
 * Wraps two card readers held in static fields: a Mifare reader, which is required, and a PICC
 * reader, which is optional. openReader closes any previous readers and opens both; detectCard and
 * removeCard consult both, while auth, read and write use only the Mifare reader, so openReader
 * must have succeeded before they are called. The block methods turn the SDK's integer results,
 * where 0 means success, into booleans.
 */
package ru.quaralix.cachboxtouch;

import android.content.Context;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.utils.PosByteArray;

import ru.quaralix.common.GhLogger;

public class LimonBankCardHelper {

    Context ctx_ = null;
   
    private static LimonBankCardHelper m_instance = null;
    private static PosMifareCardReader cardReader = null; // Mifare card reader
    private static PosPiccCardReader cardReader2 = null; // PICC card reader
 
    
    public static boolean openReader(Context _ctx) {

	    // Closing first lets openReader be called repeatedly without leaving earlier readers open.
	    closeReader();
	    
        try {
            cardReader = PosCardReaderManager.getDefault(_ctx).getMifareCardReader();
            
            if (cardReader != null) {
	            int ret = cardReader.open(1);
	            
	            // A nonzero open result or a missing Mifare reader makes the whole call fail
	            // before the PICC reader is tried.
	            if (ret!= 0) {
		            return false;
	            }
            } else {
                GhLogger.log("lbc", "Mifare cardreader is not support!");
                return false;
            }
	    }
	    catch (Exception ex) {
            GhLogger.log("lbc", "openReader Exception: " + ex.toString());
            return false;
        }
            
        try {
            cardReader2 = PosCardReaderManager.getDefault(_ctx).getPiccCardReader();
            if(cardReader2!=null){
	            // the result of opening the PICC reader does not affect the outcome
	            cardReader2.open();
            }else{
                GhLogger.log("lbc", "Mifare cardreader is not support!");
            }
        }
        catch (Exception ex) {
            GhLogger.log("lbc", "openReader Exception: " + ex.toString());
        }
            
	    // Reached whenever the Mifare reader opened, whatever happened to the PICC reader.
	    return true;
	}
	
	public static boolean closeReader() {
		
		// Each reader is closed in its own try so a failure on one still lets the other close; the
		// fields are not cleared, and the method always returns true.
		try {
			if (cardReader != null)
			    cardReader.close();
		}
		catch (Exception ex) {
            GhLogger.log("lbc", "closeReader Exception: " + ex.toString());
        }

		try {
		    if (cardReader2 !=null)
			    cardReader2.close();
		}
		catch (Exception ex) {
            GhLogger.log("lbc", "closeReader Exception: " + ex.toString());
        }

		return true;		
	}
	

	public static boolean removeCard() {
		
		GhLogger.log("lbc", "removeCard detected");

        boolean res = false;

		try {
			// Success on either reader makes the result true; a Mifare exception resets it to
			// false, but a PICC success afterwards still sets it true.
			if (cardReader != null && cardReader.removeCard() == 0) {
                res = true;
            }		    
		}
		catch (Exception ex) {
            GhLogger.log("lbc", "removeCard Exception: " + ex.toString());
            res = false;
        }
        
		try {
		    if (cardReader2 != null && cardReader2.removeCard() == 0) {
                res = true;
            }
		}
		catch (Exception ex) {
            GhLogger.log("lbc", "removeCard Exception: " + ex.toString());
        }
		
		return res;		
	}
	
	/**
	 * Returns the card type, or 0 when the Mifare reader is missing or no card is found. The Mifare reader
	 * is tried before the PICC reader. The serial number is copied only up to the shorter of the
	 * two arrays. An empty serial buffer leaves the result at 0 even when a card is present.
	 */
	public static int detectCard(byte[] serial) {
		
		int res = 0;

		if (cardReader == null) {
			GhLogger.log("lbc", "There are no any readers");
			return 0;
		}

		// A detect() result of 0 means a card is present; otherwise the PICC reader is tried,
		// guarded for null because opening it is optional.
		if (cardReader.detect() == 0) {
			// Mifare card

			PosCardReaderInfo ret = cardReader.getCardReaderInfo();

			if (ret.mSerialNum != null) {
				for (int i = 0; i < ret.mSerialNum.length && i < serial.length; i++) {
					serial[i] = ret.mSerialNum[i];
					res = ret.mCardType; 
				}
			}
        
			GhLogger.log("lbc", "getCardReaderInfo:: " + ((ret != null) ? ret.toString() : "null") );

		} else {
			
			if (cardReader2 != null && cardReader2.detect() == 0) {
				// other card

				PosCardReaderInfo ret = cardReader2.getCardReaderInfo();

				if (ret.mSerialNum != null) {
					for (int i = 0; i < ret.mSerialNum.length && i < serial.length; i++) {
						serial[i] = ret.mSerialNum[i];
						res = ret.mCardType;
					}
				}

				GhLogger.log("lbc", "getCardReaderInfo:: " + ((ret != null) ? ret.toString() : "null"));
			}
		}

		return res;
	}
	
	public static boolean auth(int blockindex, int keytype, byte[] key) {
		
		// Throws NullPointerException if openReader never set the Mifare reader; the last argument
		// is passed as null.
		int ret = cardReader.auth(blockindex, keytype, key, null);
		if (ret == 0) return true;
		
		return false;
	}
	
	public static boolean read(int blockindex, byte[] data) {
		
		PosByteArray byteArray = new PosByteArray();
		
		int ret = cardReader.read(blockindex, byteArray);
		// On success, copies as many bytes as fit in both the caller's array and the returned
		// buffer; on failure data is left untouched.
		if (ret == 0) {
			for (int i = 0; i < data.length && i < byteArray.buffer.length; i++)
					data[i] = byteArray.buffer[i];
		}

		if (ret == 0) return true;
		
		return false;		
	}
	
	public static boolean write(int blockindex, byte[] data) {
	    
	    // The data array is passed to the SDK as given, with no length check here.
	    int ret = cardReader.write(blockindex, data);
	    
	    if (ret == 0)
	        return true;
	    else
	        return false;        
	}

}
