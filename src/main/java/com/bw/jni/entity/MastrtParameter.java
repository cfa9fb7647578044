/*
 * Holds a kernel parameter set of fifteen tagged values and converts it to and from a BER-TLV
 * block. Eleven values are kept as raw byte arrays with built-in defaults. Four amount limits are
 * kept as longs: build writes each as 12-digit zero-padded decimal text turned into bytes, and
 * parser reads them back as decimal numbers. build writes all fifteen tags in a fixed order and
 * prints the result. parser needs twelve of the tags and keeps the current value for the other
 * three when they are absent; fillString does the padding and trimming of the amounts.
 */
package com.bw.jni.entity;

import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.Serializable;

public class MastrtParameter implements Serializable,IKernel
{

	private static final long serialVersionUID = 1L;
	private static final String TAG_SECURITY_CAP = "DF811F";
	private static final String TAG_CARD_DATA_INPUT_CAP = "DF8117";
	private static final String TAG_CVM_CAP_CVM_REQ = "DF8118";
	private static final String TAG_CVM_CAP_NO_CVM_REQ = "DF8119";
	private static final String TAG_MS_CVM_CAP_CVM_REQ = "DF811E";
	private static final String TAG_MS_CVM_CAP_NO_CVM_REQ = "DF812C";
	private static final String TAG_KERNEL_CONFIG = "DF811B";
	private static final String TAG_DEFAULT_UDOL = "DF811A";
	private static final String TAG_RCFL = "DF8123";
	private static final String TAG_MASTER_RCTL_NO_ODCVM = "DF8124";
	private static final String TAG_MASTER_RCTL_ODCVM = "DF8125";
	private static final String TAG_MASTER_CVM_REQ_LIMIT = "DF8126";
	private static final String TAG_MASTER_TRAN_CAT_CODE = "9F53";
	private static final String TAG_TERMINAL_APP_VERSION = "9F6D";
	private static final String TAG_TERMINAL_RISK_MANAGEMENT_DATA = "9F1D";//TRMD-PayPass

	/**
	 * Each default is a hex string turned into bytes by BCDHelper.StrToBCD when the object is
	 * constructed, one field per tag written by build.
	 */
	private byte[ ] m_SecurityCap = BCDHelper.StrToBCD("08");
	private byte[ ] m_CardDataInputCap = BCDHelper.StrToBCD("00");
	private byte[ ] m_CvmCapCvmReq = BCDHelper.StrToBCD("60");
	private byte[ ] m_CvmCapNoCvmReq = BCDHelper.StrToBCD("08");
	private byte[ ] m_MS_CvmCapCvmReq = BCDHelper.StrToBCD("10");
	private byte[ ] m_MS_CvmCapNoCvmReq = BCDHelper.StrToBCD("00");
	private byte[ ] m_KernelConfig = BCDHelper.StrToBCD("20");
	private byte[ ] m_DefaultUdol =BCDHelper.StrToBCD("9F6A04");
	private byte[ ] m_AppVersion = BCDHelper.StrToBCD("0001");
	private byte[ ] m_CategoryCode = BCDHelper.StrToBCD("10");//待确认
	/**
	 * Read from the shared GlobalTransData singleton when each object is constructed, so a later
	 * change to that shared value does not reach objects that already exist; setM_TRMD or parser
	 * replace it per object.
	 */
	private byte[ ] m_TRMD = BCDHelper.StrToBCD(GlobalTransData.getInstance().m_TRMD);
	
