/*
 * Holds the qVSDC kernel configuration and converts it to and from one BER-TLV byte record, as
 * IKernel's build and parser. Tag 9F01 carries nineteen on/off flags as one byte each. Tags 9F02
 * to 9F05 each carry a nested record from a QvsdcRiskParam. The DRL entries come after them under
 * consecutive tags starting at 9F06. build and parser must agree on the flag order and on the tag
 * numbering of the DRL slots, since positions and tags are the only link between the two. The risk
 * parameters and DRL slots start null until parser or the setters fill them.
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

public class QvsdcParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * These are null on a new instance. build calls build on each of them, so all four must be set
	 * first, either by parser or by the setters.
	 */
	private QvsdcRiskParam m_RiskParam_Default;
	private QvsdcRiskParam m_RiskParam_Cash;
	private QvsdcRiskParam m_RiskParam_Cashback;
	private QvsdcRiskParam m_RiskParam_Purchase;

	/**
	 * These defaults apply until parser overwrites them. FDDA and SDA can keep their defaults even
	 * after parsing, when the flag record is short.
	 */
	private boolean m_Support_QVSDC = true;
	private boolean m_Support_Contact = true;
	private boolean m_Offline_Only = false;
	private boolean m_Online_Only = false;
	private boolean m_Support_Online_PIN = true;
	private boolean m_Support_Signature = true;
	private boolean m_Support_Online_ODA = false;
	private boolean m_Support_MSD = false;
	private boolean m_Support_IssuerScriptUpdate = true;
	private boolean m_Support_CDCVM = true;
	private boolean m_Support_ExceptionFile = true;
	private boolean m_Support_CASH = true;
	private boolean m_Support_CASHBACK = true;
	private boolean m_Support_REFUND = true;
	private boolean m_Support_DRL = false;// 设置为false

	private boolean m_Support_ProcRestriction_CASHBACK = false;
	private boolean m_Support_ProcRestriction_CASH = false;
	private boolean m_Support_FDDA = true;
	private boolean m_Support_SDA = true;

	/**
	 * These are the top-level tags. The DRL slots are numbered in code rather than through a
	 * constant, from 9F06 upward.
	 */
	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";
	private static final String TAG_QVSDC_RISK_CASH = "9F03";
	private static final String TAG_QVSDC_RISK_CASHBACK = "9F04";
	private static final String TAG_QVSDC_RISK_PURCHASE = "9F05";
	private static final String TAG_QVSDC_DRL = "9F06";

	/**
	 * Appends two characters per flag, so each flag becomes one byte once the text is packed by
	 * StrToBCD.
	 */
	private void setConfig(boolean b, StringBuilder builder) {
		if (b) {
			builder.append("01");
		} else {
			builder.append("00");
		}
	}

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		StringBuilder stringBuilder = new StringBuilder();
		// The order of these calls is the byte layout that parser reads by offset. Flag k
		// (counting from 0) sits at characters 2k to 2k+1, so moving or inserting a call shifts
		// every later flag.
		setConfig(m_Support_QVSDC, stringBuilder);
		setConfig(m_Support_Contact, stringBuilder);
		setConfig(m_Offline_Only, stringBuilder);
		setConfig(m_Online_Only, stringBuilder);
		setConfig(m_Support_Online_PIN, stringBuilder);
		setConfig(m_Support_Signature, stringBuilder);
		setConfig(m_Support_Online_ODA, stringBuilder);
		setConfig(m_Support_MSD, stringBuilder);
		setConfig(m_Support_IssuerScriptUpdate, stringBuilder);
		setConfig(m_Support_CDCVM, stringBuilder);
		setConfig(m_Support_ExceptionFile, stringBuilder);
		setConfig(m_Support_CASH, stringBuilder);
		setConfig(m_Support_CASHBACK, stringBuilder);
		setConfig(m_Support_REFUND, stringBuilder);
		setConfig(m_Support_DRL, stringBuilder);
		setConfig(m_Support_ProcRestriction_CASH, stringBuilder);
		setConfig(m_Support_ProcRestriction_CASHBACK, stringBuilder);
		setConfig(m_Support_FDDA, stringBuilder);
		setConfig(m_Support_SDA, stringBuilder);
		BerTag tag = new BerTag(HexUtil.parseHex(TAG_QVSDC));
		// Nineteen flags give 38 characters of text, which pack into a 19-byte value under tag
		// 9F01.
		byte[] value = BCDHelper.StrToBCD(stringBuilder.toString());
		builder.addBerTlv(new BerTlv(tag, value));
		tag = new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT));
		// Each risk record is stored as the value of its own tag, so its inner tags do not collide
		// with the tags at this level.
		value = m_RiskParam_Default.build();
		builder.addBerTlv(new BerTlv(tag, value));
		tag = new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASH));
		value = m_RiskParam_Cash.build();
		builder.addBerTlv(new BerTlv(tag, value));
		tag = new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASHBACK));
		value = m_RiskParam_Cashback.build();
		builder.addBerTlv(new BerTlv(tag, value));
		tag = new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_PURCHASE));
		value = m_RiskParam_Purchase.build();
		builder.addBerTlv(new BerTlv(tag, value));
		// DRL entries are stored under consecutive tags starting at 9F06
		for (int i = 1; i <= mDrlParams.length; i++) {
			// Slot i-1 gets tag 9F followed by 0x05+i. i=1 gives 9F06 and i=16 gives 9F15, so a
			// default 16-slot array uses 9F06 to 9F15. Every slot must be non-null, because each
			// one is built and none is skipped.
			tag=new BerTag(new byte[] { (byte) 0x9F, (byte) (0x05+i) });
			value = mDrlParams[i-1].build();
			builder.addBerTlv(new BerTlv(tag, value));
		}
		
		value=builder.buildArray();
		// Logs the full built record as digit text on every build.
		LogUtil.si(getClass(), "QvsdcParameter:"+BCDHelper.bcdToString(value, 0, value.length));
		return value;
	}
	
	@Override
	public void parser(String strInput) {
		BerTag tag;
		BerTlv tlv;
		byte[] b;
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(strInput));
		tag = new BerTag(HexUtil.parseHex(TAG_QVSDC));
		tlv = tlvs.find(tag);
		// If 9F01 is missing, find returns null and this line throws.
		b = tlv.getBytesValue();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(BCDHelper.bcdToString(b, 0, b.length));
		// Each flag is true only when its byte reads exactly "01".
		m_Support_QVSDC = stringBuilder.substring(0, 2).equals("01") ? true
				: false;
		m_Support_Contact = stringBuilder.substring(2, 4).equals("01") ? true
				: false;
		m_Offline_Only = stringBuilder.substring(4, 6).equals("01") ? true
				: false;
		m_Online_Only = stringBuilder.substring(6, 8).equals("01") ? true
				: false;
		m_Support_Online_PIN = stringBuilder.substring(8, 10).equals("01") ? true
				: false;
		m_Support_Signature = stringBuilder.substring(10, 12).equals("01") ? true
				: false;
		m_Support_Online_ODA = stringBuilder.substring(12, 14).equals("01") ? true
				: false;
		m_Support_MSD = stringBuilder.substring(14, 16).equals("01") ? true
				: false;
		m_Support_IssuerScriptUpdate = stringBuilder.substring(16, 18).equals(
				"01") ? true : false;
		m_Support_CDCVM = stringBuilder.substring(18, 20).equals("01") ? true
				: false;
		m_Support_ExceptionFile = stringBuilder.substring(20, 22).equals("01") ? true
				: false;
		m_Support_CASH = stringBuilder.substring(22, 24).equals("01") ? true
				: false;
		m_Support_CASHBACK = stringBuilder.substring(24, 26).equals("01") ? true
				: false;
		m_Support_REFUND = stringBuilder.substring(26, 28).equals("01") ? true
				: false;
		m_Support_DRL = stringBuilder.substring(28, 30).equals("01") ? true
				: false;

		m_Support_ProcRestriction_CASH = stringBuilder.substring(30, 32)
				.equals("01") ? true : false;
		m_Support_ProcRestriction_CASHBACK = stringBuilder.substring(32, 34)
				.equals("01") ? true : false;

		// A 17-flag block is 34 characters long, so this is false and FDDA and SDA keep their
		// current values. The full 19-flag block from build is 38 characters long, so both flags
		// are read.
		if (stringBuilder.length() > 34) {
			m_Support_FDDA = stringBuilder.substring(34, 36).equals("01") ? true
					: false;
			m_Support_SDA = stringBuilder.substring(36, 38).equals("01") ? true
					: false;
		}
		m_RiskParam_Default = new QvsdcRiskParam();
		// Each risk tag must be present, or getHexValue is called on null. The nested record is
		// handed over as hex text, which the risk parser repacks.
		m_RiskParam_Default.parser(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());

		m_RiskParam_Cash = new QvsdcRiskParam();
		m_RiskParam_Cash.parser(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASH))).getHexValue());

		m_RiskParam_Cashback = new QvsdcRiskParam();
		m_RiskParam_Cashback.parser(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASHBACK))).getHexValue());

		m_RiskParam_Purchase = new QvsdcRiskParam();
		m_RiskParam_Purchase.parser(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_PURCHASE))).getHexValue());
		
		// Uses the same 0x05+i numbering as build, so slot i-1 is read from the tag build wrote
		// for it. The number of slots read follows the current array length.
		for (int i = 1; i <= mDrlParams.length; i++) {
			tag=new BerTag(new byte[] { (byte) 0x9F, (byte) (0x05+i) });
			tlv = tlvs.find(tag);
			if(tlv!=null){
				mDrlParams[i-1]=new QvsdcDrlParam();
				mDrlParams[i-1].parser(tlv.getHexValue());
			}else{
				// A missing tag still fills the slot with a default entry. This keeps every slot
				// non-null for the next build, which then writes that slot as inactive with its
				// limits at 0.
				mDrlParams[i-1]=new QvsdcDrlParam();
			}
		}
	}

	/**
	 * Sixteen slots by default. The array length alone sets how many DRL tags build writes and
	 * parser reads.
	 */
	private QvsdcDrlParam[] mDrlParams = new QvsdcDrlParam[16];

	public boolean isM_Support_QVSDC() {
		return m_Support_QVSDC;
	}

	public void setM_Support_QVSDC(boolean m_Support_QVSDC) {
		this.m_Support_QVSDC = m_Support_QVSDC;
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

	public boolean isM_Online_Only() {
		return m_Online_Only;
	}

	public void setM_Online_Only(boolean m_Online_Only) {
		this.m_Online_Only = m_Online_Only;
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

	public boolean isM_Support_MSD() {
		return m_Support_MSD;
	}

	public void setM_Support_MSD(boolean m_Support_MSD) {
		this.m_Support_MSD = m_Support_MSD;
	}

	public boolean isM_Support_IssuerScriptUpdate() {
		return m_Support_IssuerScriptUpdate;
	}

	public void setM_Support_IssuerScriptUpdate(
			boolean m_Support_IssuerScriptUpdate) {
		this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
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

	public boolean isM_Support_CASH() {
		return m_Support_CASH;
	}

	public void setM_Support_CASH(boolean m_Support_CASH) {
		this.m_Support_CASH = m_Support_CASH;
	}

	public boolean isM_Support_CASHBACK() {
		return m_Support_CASHBACK;
	}

	public void setM_Support_CASHBACK(boolean m_Support_CASHBACK) {
		this.m_Support_CASHBACK = m_Support_CASHBACK;
	}

	public boolean isM_Support_REFUND() {
		return m_Support_REFUND;
	}

	public void setM_Support_REFUND(boolean m_Support_REFUND) {
		this.m_Support_REFUND = m_Support_REFUND;
	}

	public boolean isM_Support_DRL() {
		return m_Support_DRL;
	}

	public void setM_Support_DRL(boolean m_Support_DRL) {
		this.m_Support_DRL = m_Support_DRL;
	}

	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}

	public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
		this.m_RiskParam_Default = m_RiskParam_Default;
	}

	public QvsdcRiskParam getM_RiskParam_Cash() {
		return m_RiskParam_Cash;
	}

	public void setM_RiskParam_Cash(QvsdcRiskParam m_RiskParam_Cash) {
		this.m_RiskParam_Cash = m_RiskParam_Cash;
	}

	public QvsdcRiskParam getM_RiskParam_Cashback() {
		return m_RiskParam_Cashback;
	}

	public void setM_RiskParam_Cashback(QvsdcRiskParam m_RiskParam_Cashback) {
		this.m_RiskParam_Cashback = m_RiskParam_Cashback;
	}

	public QvsdcRiskParam getM_RiskParam_Purchase() {
		return m_RiskParam_Purchase;
	}

	public void setM_RiskParam_Purchase(QvsdcRiskParam m_RiskParam_Purchase) {
		this.m_RiskParam_Purchase = m_RiskParam_Purchase;
	}

	public boolean isM_Support_ProcRestriction_CASHBACK() {
		return m_Support_ProcRestriction_CASHBACK;
	}

	public void setM_Support_ProcRestriction_CASHBACK(
			boolean m_Support_ProcRestriction_CASHBACK) {
		this.m_Support_ProcRestriction_CASHBACK = m_Support_ProcRestriction_CASHBACK;
	}

	public boolean isM_Support_ProcRestriction_CASH() {
		return m_Support_ProcRestriction_CASH;
	}

	public void setM_Support_ProcRestriction_CASH(
			boolean m_Support_ProcRestriction_CASH) {
		this.m_Support_ProcRestriction_CASH = m_Support_ProcRestriction_CASH;
	}

	public boolean isM_Support_FDDA() {
		return m_Support_FDDA;
	}

	public void setM_Support_FDDA(boolean m_Support_FDDA) {
		this.m_Support_FDDA = m_Support_FDDA;
	}

	public boolean isM_Support_SDA() {
		return m_Support_SDA;
	}

	public void setM_Support_SDA(boolean m_Support_SDA) {
		this.m_Support_SDA = m_Support_SDA;
	}

	public QvsdcDrlParam[] getDrlParams() {
		// Returns the array held by this object, so changes to its elements show up in the next
		// build.
		return mDrlParams;
	}

	public void setDrlParams(QvsdcDrlParam[] drlParams) {
		// Replacing the array changes the slot count. An array of length n is written under tags
		// 9F06 to 9F(05+n), and every element must be non-null before build.
		this.mDrlParams = drlParams;
	}

}
