/*
 * Maps card transaction return codes to English messages, logging each code before the lookup.
 */
package com.tormerix.define;

import com.tormerix.log.LogUtil;

/**
 * <b>PBOCErrorCode.java</b>
 * <p>
 * 描述：读卡交易错误码
 * </p>
 */
public class PBOCErrorCode {
	/**
	 * 根据错误码获取错误信息
	 *
	 * @param code 错误码
	 * @return String 错误描述
	 */
	public static String getErrorMsgByCode(int code) {
		LogUtil.se(PBOCErrorCode.class, "getErrorMsgByCode =" + code);
		switch (code) {
			case -1:
				return "Read card error";
			case -2:
				return "IC card command error";
			case -3:
				return "The IC card has been locked";
			case -4:
			// Three codes share one message, so the text alone cannot tell -4, -9 and -29 apart.
			case -9:
			case -29:
				return "An error occurred and the transaction terminated";
			case -5:
				return "Application locked";
			case -6:
				return "application not found";
			case -7:
				return "The transaction was cancelled";
			case -8:
				return "Timeout";
			case -10:
				return "Trading is not acceptable";
			case -11:
				return "Transaction rejection";
			case -19:
				return "No transaction log";
			case -20:
				return "The record file does not exist";
			case -70004:
				return "The card was blacklisted";
			case -70022:
				return "The balance was insufficient";
			// Both 0 and 5 count as approval; any other unlisted code, for example -12, falls to
			// the default.
			case 0:
			case 5:
				return "approval";
			default:
				return "Trading terminates";
		}
	}
}
