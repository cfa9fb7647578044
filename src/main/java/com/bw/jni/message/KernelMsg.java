/*
 * Holds the display texts and transaction-type names as mutable public statics, so code that reads
 * a field gets whatever value was last assigned to it. switchLanguage() stores the language code
 * and then reassigns the texts through initLanguage(). Any code other than LANGUAGE_CHE, unknown
 * codes included, takes the English branch. LANGUAGE_CHE assigns nothing, so the texts stay as
 * they were. Several field initialisers differ from the English branch: MSG_ID_SEE_PHONE starts as
 * "See Phone for Instructions" but becomes "SEE PHONE" after switchLanguage(LANGUAGE_ENG).
 * MSG_ID_DECLINED, MSG_ID_INSERT_CARD, MSG_ID_TRY_AGAIN and MSG_ID_1C change the same way.
 */
package com.bw.jni.message;

public class KernelMsg {

	/**
	 * Starts as LANGUAGE_ENG, but initLanguage() does not run when the class loads, so the texts
	 * begin with the initialiser values below.
	 */
	public static int LANGUAGE = KernelMsg.LANGUAGE_ENG;
	public static final int LANGUAGE_CHE = 0;
	public static final int LANGUAGE_ENG = 1;
	
	/**
	 * Names for transaction codes 0x00 to 0x03, indexed in that order by getTransText.
	 */
	public static String[] VisaType = { "Sale", "Refund", "Cash", "CashBack" };

	/**
	 * Names for transaction codes 0x05 to 0x0D, indexed in that order by getTransText.
	 */
	public static String[] EmvType = { "Goods", "Cash", "CashBack", "Service",
			"Inquiry", "Transfer", "Payment", "Admin", "Deposit" };

	public static String MSG_ID_CANCEL = ("Transaction Cancel");
	public static String MSG_DETECT = ("Detection Card Timeout");
	public static String MSG_TRANS_AMT = ("Trans Amt");
	public static String MSG_USER_CANCLE = ("User Cancle,Exit");
	public static String MSG_INPUT_AMT = ("Please enter Trans Amt");
	public static String MSG_AFFIRM = ("Affirm");
	public static String MSG_CI_TRANS_AMT = ("Trans Amt :");
	public static String MSG_PLEASE_ENTER_CASH_BACK_AMT = "Please enter cash back amt";
	public static String MSG_INSERTED_ICCARD = ("IcCard Trans");
	public static String MSG_INSERTED_MAGCARD = ("MagCard Trans");
	public static String MSG_INSERTED_PICC = ("PiccCard Trans");
	public static String MSG_MUTIL_INSERTED_PICC = ("Multiple cards , Present a single card");
	public static String MSG_ICCARD_MAGCARD_PICC = ("Present the card");
	public static String MSG_ID_SEE_PHONE = ("See Phone for Instructions");
	public static String MSG_ID_18 = ("Please Insert or Swipe Card");
	public static String MSG_ID_DECLINED = ("Not Authorized");
	public static String MSG_ID_ONLINE_DECLINED = ("Online Declined");
	public static String MSG_ID_OFFLINE_DECLINED = ("Offline Declined");
	public static String MSG_ID_INSERT_CARD = ("Please Insert Card");
	public static String MSG_ID_CARD_READ_OK = ("Card Rrad Ok,Remove Card");
	public static String MSG_ID_TRY_AGAIN = ("Present Card Again");
	public static String MSG_ID_PLEASE_WAIT = "   Processing  ";
	/**
	 * initLanguage() never reassigns this one, so it keeps its initial text through any language
	 * switch.
	 */
	public static String MSG_ID_AUTHORIZING_PLEASE_WAIT = "  Authorizing,Please Wait  ";
	public static String MSG_ID_REMOVE_CARD = "   Remove card ";
	public static String MSG_ID_PROCCESSING_ERROR = ("Processing error");
	public static String MSG_ID_ENTER_PIN = "Please enter your PIN";
	public static String MSG_ID_APPROVED = ("Approved");
	public static String MSG_ID_APPROVED_AND_SIGN = ("Approved \ufffdC Sign");
	public static String MSG_ID_ONLINE_REQUEST_APPROVED = ("Online Approved");
	public static String MSG_ID_1C = ("Insert, Swipe or Try Another Card");
	public static String MSG_ID_2C = "Transaction Termination";
	public static String MSG_OTHER_CARD = ("Error, Other Card");
	public static String MSG_ID_DISPLAY_CLEAR = "                ";
	public static String MSG_ID_TERMINATE = ("    Terminate    ");
	public static String MSG_ID_END_APPLICATION = ("End Application");