	private long m_ContactlessFloorLimit	= 10000L; //免接触终端最低限额
	private long m_ContactlessTransLimitOdCvm = 25000L;//非接触最大交易限额（分）（终端支持CDCVM时）
	private long m_ContactlessTransLimitNoODCvm = 20000L;//非接触最大交易限额（分）（终端不支持CDCVM时）
	private long m_ContactlessCVMLimit		= 2000L;//免签免密限制

	
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IKernel#build()
	 */
	@Override
	public byte[] build()
	{

		// parser finds tags by tag value, not by position, so reordering these calls changes the
		// bytes produced but not what parser recovers.
		BerTlvBuilder builder = new BerTlvBuilder();
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_SECURITY_CAP)),m_SecurityCap));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CARD_DATA_INPUT_CAP)),m_CardDataInputCap));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_CVM_REQ)),m_CvmCapCvmReq));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_NO_CVM_REQ)),m_CvmCapNoCvmReq));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_CVM_REQ)),m_MS_CvmCapCvmReq));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_NO_CVM_REQ)),m_MS_CvmCapNoCvmReq));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_KERNEL_CONFIG)),m_KernelConfig));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DEFAULT_UDOL)),this.m_DefaultUdol));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TERMINAL_APP_VERSION)),this.m_AppVersion));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_TRAN_CAT_CODE)),this.m_CategoryCode));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TERMINAL_RISK_MANAGEMENT_DATA)),this.m_TRMD));
		// Each limit becomes decimal text, is padded by fillString to 12 characters and is then
		// turned into bytes; the default 10000 gives "000000010000". A value longer than 12 digits
		// loses its leading digits in fillString.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RCFL)),BCDHelper.StrToBCD(MastrtParameter.fillString(m_ContactlessFloorLimit+"", 12))));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_NO_ODCVM)),BCDHelper.StrToBCD(MastrtParameter.fillString(m_ContactlessTransLimitNoODCvm+"", 12))));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_ODCVM)),BCDHelper.StrToBCD(MastrtParameter.fillString(m_ContactlessTransLimitOdCvm+"", 12))));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_CVM_REQ_LIMIT)),BCDHelper.StrToBCD(MastrtParameter.fillString(m_ContactlessCVMLimit+"", 12))));

		byte[] AidBuffer = builder.buildArray();
		// Prints the encoded block to standard output on every call.
		System.out.println("MastrtParameter " + BCDHelper.bcdToString(AidBuffer,0,AidBuffer.length));
		return AidBuffer;

	}
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IKernel#parser(java.lang.String)
	 */
	@Override
	public void parser(String param)
	{
		BerTlvParser tlvParser = new BerTlvParser();
		// param is the hex text of a block such as build produces.
		BerTlvs parser = tlvParser.parse(BCDHelper.StrToBCD(param));

		// These eight tags are required: find returns null when one is missing and the call
		// throws, leaving any fields set by earlier lines already changed.
		this.m_SecurityCap = parser.find(new BerTag(HexUtil.parseHex(TAG_SECURITY_CAP))).getBytesValue();
		this.m_CardDataInputCap = parser.find(new BerTag(HexUtil.parseHex(TAG_CARD_DATA_INPUT_CAP))).getBytesValue();
		this.m_CvmCapCvmReq = parser.find(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_CVM_REQ))).getBytesValue();
		this.m_CvmCapNoCvmReq = parser.find(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_NO_CVM_REQ))).getBytesValue();
		this.m_MS_CvmCapCvmReq = parser.find(new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_CVM_REQ))).getBytesValue();
		this.m_MS_CvmCapNoCvmReq = parser.find(new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_NO_CVM_REQ))).getBytesValue();
		this.m_KernelConfig = parser.find(new BerTag(HexUtil.parseHex(TAG_KERNEL_CONFIG))).getBytesValue();
		this.m_DefaultUdol = parser.find(new BerTag(HexUtil.parseHex(TAG_DEFAULT_UDOL))).getBytesValue();
		// Optional tag: when it is absent, the field keeps its current value, which is either the
		// constructor default or one set earlier.
		if (parser.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_APP_VERSION))) != null) {
			this.m_AppVersion = parser.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_APP_VERSION))).getBytesValue();
		}
		if (parser.find(new BerTag(HexUtil.parseHex(TAG_MASTER_TRAN_CAT_CODE))) != null) {
			this.m_CategoryCode = parser.find(new BerTag(HexUtil.parseHex(TAG_MASTER_TRAN_CAT_CODE))).getBytesValue();
		}
		if (parser.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_RISK_MANAGEMENT_DATA))) != null) {
			this.m_TRMD = parser.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_RISK_MANAGEMENT_DATA))).getBytesValue();
		}


		// The hex text of a BCD amount is read as decimal digits, e.g. "000000020000" gives 20000.
		// Long.parseLong takes the whole range of the long fields and the 12-digit encoding.
		this.m_ContactlessTransLimitNoODCvm = Long.parseLong((parser.find(new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_NO_ODCVM))).getHexValue()));
		// If a limit's value holds any hex digit A-F, Long.parseLong throws NumberFormatException;
		// a missing limit tag makes find return null and the call throw.
		this.m_ContactlessTransLimitOdCvm = Long.parseLong((parser.find(new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_ODCVM))).getHexValue()));
		this.m_ContactlessCVMLimit = Long.parseLong((parser.find(new BerTag(HexUtil.parseHex(TAG_MASTER_CVM_REQ_LIMIT))).getHexValue()));
		this.m_ContactlessFloorLimit = Long.parseLong((parser.find(new BerTag(HexUtil.parseHex(TAG_RCFL))).getHexValue()));

	}
	/**
	 * Returns s as exactly size characters: shorter text is padded on the left with zeros, longer
	 * text keeps only its last size characters, and null is treated as empty, so null with size 12
	 * gives twelve zeros.
	 */
	public static String fillString(String s, int size){

		if (s == null) s = "";

		int lenSrc = s.length();

		if (lenSrc >= size) {

			// Trimming example: "1234567890123" with size 12 gives "234567890123", dropping the
			// leading digit.
			return s.substring(lenSrc - size,lenSrc);

		} else {

			StringBuffer ret = new StringBuffer();

			// The loop runs size minus length times; for "2000" with size 12 that is 8 zeros,
			// giving "000000002000".
			for (int i = 0; i < size - s.length(); i++) {

				ret.append("0");

			}

			ret.append(s);

			return ret.toString();

		}

	}
	/**
	 * The byte-array getters return the stored arrays themselves, so changing a returned array
	 * changes what build writes.
	 */
	public byte[] getM_SecurityCap() {
		return m_SecurityCap;
	}
	public void setM_SecurityCap(byte[] m_SecurityCap) {
		this.m_SecurityCap = m_SecurityCap;
	}
	public byte[] getM_CardDataInputCap() {
		return m_CardDataInputCap;
	}
	public void setM_CardDataInputCap(byte[] m_CardDataInputCap) {
		this.m_CardDataInputCap = m_CardDataInputCap;
	}
	public byte[] getM_CvmCapCvmReq() {
		return m_CvmCapCvmReq;
	}
	public void setM_CvmCapCvmReq(byte[] m_CvmCapCvmReq) {
		this.m_CvmCapCvmReq = m_CvmCapCvmReq;
	}
	public byte[] getM_CvmCapNoCvmReq() {
		return m_CvmCapNoCvmReq;
	}
	public void setM_CvmCapNoCvmReq(byte[] m_CvmCapNoCvmReq) {
		this.m_CvmCapNoCvmReq = m_CvmCapNoCvmReq;
	}
	public void setM_TRMD(byte[] m_TRMD) {
		this.m_TRMD = m_TRMD;
	}
	public byte[] getM_MS_CvmCapCvmReq() {
		return m_MS_CvmCapCvmReq;
	}
	public void setM_MS_CvmCapCvmReq(byte[] m_MS_CvmCapCvmReq) {
		this.m_MS_CvmCapCvmReq = m_MS_CvmCapCvmReq;
	}
	public byte[] getM_MS_CvmCapNoCvmReq() {
		return m_MS_CvmCapNoCvmReq;
	}
	public void setM_MS_CvmCapNoCvmReq(byte[] m_MS_CvmCapNoCvmReq) {
		this.m_MS_CvmCapNoCvmReq = m_MS_CvmCapNoCvmReq;
	}
	public byte[] getM_KernelConfig() {
		return m_KernelConfig;
	}
	public void setM_KernelConfig(byte[] m_KernelConfig) {
		this.m_KernelConfig = m_KernelConfig;
	}
	public byte[] getM_DefaultUdol() {
		return m_DefaultUdol;
	}
	public void setM_DefaultUdol(byte[] m_DefaultUdol) {
		this.m_DefaultUdol = m_DefaultUdol;
	}
	public long getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}
	public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}
	public long getM_ContactlessTransLimitOdCvm() {
		return m_ContactlessTransLimitOdCvm;
	}
	public void setM_ContactlessTransLimitOdCvm(long m_ContactlessTransLimitOdCvm) {
		this.m_ContactlessTransLimitOdCvm = m_ContactlessTransLimitOdCvm;
	}
	public long getM_ContactlessTransLimitNoODCvm() {
		return m_ContactlessTransLimitNoODCvm;
	}
	public void setM_ContactlessTransLimitNoODCvm(
			long m_ContactlessTransLimitNoODCvm) {
		this.m_ContactlessTransLimitNoODCvm = m_ContactlessTransLimitNoODCvm;
	}
	public long getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}
	public void setM_ContactlessCVMLimit(long m_ContactlessCVMLimit) {
		this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
	}
}
