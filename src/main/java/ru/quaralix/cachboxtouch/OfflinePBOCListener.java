/*
 * Handles callbacks from the card-payment service during an offline PBOC/EMV transaction and
 * steers it through the PBOC handle from ServiceManager. It supplies the amount when asked, stops
 * the card search once a card is reported, and confirms the card info. When the result arrives, it
 * either forwards the decoded kernel TLV tags as JSON through sendPayFinished or reports failure
 * through sendPayError and stops the transfer. Every dump of intent extras goes through
 * bundle2string, which masks the PAN and hides track2 and kerneldata.
 */
package ru.quaralix.cachboxtouch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.PBOCErrorCode;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;
import com.google.gson.Gson;

import io.github.binaryfoo.DecodedData;
import io.github.binaryfoo.RootDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.quaralix.common.GhLogger;

class OfflinePBOCListener implements OnPBOCListener {

    private int cardtype = 0;
	private String mCardno;
    private String mStrAmount;
    private Context mContext;

    public OfflinePBOCListener(Context context, String amount) {
    	mContext = context;
        mStrAmount = amount;
    }

	@Override
	public void onRequestInputPIN(boolean onlinePin, int nIndex) throws RemoteException {

	}
	@Override
	public void onStartPBOC() throws RemoteException {

	}

	/**
	 * Asking for amount before transaction.
	 */
	@Override
	public void onRequestAmount() {
		try {
			// The dot is removed rather than the value being scaled, so "12.50" gives 1250 but
			// "12.5" gives 125. A null, non-numeric or overflowing amount is swallowed, and then
			// no amount is set.
			ServiceManager.getInstence().getPboc().setAmount(Integer.parseInt(this.mStrAmount.replace(".", "")));
		} catch(Exception e) {

		}
	}

	@Override
	public void onSelectApplication(List<String> appList) {
		GhLogger.log("lbc", "onSelecApplication");
	}