	/**
	 * Maps codes 0x00 to 0x03 onto VisaType and 0x05 to 0x0D onto EmvType, each by position. For
	 * example, 0x0A gives EmvType[5], "Transfer". Code 0x04, negative codes and anything above
	 * 0x0D return an empty string, not null. Because the arrays are public and mutable, replacing
	 * an element changes the text returned here.
	 */
	public static String getTransText(int transType) {
		switch (transType) {
		case 0x00:
			return VisaType[0];
		case 0x01:
			return VisaType[1];
		case 0x02:
			return VisaType[2];
		case 0x03:
			return VisaType[3];
		case 0x05:
			return EmvType[0];
		case 0x06:
			return EmvType[1];
		case 0x07:
			return EmvType[2];
		case 0x08:
			return EmvType[3];
		case 0x09:
			return EmvType[4];
		case 0x0A:
			return EmvType[5];
		case 0x0B:
			return EmvType[6];
		case 0x0C:
			return EmvType[7];
		case 0x0D:
			return EmvType[8];
		default:
			return "";
		}
	}

	
	/**
	 * Accepts any int without checking it; the value is stored even when it matches neither
	 * constant.
	 */
	public static void switchLanguage(int language){
		LANGUAGE = language;
		initLanguage();
	}
	
	private static void initLanguage(){
		switch (LANGUAGE) {
		// The default case shares the English branch, so unrecognised codes also reset the texts
		// to English.
		case LANGUAGE_ENG:
		default:
			MSG_ID_CANCEL = ("Transaction Cancel");
			MSG_DETECT = ("Detection Card Timeout");
			MSG_TRANS_AMT = ("Trans Amt");
			MSG_USER_CANCLE = ("User Cancle,Exit");
			MSG_INPUT_AMT = ("Please enter Trans Amt");
			MSG_AFFIRM = ("Affirm");
			MSG_CI_TRANS_AMT = ("Trans Amt :");
			MSG_PLEASE_ENTER_CASH_BACK_AMT = "Please enter cash back amt";
			MSG_INSERTED_ICCARD = ("IcCard Trans");
			MSG_INSERTED_MAGCARD = ("MagCard Trans");
			MSG_INSERTED_PICC = ("PiccCard Trans");
			MSG_MUTIL_INSERTED_PICC = ("Multiple cards , Present a single card");
			MSG_ICCARD_MAGCARD_PICC = ("Present the card");
			MSG_ID_SEE_PHONE = ("SEE PHONE");
			MSG_ID_18 = ("Please Insert or Swipe Card");
			MSG_ID_DECLINED = ("DECLINED");
			MSG_ID_ONLINE_DECLINED = ("Online Declined");
			MSG_ID_OFFLINE_DECLINED = ("Offline Declined");
			MSG_ID_INSERT_CARD = ("Try another interface");
			MSG_ID_CARD_READ_OK = ("Card Rrad Ok,Remove Card");
			MSG_ID_TRY_AGAIN = ("SECOND TAP");
			MSG_ID_PLEASE_WAIT = "   Processing  ";
			MSG_ID_REMOVE_CARD = "   Remove card ";
			MSG_ID_PROCCESSING_ERROR = ("Processing error");
			MSG_ID_ENTER_PIN = "Please enter your PIN";
			MSG_ID_APPROVED = ("Approved");
			MSG_ID_APPROVED_AND_SIGN = ("Approved \ufffdC Sign");
			MSG_ID_ONLINE_REQUEST_APPROVED = ("Online Approved");
			MSG_ID_1C = "Transaction Error";
			MSG_ID_2C = "Transaction Termination";
			MSG_OTHER_CARD = ("Error, Other Card");
			MSG_ID_DISPLAY_CLEAR = "                ";
			MSG_ID_TERMINATE = ("    Terminate    ");
			MSG_ID_END_APPLICATION = ("End Application");
			break;
		// Makes no assignments, so after an earlier English switch the English texts remain in
		// place.
		case LANGUAGE_CHE:
			break;
		}
	}
}
