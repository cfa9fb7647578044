/*
 * Holds one contactless kernel configuration and converts it to and from a BER-TLV byte block.
 * build() packs thirteen boolean flags as "01"/"00" pairs into tag 9F01, writes six long limits as
 * decimal digit text under tags 9F02 to 9F07, and adds the byte array under 9F08 when it is
 * non-null. parser() takes a string that BCDHelper.StrToBCD turns into such a block, and sets the
 * same fields back. The flag order in build() and the substring offsets in parser() form one
 * layout, so both must be changed together. The fields are the only state that build(), parser()
 * and the accessors share.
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

import java.io.Serializable;

public class MirParameter implements Serializable, IKernel {
	private static final long serialVersionUID = 1L;

	/**
	 * These tag numbers apply only inside this class: QuicsParameter uses 9F01 and 9F02 for a
	 * different layout, so a block must go to the parser() of the class that built it.
	 */
	private static final String TAG_QVSDC = "9F01";

	private static final String TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT = "9F02";
	private static final String TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT = "9F03";
	private static final String TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT = "9F04";
	private static final String TAG_QVSDC_RISK_FLOORLIMIT = "9F05";

	private static final String TAG_MIR_CONTACTLESSTRANSLIMIT_CVM = "9F06";
	private static final String TAG_MIR_TRANSACTIONRECOVERYLIMIT = "9F07";
	private static final String TAG_MIR_DATA_EXCHANGE = "9F08";

	private boolean m_Support_Contactless = false; // Contactless Interface
	private boolean m_Offline_Only = false; // Set as offline-only reader,the
											// default is 0(0: No, 1: Yes)
	private boolean m_Support_Online_PIN = true; // Online PIN:Yes
	private boolean m_Support_Signature = true; // Signature(Paper Signature):
												// Yes,
	private boolean m_Support_CDCVM = true; // Consumer Device CVM:Yes
	private boolean m_Delayed_Authorization = false; // Delayed Authorisation
	private boolean m_Support_ExceptionFile = true; // Exception File:Yes
	private boolean m_Unable_Online = false; // Default TRM Data Unable to go
												// online )(0: No, 1: Yes)
	private boolean m_ActiveCTLCheck; // Contactless Transaction Limit Check: No
	/**
	 * Fields with no initializer start at false or 0, and build() writes those values as they are
	 * until a setter or parser() changes them.
	 */
	private long m_ContactlessTransLimit_NoCvm; // Contactless Transaction Limit
												// No CVM:0
	private long m_ContactlessTransLimit_Cvm; // Cardholder Verification Method
												// Contactless Transaction
												// Limit:0
	private boolean m_ActiveCVMCheck; // Cardholder Verification Method Limit:
										// No,0(0: No, 1: Yes)
	private long m_ContactlessCVMLimit; // Contactless CVM Limit:0
	private boolean m_ActiveCFLCheck; // Contactless Floor Limit Check:No,(0:
										// No, 1: Yes)
	private boolean m_ContactlessFloorLimitExist; // Contactless Floor Limit
													// exists (0: No, 1: Yes)
	private long m_ContactlessFloorLimit; // Contactless Floor Limit:0
	private boolean m_FloorlimitCheck = true; // Floor Limit Check: Yes
	private long m_FloorLimit; // Floor Limit:0
	private long m_TransactionRecoveryLimit; // Transaction Recovery Limit:0
	/**
	 * The default comes from BCDHelper.StrToBCD applied to the text "5A"; setting this to null
	 * makes build() leave tag 9F08 out.
	 */
	private byte[] m_DataExchange = BCDHelper.StrToBCD("5A");

	/**
	 * Every flag takes exactly two characters of the 9F01 text, so parser() finds flag n at
	 * characters 2n to 2n+2.
	 */
	private void setConfig(boolean config, StringBuilder builder) {
		if (config) {
			builder.append("01");
		} else {
			builder.append("00");
		}
	}

	/**
	 * Elements are added in a fixed order: 9F01 flags, then 9F02 to 9F07, then 9F08 when present;
	 * the bytes from BerTlvBuilder.buildArray are both logged and returned.
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		StringBuilder qvsdc = new StringBuilder();

		// This call order fixes the positions that parser() reads. With all defaults the text is
		// "00000101010001000000000001", 26 characters for 13 flags.
		setConfig(m_Support_Contactless, qvsdc);
		setConfig(m_Offline_Only, qvsdc);
		setConfig(m_Support_Online_PIN, qvsdc);
		setConfig(m_Support_Signature, qvsdc);
		setConfig(m_Support_CDCVM, qvsdc);
		setConfig(m_Delayed_Authorization, qvsdc);
		setConfig(m_Support_ExceptionFile, qvsdc);
		setConfig(m_Unable_Online, qvsdc);
		setConfig(m_ActiveCTLCheck, qvsdc);
		setConfig(m_ActiveCVMCheck, qvsdc);
		setConfig(m_ActiveCFLCheck, qvsdc);
		setConfig(m_ContactlessFloorLimitExist, qvsdc);
		setConfig(m_FloorlimitCheck, qvsdc);
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper
				.StrToBCD(qvsdc.toString())));

		// StringBuilder.append(long) gives plain decimal digits, so a limit of 1000 becomes the
		// text "1000" before BCDHelper.StrToBCD converts it.
		builder.addBerTlv(new BerTlv(new BerTag(
				HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)), BCDHelper
				.StrToBCD(new StringBuilder()
						.append(m_ContactlessTransLimit_NoCvm).toString())));
		builder.addBerTlv(new BerTlv(new BerTag(
				HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT)), BCDHelper
				.StrToBCD(new StringBuilder().append(m_ContactlessCVMLimit)
						.toString())));
		builder.addBerTlv(new BerTlv(new BerTag(
				HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)), BCDHelper
				.StrToBCD(new StringBuilder().append(m_ContactlessFloorLimit)
						.toString())));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT)),
				BCDHelper.StrToBCD(new StringBuilder().append(m_FloorLimit)
						.toString())));

		// 9F06 carries m_ContactlessTransLimit_Cvm and is written after the 9F02 to 9F05 limits,
		// even though its field is declared next to the no-CVM limit.
		builder.addBerTlv(new BerTlv(new BerTag(
				HexUtil.parseHex(TAG_MIR_CONTACTLESSTRANSLIMIT_CVM)), BCDHelper
				.StrToBCD(new StringBuilder().append(m_ContactlessTransLimit_Cvm)
						.toString())));
		builder.addBerTlv(new BerTlv(
				new BerTag(HexUtil.parseHex(TAG_MIR_TRANSACTIONRECOVERYLIMIT)), BCDHelper
						.StrToBCD(new StringBuilder().append(
								m_TransactionRecoveryLimit).toString())));
		// A null array means no 9F08 element at all rather than an empty one, and parser() accepts
		// a block without it.
		if (m_DataExchange != null) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MIR_DATA_EXCHANGE)),
					m_DataExchange));
		}
		byte[] tlvDatas = builder.buildArray();
		// The whole block, limits included, is written to the log as text before it is returned.
		LogUtil.si(this.getClass(),
				"MirParameter:" + BCDHelper.bcdToString(tlvDatas, 0, tlvDatas.length));
		return tlvDatas;
	}

	/**
	 * Tags 9F01 to 9F07 are required. BerTlvs.find returns null for a missing tag, and the chained
	 * getter then throws NullPointerException. Fields assigned before that point stay changed.
	 */
	@Override
	public void parser(String tlvData) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(tlvData));

		byte[] qvsdc = tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();
		// Only the exact pair "01" counts as true; "00", "02" or any other pair gives false. If
		// the text is shorter than 26 characters, the first substring past its end throws
		// StringIndexOutOfBoundsException.
		String qvsdcXxx = BCDHelper.bcdToString(qvsdc, 0, qvsdc.length);
		m_Support_Contactless = qvsdcXxx.substring(0, 2).equals("01");
		m_Offline_Only = qvsdcXxx.substring(2, 4).equals("01");
		m_Support_Online_PIN = qvsdcXxx.substring(4, 6).equals("01");
		m_Support_Signature = qvsdcXxx.substring(6, 8).equals("01");
		m_Support_CDCVM = qvsdcXxx.substring(8, 10).equals("01");
		m_Delayed_Authorization = qvsdcXxx.substring(10, 12).equals("01");
		m_Support_ExceptionFile = qvsdcXxx.substring(12, 14).equals("01");
		m_Unable_Online = qvsdcXxx.substring(14, 16).equals("01");
		m_ActiveCTLCheck = qvsdcXxx.substring(16, 18).equals("01");
		m_ActiveCVMCheck = qvsdcXxx.substring(18, 20).equals("01");
		m_ActiveCFLCheck = qvsdcXxx.substring(20, 22).equals("01");
		m_ContactlessFloorLimitExist = qvsdcXxx.substring(22, 24)
				.equals("01");
		// Flag 13 at characters 24 to 26 is the last one read; any characters after position 26
		// are ignored.
		m_FloorlimitCheck = qvsdcXxx.substring(24, 26)
				.equals("01");
		// The hex text of the BCD value is read back as a decimal number. For example, bytes 10 00
		// give "1000", which becomes 1000. Long.parseLong takes the whole range of the long
		// fields. Any non-digit nibble makes it throw NumberFormatException.
		m_ContactlessTransLimit_NoCvm = Long.parseLong(tlvs.find(
				new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)))
				.getHexValue());
		m_ContactlessCVMLimit = Long.parseLong(tlvs.find(
				new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT))).getHexValue());
		m_ContactlessFloorLimit = Long.parseLong(tlvs.find(
				new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)))
				.getHexValue());
		m_FloorLimit = Long.parseLong(tlvs.find(
				new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT))).getHexValue());

		m_ContactlessTransLimit_Cvm = Long.parseLong(tlvs.find(
				new BerTag(HexUtil.parseHex(TAG_MIR_CONTACTLESSTRANSLIMIT_CVM))).getHexValue());
		m_TransactionRecoveryLimit = Long.parseLong(tlvs.find(
				new BerTag(HexUtil.parseHex(TAG_MIR_TRANSACTIONRECOVERYLIMIT))).getHexValue());

		// 9F08 is optional. When it is absent, m_DataExchange keeps the value it had before this
		// call instead of being reset.
		if (tlvs.find(new BerTag(HexUtil.parseHex(TAG_MIR_DATA_EXCHANGE))) != null) {
			m_DataExchange = tlvs.find(new BerTag(HexUtil.parseHex(TAG_MIR_DATA_EXCHANGE)))
					.getBytesValue();
		}
	}

	/**
	 * The accessors read and write the fields directly with no checks, and new values take effect
	 * at the next build().
	 */
	public boolean isM_Support_Contactless() {
		return m_Support_Contactless;
	}

	public void setM_Support_Contactless(boolean m_Support_Contactless) {
		this.m_Support_Contactless = m_Support_Contactless;
	}

	public boolean isM_Offline_Only() {
		return m_Offline_Only;
	}

	public void setM_Offline_Only(boolean m_Offline_Only) {
		this.m_Offline_Only = m_Offline_Only;
	}

	public boolean isM_Support_Online_PIN() {
		return m_Support_Online_PIN;
	}

	public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
		this.m_Support_Online_PIN = m_Support_Online_PIN;
	}

	public boolean isM_Support_Signature() {
		return m_Support_Signature;
	}

	public void setM_Support_Signature(boolean m_Support_Signature) {
		this.m_Support_Signature = m_Support_Signature;
	}

	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}

	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		this.m_Support_CDCVM = m_Support_CDCVM;
	}

	public boolean isM_Delayed_Authorization() {
		return m_Delayed_Authorization;
	}

	public void setM_Delayed_Authorization(boolean m_Delayed_Authorization) {
		this.m_Delayed_Authorization = m_Delayed_Authorization;
	}

	public boolean isM_Support_ExceptionFile() {
		return m_Support_ExceptionFile;
	}

	public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
		this.m_Support_ExceptionFile = m_Support_ExceptionFile;
	}

	public boolean isM_Unable_Online() {
		return m_Unable_Online;
	}

	public void setM_Unable_Online(boolean m_Unable_Online) {
		this.m_Unable_Online = m_Unable_Online;
	}

	public boolean isM_ActiveCTLCheck() {
		return m_ActiveCTLCheck;
	}

	public void setM_ActiveCTLCheck(boolean m_ActiveCTLCheck) {
		this.m_ActiveCTLCheck = m_ActiveCTLCheck;
	}

	public long getM_ContactlessTransLimit_NoCvm() {
		return m_ContactlessTransLimit_NoCvm;
	}

	public void setM_ContactlessTransLimit_NoCvm(long m_ContactlessTransLimit_NoCvm) {
		this.m_ContactlessTransLimit_NoCvm = m_ContactlessTransLimit_NoCvm;
	}

	public long getM_ContactlessTransLimit_Cvm() {
		return m_ContactlessTransLimit_Cvm;
	}

	public void setM_ContactlessTransLimit_Cvm(long m_ContactlessTransLimit_Cvm) {
		this.m_ContactlessTransLimit_Cvm = m_ContactlessTransLimit_Cvm;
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

	public boolean isM_FloorlimitCheck() {
		return m_FloorlimitCheck;
	}

	public void setM_FloorlimitCheck(boolean m_FloorlimitCheck) {
		this.m_FloorlimitCheck = m_FloorlimitCheck;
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

	public long getM_TransactionRecoveryLimit() {
		return m_TransactionRecoveryLimit;
	}

	public void setM_TransactionRecoveryLimit(long m_TransactionRecoveryLimit) {
		this.m_TransactionRecoveryLimit = m_TransactionRecoveryLimit;
	}

	/**
	 * Returns the stored array itself, so changes made through it appear in the next build().
	 */
	public byte[] getM_DataExchange() {
		return m_DataExchange;
	}

	/**
	 * Stores the given reference; passing null makes build() omit tag 9F08.
	 */
	public void setM_DataExchange(byte[] m_DataExchange) {
		this.m_DataExchange = m_DataExchange;
	}

}
