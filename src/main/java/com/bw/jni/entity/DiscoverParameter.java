/*
 * Holds a set of yes/no kernel options and one nested risk-parameter object, and converts them to
 * and from a BER-TLV byte block. build writes the twelve flags in a fixed order as two-character
 * pairs ("01" for true, "00" for false) under tag 9F01. It then nests the risk object's own build
 * output under tag 9F02. parser reverses this from a hex string: it reads each flag from its fixed
 * position and rebuilds the risk object from the 9F02 value. The flag order in build and the
 * offsets in parser must match, so a new flag has to go in at the same place in both.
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

public class DiscoverParameter implements Serializable,IKernel {

	private static final long serialVersionUID = 1L;
	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";

	/**
	 * Every flag defaults to true except m_Offline_Only, so a fresh object encodes "01" for every
	 * pair except the fourth, which is "00".
	 */
	private boolean m_Support_Magstripe_Mode = true;
	private boolean m_Support_Emv_Mode = true;
	private boolean m_Support_Contact = true;
	private boolean m_Offline_Only = false;
	private boolean m_Support_Online_PIN = true;
	private boolean m_Support_Signature = true;
	private boolean m_Support_IssuerScriptUpdate = true;
	private boolean m_Support_CDCVM = true;
	private boolean m_Support_Status_Check = true;
	private boolean m_Supported_DCVV = true;
	private boolean m_Support_Alternative_Interface = true;
	private boolean m_Support_ExceptionFile = true;
	/**
	 * Starts null and is set only by parser or the setter; build calls its build directly, so it
	 * must be set before build is called.
	 */
	private QvsdcRiskParam m_RiskParam_Default;

	/**
	 * Appends exactly two characters per flag, which keeps flag number n at characters 2n to 2n+1
	 * of the string that parser later slices.
	 */
	private void setConfig(boolean config,StringBuilder sb) {
		if (config) {
			sb.append("01");
		} else {
			sb.append("00");
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.bw.jni.entity.IKernel#build()
	 */
	@Override
	public byte[] build() {

		BerTlvBuilder builder = new BerTlvBuilder();
		StringBuilder sb = new StringBuilder();
		// The order of these twelve calls fixes each flag's position: magstripe mode is pair 0
		// (characters 0-1) and the exception-file flag is pair 11 (characters 22-23), giving a
		// 24-character string.
		setConfig(m_Support_Magstripe_Mode,sb);
		setConfig(m_Support_Emv_Mode,sb);
		setConfig(m_Support_Contact,sb);
		setConfig(m_Offline_Only,sb);
		setConfig(m_Support_Online_PIN,sb);
		setConfig(m_Support_Signature,sb);
		setConfig(m_Support_IssuerScriptUpdate,sb);
		setConfig(m_Support_CDCVM,sb);
		setConfig(m_Support_Status_Check,sb);
		setConfig(m_Supported_DCVV,sb);
		setConfig(m_Support_Alternative_Interface,sb);
		setConfig(m_Support_ExceptionFile,sb);
		// The 24 characters pass through BCDHelper.StrToBCD to become the value bytes of tag 9F01.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)),BCDHelper.StrToBCD(sb.toString())));
		// The risk object's bytes become the value of tag 9F02, written after 9F01, so the block
		// holds two TLVs in this order.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)),m_RiskParam_Default.build()));
		byte[] AidBuffer = builder.buildArray();
		// Passes the whole encoded block, as text, to LogUtil.si before returning it.
		LogUtil.si(this.getClass(), "DiscoverParameter:" + BCDHelper.bcdToString(AidBuffer, 0, AidBuffer.length));
		return AidBuffer;

	}
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IKernel#parser(java.lang.String)
	 */
	@Override
	public void parser(String param)
	{
		BerTlvParser tlvParser = new BerTlvParser();
		// param is the hex text of a block such as build produces; it is turned back into bytes
		// and split into TLVs.
		BerTlvs parser = tlvParser.parse(BCDHelper.StrToBCD(param));
		// find returns null when tag 9F01 is missing, and the next line then throws, so this tag
		// is required.
		BerTlv m_QVsdc = parser.find(new BerTag(HexUtil.parseHex(TAG_QVSDC)));
		byte[] tmp = m_QVsdc.getBytesValue();
		// The value bytes turned back into text give the flag pairs; for example, a value starting
		// "0100" sets magstripe mode true and EMV mode false.
		String flags = BCDHelper.bcdToString(tmp, 0, tmp.length);
		// Only the exact pair "01" counts as true, so any other pair such as "02" gives false; a
		// string shorter than 24 characters makes substring throw.
		m_Support_Magstripe_Mode = flags.substring(0, 2).equals("01");
		m_Support_Emv_Mode = flags.substring(2, 4).equals("01");
		m_Support_Contact = flags.substring(4, 6).equals("01");
		m_Offline_Only = flags.substring(6, 8).equals("01");
		m_Support_Online_PIN = flags.substring(8, 10).equals("01");
		m_Support_Signature = flags.substring(10, 12).equals("01");
		m_Support_IssuerScriptUpdate = flags.substring(12, 14).equals("01");
		m_Support_CDCVM = flags.substring(14, 16).equals("01");
		m_Support_Status_Check = flags.substring(16, 18).equals("01");
		m_Supported_DCVV = flags.substring(18, 20).equals("01");
		m_Support_Alternative_Interface = flags.substring(20, 22).equals("01");
		m_Support_ExceptionFile = flags.substring(22, 24).equals("01");

		// A new risk object replaces the old one instead of updating it, so a reference taken
		// earlier from the getter no longer belongs to this object.
		m_RiskParam_Default = new QvsdcRiskParam();
		// The 9F02 value is handed on as hex text for the nested object to parse; a missing 9F02
		// tag makes find return null and this call throw.
		m_RiskParam_Default.parser(parser.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());

	}
	public boolean isM_Support_Magstripe_Mode() {
		return m_Support_Magstripe_Mode;
	}
	public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
		this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
	}
	public boolean isM_Support_Emv_Mode() {
		return m_Support_Emv_Mode;
	}
	public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
		this.m_Support_Emv_Mode = m_Support_Emv_Mode;
	}
	public boolean isM_Support_Contact() {
		return m_Support_Contact;
	}
	public void setM_Support_Contact(boolean m_Support_Contact) {
		this.m_Support_Contact = m_Support_Contact;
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
	public boolean isM_Support_IssuerScriptUpdate() {
		return m_Support_IssuerScriptUpdate;
	}
	public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
		this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
	}
	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}
	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		this.m_Support_CDCVM = m_Support_CDCVM;
	}
	public boolean isM_Support_Status_Check() {
		return m_Support_Status_Check;
	}
	public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
		this.m_Support_Status_Check = m_Support_Status_Check;
	}
	public boolean isM_Supported_DCVV() {
		return m_Supported_DCVV;
	}
	public void setM_Supported_DCVV(boolean m_Supported_DCVV) {
		this.m_Supported_DCVV = m_Supported_DCVV;
	}
	public boolean isM_Support_Alternative_Interface() {
		return m_Support_Alternative_Interface;
	}
	public void setM_Support_Alternative_Interface(
			boolean m_Support_Alternative_Interface) {
		this.m_Support_Alternative_Interface = m_Support_Alternative_Interface;
	}
	public boolean isM_Support_ExceptionFile() {
		return m_Support_ExceptionFile;
	}
	public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
		this.m_Support_ExceptionFile = m_Support_ExceptionFile;
	}
	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}
	public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
		this.m_RiskParam_Default = m_RiskParam_Default;
	}
}