	/**
	 * Found card.
	 */
	@Override
	public void onFindingCard(int card_type, Intent bundle) {
		// The number logged here is the constant 260, not card_type.
		GhLogger.log("lbc", "onFindingCard " + String.valueOf(260) + "\n\n" + bundle2string(bundle.getExtras()));

		try {
			// Ends card detection once a card has been reported; failures are only printed.
			ServiceManager.getInstence().getPboc().StopCheckCards();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs the masked card PAN and confirms the card information.
	 */
	@Override
	public void onConfirmCardInfo(Intent info) {
		OutputCardInfoData outputCardInfoData = new OutputCardInfoData(info);
		GhLogger.log("lbc", "onConfirmCardInfo " + maskPan(outputCardInfoData.getPAN()));
		try {
			// Lets the kernel continue past the card-info step.
			ServiceManager.getInstence().getPboc().confirmCardInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transaction result.
	 */
	@Override
	public void onTransactionResult(int status, Intent b) throws RemoteException {
		// Control flow: a 516 result that still carries track2 or a PAN returns early. A 64257
		// result with kerneldata sends the tags and returns. Every other case, including 64257
		// without kerneldata or a failure while sending, falls through to the error report and
		// stopTransfer at the end.
		GhLogger.log("lbc", "onTransactionResult " +String.valueOf(status) + " " +  String.valueOf(Thread.currentThread().getId()));
		if(status == 516) {
			GhLogger.log("lbc", "TERMINATED " +  String.valueOf(Thread.currentThread().getId()));
			GhLogger.log("lbc", "TERMINATED \n\n-------------------------\n" + bundle2string(b.getExtras()) + "\n\n++++++++++++++++++++++++\n");

			// A terminated result that still carries track2 or PAN data is skipped without further processing
			if(b.getExtras() != null && (b.getExtras().getString("track2") != null || b.getExtras().getString("PAN") != null)) {
				GhLogger.log("lbc", "TERMINATED SKIP " +  String.valueOf(Thread.currentThread().getId()));
				return;
			}
		}
		if(status == 64257) {
			// Of these getters, only the PAN result is kept, in mCardno.
			OutputQPBOCResult emv = new OutputQPBOCResult(b);
			emv.get55Field();
			emv.getPAN();
			mCardno = emv.getPAN();

			emv.getMaskedPan();
			emv.getTrack();

			emv.getExpiredDate();

            // Unlike the fallback block below, this does not check getExtras() for null.
            if(b.getExtras().containsKey("kerneldata") )
			{


                byte[] tlvs = b.getExtras().getByteArray("kerneldata");
				String parsekernaldata = BCDHelper.hex2DebugHexString(tlvs, tlvs.length);
				GhLogger.log("lbc", "kerneldata " + tlvs.length + " bytes");

				// Strips any spaces from the debug hex form so the decoder receives one continuous
				// hex string.
				String parsekeraldatarm = parsekernaldata.replace(" ", "");

				// Only the entries of the returned list are read; their children are not visited.
				List<DecodedData> decodedData = new RootDecoder().decode(parsekeraldatarm, "EMV", "constructed");

                Map<String, String> map = new HashMap<String, String>();
                for (DecodedData data : decodedData)
				{
					String tag = data.getTag().getHexString();


					// A tag that appears twice keeps the value seen last.
					map.put(tag, data.getTlv().getValueAsHexString());
					// The value of tag 84 is also stored under 4F. It replaces any 4F seen earlier
					// and is itself replaced by a real 4F that comes later.
					if(tag.equals("84"))
					{
						String str = new String("4F");
						map.put(str, data.getTlv().getValueAsHexString());
					}

				}
				try {
					Gson gson = new Gson();
					String json = gson.toJson(map);
					GhLogger.log("lbc", "kerneldata tags: " + map.keySet());
					Date date = new Date();
					// Local time with a numeric zone offset such as +0300.
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
					LemonBankHelperJavaNatives.sendPayFinished(json, sf.format(date));
					// Returning here skips the error report and stopTransfer below.
					return;
				} catch (Exception e) {
					GhLogger.log("lbc", "onTransactionCompleted exeption: " + e.toString());
				}

			}

		}else if (status == 513) {
			try {

				// Reads two EMV values by numeric tag id; they are only logged.
				byte[] zLen = ServiceManager.getInstence().getPboc().getEmvTlvData(40797);
				if (null != zLen)
					GhLogger.log("lbc", "data 1:" + BCDHelper.hex2DebugHexString(zLen,
						zLen.length));
				byte[] fLen = ServiceManager.getInstence().getPboc().getEmvTlvData(40825);

				if (null != fLen)
					GhLogger.log("lbc", "data 2:" + BCDHelper.hex2DebugHexString(fLen,
						fLen.length));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (status == 516) {

			GhLogger.log("lbc", "PBOC Transaction fail");
		}

		if(b != null && b.getExtras() != null) {
			GhLogger.log("lbc", bundle2string(b.getExtras()));
			// The code comes from "code" as an int, or else from "ui_code" as a byte. A byte above
			// 127 is sign-extended, so 0xC8 becomes -56 and is not logged, because only values
			// above zero are.
			int code = -1;
			try {
				if (b.getExtras().containsKey("code"))
					code = b.getExtras().getInt("code");
				else if (b.getExtras().containsKey("ui_code")) {
					code = b.getExtras().getByte("ui_code");
				}
				if (code > 0) {
					GhLogger.log("lbc", "onError " + String.valueOf(code) + " " + PBOCErrorCode.getErrorMsgByCode(code));
				}
			} catch (Exception e) {
				GhLogger.log("lbc", "onError " + e.toString());
			}
		}
		// Every path that reaches this line reports the status, then stops the transfer and
		// ignores any failure in doing so.
		LemonBankHelperJavaNatives.sendPayError("ОШИБКА БАНКОВСКОЙ ТРАНЗАКЦИИ: КОД РЕЗУЛЬТАТА " + String.valueOf(status));
		try {
			ServiceManager.getInstence().getPboc().stopTransfer();
		} catch (Exception e) {
		}
	}

	/**
	 * Some errors happened. The error code is read from the intent extras.
	 */
	@Override
	public void onError(Intent b) throws RemoteException {
		GhLogger.log("lbc", "onError");
		// A null extras bundle throws inside this try and yields the generic message. If neither
		// key is present, -1 is reported.
		try {

			GhLogger.log("lbc", "onError\n" + bundle2string(b.getExtras()));

			int data = -1;
			if(b.getExtras().containsKey("code"))
				data = b.getExtras().getInt("code");
			else if(b.getExtras().containsKey("ui_code")) {
				data = b.getExtras().getByte("ui_code");
			}

			GhLogger.log("lbc", "onError " + String.valueOf(data) + " " + PBOCErrorCode.getErrorMsgByCode(data));
			LemonBankHelperJavaNatives.sendPayError("ОШИБКА БАНКОВСКОЙ ТРАНЗАКЦИИ: КОД " + String.valueOf(data) + " " + PBOCErrorCode.getErrorMsgByCode(data));

		} catch(Exception e) {
			GhLogger.log("lbc", "onError " + e.toString());
			LemonBankHelperJavaNatives.sendPayError("ОШИБКА БАНКОВСКОЙ ТРАНЗАКЦИИ");
		}
	}

	@Override
	public void onFindSelectAid(String aid) {
		GhLogger.log("lbc", "onFindSelectAid");
	}

	/**
	 * Contactless card type.
	 */
	@Override
	public void onContactlessCardType(int cardType) {
		GhLogger.log("lbc", "onContactlessCardType " + String.valueOf(cardType));
	}

	@Override
	public void onAARequestOnlineProcess(Intent intent) throws RemoteException {

	}

	@Override
	public void onRequestSinature() throws RemoteException {

	}

	@Override
	public void onRupayContactlessSecondTapCard() {

	}

	@Override
	public void onReadCardOfflineRecord(Intent offLineData) throws RemoteException {

	}

	@Override
	public void onReadECBalance(Intent balance) throws RemoteException{

	}



	@Override
	public void onConfirmCertInfo(String certType, String certInfo) throws RemoteException {

	}

	/**
	 * Returns null for a null bundle, which callers then concatenate as "null". It also logs the
	 * text itself, so a caller that logs the result writes it twice.
	 */
	public static String bundle2string(Bundle bundle){
		if (bundle==null) {
			return null;
		}
		String string="Bundle{";
		for (String key :bundle.keySet()){
			if(key == "hasTrack")
				string += " " + key + " => " + bundle.getBoolean(key) + ";";
			else if("PAN".equals(key))
				string += " " + key + " => " + maskPan(bundle.get(key)) + ";";
			else if("track2".equals(key) || "kerneldata".equals(key))
				string += " " + key + " => ***;";
			else
				string += " " + key + " => " + bundle.get(key) + ";";
		}
		string += " }Bundle";

		GhLogger.log("lbc", string);

		// Only the length of kerneldata is appended, never its bytes.
		if(bundle.containsKey("kerneldata") ) {
			byte[] tlvs = bundle.getByteArray("kerneldata");
			string = string + "\nkerneldata: " + (tlvs == null ? 0 : tlvs.length) + " bytes\n";
		}

		return string;
	}

	/**
	 * Keeps the first six and last four characters: "4111111111111111" becomes "411111******1111".
	 * Values of ten characters or fewer become "****".
	 */
	private static String maskPan(Object value) {
		if (value == null)
			return null;
		String pan = value.toString();
		if (pan.length() <= 10)
			return "****";
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++)
			sb.append('*');
		sb.append(pan.substring(pan.length() - 4));
		return sb.toString();
	}

}
