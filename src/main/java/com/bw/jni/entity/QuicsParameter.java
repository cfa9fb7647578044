/*
 * Holds a second kernel configuration and converts it to and from BER-TLV. build() packs eleven
 * flags as "01"/"00" pairs into tag 9F01 and puts the bytes from m_RiskParam_Default.build() under
 * 9F02. parser() reads the flag pairs back at fixed offsets and hands the hex text of 9F02 to a
 * new QvsdcRiskParam. Because m_RiskParam_Default has no initializer, either the setter or
 * parser() must run before build().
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

public class QuicsParameter implements Serializable, IKernel {
	private static final long serialVersionUID = 1L;

	/**
	 * The tag numbers match MirParameter, but the contents differ: here 9F02 holds the whole
	 * risk-parameter block, not a single limit.
	 */
	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";

	private boolean m_Support_PBOC = false; // EMV Chip(PBOC)
	private boolean m_Support_QPBOC = true; // Qpboc:Yes
	private boolean m_Support_Contactless = false; // Contactless Interface
	private boolean m_Offline_Only = false; // Set as offline-only reader,the
											// default is 0(0:No,1:Yes)
	private boolean m_Support_Online_PIN = true; // Online PIN:Yes
	private boolean m_Support_Signature = true; // Signature(Paper Signature)
	private boolean m_Support_Online_ODA = false; // Online ODA
	private boolean m_Support_Status_Check = true; // Status Check Support:Yes
	private boolean m_Support_CDCVM = true; // CDCVM
	private boolean m_Support_ExceptionFile = true; // Exception File:Yes
	private boolean m_Support_SM = true; // Support SM Algorithm: Yes
	/**
	 * Starts as null; build() calls a method on it and throws NullPointerException until it is
	 * set.
	 */
	private QvsdcRiskParam m_RiskParam_Default; // Default contactless risk
												// parameters

	private void setConfig(boolean config, StringBuilder builder) {
		// Each flag adds two characters, so flag n lands at characters 2n to 2n+2, where parser()
		// reads it.
		if (config) {
			builder.append("01");
		} else {
			builder.append("00");
		}
	}

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		StringBuilder qvsdc = new StringBuilder();

		// With the defaults the 11 flags give "0001000001010001010101", 22 characters. This order
		// must match the offsets in parser().
		setConfig(m_Support_PBOC, qvsdc);
		setConfig(m_Support_QPBOC, qvsdc);
		setConfig(m_Support_Contactless, qvsdc);
		setConfig(m_Offline_Only, qvsdc);
		setConfig(m_Support_Online_PIN, qvsdc);
		setConfig(m_Support_Signature, qvsdc);
		setConfig(m_Support_Online_ODA, qvsdc);
		setConfig(m_Support_Status_Check, qvsdc);
		setConfig(m_Support_CDCVM, qvsdc);
		setConfig(m_Support_ExceptionFile, qvsdc);
		setConfig(m_Support_SM, qvsdc);
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper
				.StrToBCD(qvsdc.toString())));
		// The value of 9F02 is the byte array returned by m_RiskParam_Default.build(), stored
		// unchanged as the element's bytes.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)), m_RiskParam_Default.build()));

		byte[] tlvDatas = builder.buildArray();
		LogUtil.si(this.getClass(), "QpbocParameter:"
				+ BCDHelper.bcdToString(tlvDatas, 0, tlvDatas.length));
		return tlvDatas;

	}
	
	

	/**
	 * Tags 9F01 and 9F02 are both required, because BerTlvs.find returns null for a missing tag
	 * and the chained call then throws. If the 9F01 text has fewer than 22 characters, substring
	 * throws StringIndexOutOfBoundsException. Only the exact pair "01" reads as true.
	 */
	@Override
	public void parser(String tlvData) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(tlvData));

		byte[] qpboc = tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();
		String qpbocXxx = BCDHelper.bcdToString(qpboc, 0, qpboc.length);
		m_Support_PBOC = qpbocXxx.substring(0, 2).equals("01");
		m_Support_QPBOC = qpbocXxx.substring(2, 4).equals("01");
		m_Support_Contactless = qpbocXxx.substring(4, 6).equals("01");
		m_Offline_Only = qpbocXxx.substring(6, 8).equals("01");
		m_Support_Online_PIN = qpbocXxx.substring(8, 10).equals("01");
		m_Support_Signature = qpbocXxx.substring(10, 12).equals("01");
		m_Support_Online_ODA = qpbocXxx.substring(12, 14).equals("01");
		m_Support_Status_Check = qpbocXxx.substring(14, 16).equals("01");
		m_Support_CDCVM = qpbocXxx.substring(16, 18).equals("01");
		m_Support_ExceptionFile = qpbocXxx.substring(18, 20).equals("01");
		m_Support_SM = qpbocXxx.substring(20, 22).equals("01");

		//TAG_9F02**********
		m_RiskParam_Default = new QvsdcRiskParam();
		// Each call replaces the risk object with a new one, so an object obtained earlier from
		// getM_RiskParam_Default no longer affects build().
		m_RiskParam_Default.parser(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());
	}

	public boolean isM_Support_PBOC() {
		return m_Support_PBOC;
	}

	public void setM_Support_PBOC(boolean m_Support_PBOC) {
		this.m_Support_PBOC = m_Support_PBOC;
	}

	public boolean isM_Support_QPBOC() {
		return m_Support_QPBOC;
	}

	public void setM_Support_QPBOC(boolean m_Support_QPBOC) {
		this.m_Support_QPBOC = m_Support_QPBOC;
	}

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

	public boolean isM_Support_Online_ODA() {
		return m_Support_Online_ODA;
	}

	public void setM_Support_Online_ODA(boolean m_Support_Online_ODA) {
		this.m_Support_Online_ODA = m_Support_Online_ODA;
	}

	public boolean isM_Support_Status_Check() {
		return m_Support_Status_Check;
	}

	public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
		this.m_Support_Status_Check = m_Support_Status_Check;
	}

	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}

	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		this.m_Support_CDCVM = m_Support_CDCVM;
	}

	public boolean isM_Support_ExceptionFile() {
		return m_Support_ExceptionFile;
	}

	public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
		this.m_Support_ExceptionFile = m_Support_ExceptionFile;
	}

	public boolean isM_Support_SM() {
		return m_Support_SM;
	}

	public void setM_Support_SM(boolean m_Support_SM) {
		this.m_Support_SM = m_Support_SM;
	}

	/**
	 * Returns the stored object itself, so changes to it appear in the next build().
	 */
	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}

	/**
	 * Stores the reference as given; null makes the next build() throw NullPointerException.
	 */
	public void setM_RiskParam_Default(QvsdcRiskParam riskParam_Default) {
		m_RiskParam_Default = riskParam_Default;
	}

}
