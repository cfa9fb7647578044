/*
 * Holds contactless risk settings, nine on/off flags and four amount limits, and converts them to
 * and from a BER-TLV byte layout. build() packs the flags in a fixed order into one value under
 * 9F01, writes each limit as its own TLV under 9F02 through 9F05, and logs the result as hex.
 * parser() takes the hex text of such a layout, reads each flag back from its two-character
 * position in that same order, and reads each limit as a decimal number. Because both methods
 * depend on the same flag order, any change to the order in one must be matched in the other.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

public class QvsdcRiskParam {


	/**
	 * Tag for the packed flag bytes; the four limit tags sit beside it at the same level, so a
	 * built array holds five sibling TLVs.
	 */
	private final static String TAG_QVSDC_RISK = "9F01";
	private final static String TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT = "9F02";
	private final static String TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT = "9F03";
	private final static String TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT = "9F04";
	private final static String TAG_QVSDC_RISK_FLOORLIMIT = "9F05";

	private boolean m_ActiveCTLCheck;
	private long m_ContactlessTransLimit;
	private boolean m_ActiveCVMCheck;
	private long m_ContactlessCVMLimit;
	private boolean m_ActiveCFLCheck;
	/**
	 * This flag travels in the flag block only; m_ContactlessFloorLimit is still written under its
	 * own tag whatever this flag holds.
	 */
	private boolean m_ContactlessFloorLimitExist;
	private long m_ContactlessFloorLimit;
	private long m_FloorLimit;

	private boolean m_ActiveStatusCheck;
	private boolean m_ActiveStatusPath;

	private boolean m_ActiveZeroAmtCheck;
	private boolean m_ZeroAmtPath;

	/**
	 * The only field with a true default, so a fresh object that is built without any setter calls
	 * sends "01" in the fifth flag position and "00" in the other eight.
	 */
	private boolean m_FloorlimitCheck = true;

	// Each flag is encoded as one byte: "01" when set, "00" otherwise
	private void setConfig(boolean flag, StringBuilder builder) {
		if (flag != false) {
			builder.append("01");
		} else {
			builder.append("00");
		}
	}

	/**
	 * Example: with every flag left at its default, the flag text is "000000000100000000", which
	 * is 18 characters, or nine bytes under 9F01. It is followed by the four limits, in tag order.
	 */
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		StringBuilder sb = new StringBuilder();
		setConfig(m_ActiveCTLCheck, sb);
		setConfig(m_ActiveCVMCheck, sb);
		setConfig(m_ActiveCFLCheck, sb);
		setConfig(m_ContactlessFloorLimitExist, sb);
		// This flag is fifth, after the contactless floor-limit flag; parser() reads it from
		// characters 8 to 10, so the two methods must keep this position.
		setConfig(m_FloorlimitCheck, sb);
		setConfig(m_ActiveStatusCheck, sb);
		setConfig(m_ActiveStatusPath, sb);
		setConfig(m_ActiveZeroAmtCheck, sb);
		setConfig(m_ZeroAmtPath, sb);
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK)), BCDHelper.StrToBCD(sb.toString())));
		// Each limit is turned into its decimal digits before packing, so 5000 becomes the text
		// "5000". parser() reads that text back with Long.parseLong.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)), BCDHelper
				.StrToBCD((m_ContactlessTransLimit + ""))));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT)), BCDHelper
				.StrToBCD((m_ContactlessCVMLimit + ""))));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)), BCDHelper
				.StrToBCD((m_ContactlessFloorLimit + ""))));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT)), BCDHelper.StrToBCD((m_FloorLimit + ""))));
		byte[] result = builder.buildArray();
		// Logs the whole built array as hex text.
		LogUtil.si(getClass(), "QvsdcRiskParam:" + BCDHelper.bcdToString(result, 0, result.length));
		return result;
	}

	/**
	 * The input is hex text. All five tags must be present, because find returns null for a
	 * missing tag and the chained call then throws NullPointerException. The 9F01 value must also
	 * give at least 18 hex characters, or substring throws StringIndexOutOfBoundsException.
	 */
	public void parser(String data) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(data));
		byte[] risk = tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK))).getBytesValue();
		String risk_HexString = BCDHelper.bcdToString(risk, 0, risk.length);

		// Only the exact text "01" reads as true; "00" and any other byte value read as false.
		m_ActiveCTLCheck = risk_HexString.substring(0, 2).equals("01");
		m_ActiveCVMCheck = risk_HexString.substring(2, 4).equals("01");
		m_ActiveCFLCheck = risk_HexString.substring(4, 6).equals("01");
		m_ContactlessFloorLimitExist = risk_HexString.substring(6, 8).equals("01");

		// A parse overwrites the true default with whatever the fifth byte holds.
		m_FloorlimitCheck = risk_HexString.substring(8, 10).equals("01");
		m_ActiveStatusCheck = risk_HexString.substring(10, 12).equals("01");
		m_ActiveStatusPath = risk_HexString.substring(12, 14).equals("01");
		m_ActiveZeroAmtCheck = risk_HexString.substring(14, 16).equals("01");
		m_ZeroAmtPath = risk_HexString.substring(16, 18).equals("01");

		// The hex text of the BCD value is read as a decimal number, which reverses build(). For
		// example, bytes 50 00 give "5000", which becomes 5000. Because of Long.parseLong, the
		// digits must fit in a long.
		m_ContactlessTransLimit = Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)))
				.getHexValue());
		m_ContactlessCVMLimit = Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT)))
				.getHexValue());
		m_ContactlessFloorLimit = Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)))
				.getHexValue());
		m_FloorLimit = Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT))).getHexValue());
	}

	public boolean isM_ActiveCTLCheck() {
		return m_ActiveCTLCheck;
	}

	public void setM_ActiveCTLCheck(boolean m_ActiveCTLCheck) {
		this.m_ActiveCTLCheck = m_ActiveCTLCheck;
	}

	public long getM_ContactlessTransLimit() {
		return m_ContactlessTransLimit;
	}

	public void setM_ContactlessTransLimit(long m_ContactlessTransLimit) {
		this.m_ContactlessTransLimit = m_ContactlessTransLimit;
	}

	public boolean isM_ActiveCVMCheck() {
		return m_ActiveCVMCheck;
	}

	public void setM_ActiveCVMCheck(boolean m_ActiveCVMCheck) {
		this.m_ActiveCVMCheck = m_ActiveCVMCheck;
	}

	public long getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}

	public void setM_ContactlessCVMLimit(long m_ContactlessCVMLimit) {
		this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
	}

	public boolean isM_ActiveCFLCheck() {
		return m_ActiveCFLCheck;
	}

	public void setM_ActiveCFLCheck(boolean m_ActiveCFLCheck) {
		this.m_ActiveCFLCheck = m_ActiveCFLCheck;
	}

	public boolean isM_ContactlessFloorLimitExist() {
		return m_ContactlessFloorLimitExist;
	}

	public void setM_ContactlessFloorLimitExist(boolean m_ContactlessFloorLimitExist) {
		this.m_ContactlessFloorLimitExist = m_ContactlessFloorLimitExist;
	}

	public long getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}

	public long getM_FloorLimit() {
		return m_FloorLimit;
	}

	public void setM_FloorLimit(long m_FloorLimit) {
		this.m_FloorLimit = m_FloorLimit;
	}

	public boolean isM_ActiveStatusCheck() {
		return m_ActiveStatusCheck;
	}

	public void setM_ActiveStatusCheck(boolean m_ActiveStatusCheck) {
		this.m_ActiveStatusCheck = m_ActiveStatusCheck;
	}

	public boolean isM_ActiveStatusPath() {
		return m_ActiveStatusPath;
	}

	public void setM_ActiveStatusPath(boolean m_ActiveStatusPath) {
		this.m_ActiveStatusPath = m_ActiveStatusPath;
	}

	public boolean isM_ActiveZeroAmtCheck() {
		return m_ActiveZeroAmtCheck;
	}

	public void setM_ActiveZeroAmtCheck(boolean m_ActiveZeroAmtCheck) {
		this.m_ActiveZeroAmtCheck = m_ActiveZeroAmtCheck;
	}

	public boolean isM_ZeroAmtPath() {
		return m_ZeroAmtPath;
	}

	public void setM_ZeroAmtPath(boolean m_ZeroAmtPath) {
		this.m_ZeroAmtPath = m_ZeroAmtPath;
	}

	public boolean isM_FloorlimitCheck() {
		return m_FloorlimitCheck;
	}

	public void setM_FloorlimitCheck(boolean m_FloorlimitCheck) {
		this.m_FloorlimitCheck = m_FloorlimitCheck;
	}

}
