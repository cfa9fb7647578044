/*
 * Holds fourteen on/off flags, a default risk parameter and seventeen DRL parameters, and converts
 * them to and from BER-TLV bytes. build writes the flags as one value under tag 9F01, the risk
 * parameter under 9F02 and each DRL entry under its own tag from 9F06 upward. parser reads the
 * same layout back from a string that StrToBCD turns into bytes, and overwrites the fields. The
 * flag order in build and the substring offsets in parser must stay in step, because a flag's
 * position is its only identity in the encoded value.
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

public class AmexParameter implements Serializable, IKernel {
	private static final long serialVersionUID = 1L;
	
	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";
	private static final String TAG_QVSDC_DRL = "9F06";
	
	/**
	 * These defaults apply until parser or a setter changes them; build writes every flag in a
	 * fixed order, two characters each.
	 */
	private boolean m_Support_Express = true;
	private boolean m_Support_Contactless = true;
	private boolean m_Offline_Only = false;
	private boolean m_Online_Only = false;

	private boolean m_Support_Magstripe_Mode = true;
	private boolean m_Support_Emv_Mode = true;
	
	private boolean m_Support_Delayed_Authorisations = false;
	
	private boolean m_Support_Status_Check = true;
	private boolean m_Support_Online_PIN = true;
	private boolean m_Support_Signature = true;
	private boolean m_Support_Mobile_Cvm = true;
	private boolean m_Support_Alternative_Interface = true;
	
	private boolean m_Support_ExceptionFile = true;
	private boolean m_Support_DRL = true;
	
	/**
	 * Must be non-null before build, which calls its build without a check; parser replaces it
	 * with a fresh instance each time.
	 */
	private QvsdcRiskParam m_RiskParam_Default;
	
	/**
	 * Seventeen slots, all null at first; slot k (0-based) is stored under tag 9F followed by 0x06
	 * + k, so slot 0 is 9F06 and slot 16 is 9F16. Every slot must hold an object before build,
	 * which calls build on each one.
	 */
	private QvsdcDrlParam[] mDrlParams = new QvsdcDrlParam[17];

	/**
	 * Each flag adds exactly two characters, "01" or "00"; parser tests for "01" only, so any
	 * other pair reads back as false.
	 */
	private void setConfig(boolean config, StringBuilder sb){
		if(config) {
			sb.append("01");
		}
		else {
			sb.append("00");
		}
	}
	
	/**
	 * Flags go first, in the same order parser reads them; with the default values the fourteen
	 * flags give the 28-character string 0101000001010001010101010101, which is turned into bytes
	 * under tag 9F01. The risk parameter follows under 9F02, then the DRL slots in index order.
	 */
	@Override
	public byte[] build() {
	
		BerTlvBuilder builder = new BerTlvBuilder();
		
		StringBuilder sb = new StringBuilder();
		
		setConfig(m_Support_Express, sb);
		setConfig(m_Support_Contactless, sb);
		setConfig(m_Offline_Only, sb);
		setConfig(m_Online_Only, sb);
		setConfig(m_Support_Magstripe_Mode, sb);
		setConfig(m_Support_Emv_Mode, sb);
		setConfig(m_Support_Delayed_Authorisations, sb);
		setConfig(m_Support_Status_Check, sb);
		setConfig(m_Support_Online_PIN, sb);
		setConfig(m_Support_Signature, sb);
		setConfig(m_Support_Mobile_Cvm, sb);
		setConfig(m_Support_Alternative_Interface, sb);
		setConfig(m_Support_ExceptionFile, sb);
		setConfig(m_Support_DRL, sb);

		//qsdc_config
		BerTag tag = new BerTag(HexUtil.parseHex(TAG_QVSDC));
		byte[] value = BCDHelper.StrToBCD(sb.toString());
		builder.addBerTlv(new BerTlv(tag, value));
		
		//qsdc risk
		tag = new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT));
		value = m_RiskParam_Default.build();
		builder.addBerTlv(new BerTlv(tag, value));
		
		//qsdc drl param
		for(int i = 1; i <= mDrlParams.length; i++) {
			// The tag's second byte counts up from 0x06: i = 1 gives 9F06 and i = 17 gives 9F16.
			// The loop runs over the array's current length, so an array of another size passed to
			// setmDrlParams changes how many tags are written.
			tag = new BerTag(new byte[]{(byte)0x9F, (byte)(0x06 + i - 1)});
			value = mDrlParams[i -1].build();
			builder.addBerTlv(new BerTlv(tag, value));							
		}
		
		byte[] data = builder.buildArray();

		LogUtil.si(this.getClass(),"AmexParameter:"+BCDHelper.bcdToString(data,0,data.length));

		return data;
	}

	/**
	 * Tags 9F01 and 9F02 must be present, because their find results are used without a null
	 * check. The 9F01 value, turned back into a string, must hold at least 28 characters or
	 * substring throws.
	 */
	@Override
	public void parser(String data) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(data));
		
		BerTlv tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC)));
		byte[] bs = tlv.getBytesValue();
		String strConfig = BCDHelper.bcdToString(bs, 0, bs.length);
		
		// Offsets move on by two per flag in the same order build appends them; adding a flag
		// means changing both methods together.
		m_Support_Express = strConfig.substring(0, 2).equals("01");
		m_Support_Contactless = strConfig.substring(2, 4).equals("01");
		m_Offline_Only = strConfig.substring(4, 6).equals("01");
		m_Online_Only = strConfig.substring(6, 8).equals("01");
		m_Support_Magstripe_Mode = strConfig.substring(8, 10).equals("01");
		m_Support_Emv_Mode = strConfig.substring(10, 12).equals("01");
		m_Support_Delayed_Authorisations = strConfig.substring(12, 14).equals("01");
		m_Support_Status_Check = strConfig.substring(14, 16).equals("01");
		m_Support_Online_PIN = strConfig.substring(16, 18).equals("01");
		m_Support_Signature = strConfig.substring(18, 20).equals("01");
		m_Support_Mobile_Cvm = strConfig.substring(20, 22).equals("01");
		m_Support_Alternative_Interface = strConfig.substring(22, 24).equals("01");
		m_Support_ExceptionFile = strConfig.substring(24, 26).equals("01");
		m_Support_DRL = strConfig.substring(26, 28).equals("01");
		
		tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)));
		// A new instance is built on each call, so a risk object handed out earlier by the getter
		// is not changed.
		m_RiskParam_Default = new QvsdcRiskParam();
		m_RiskParam_Default.parser(tlv.getHexValue());
		
		for(int i = 1; i <= mDrlParams.length; i++) {
			BerTag tag = new BerTag(new byte[]{(byte)0x9F, (byte)(0x06 + i - 1)});
			tlv = tlvs.find(tag);
			// A DRL tag missing from the data leaves its slot as it was: null on a new object, or
			// the value from an earlier parse or setter. A slot left null makes the next build
			// throw.
			if(tlv != null) {
				mDrlParams[i -1] = new QvsdcDrlParam();
				mDrlParams[i -1].parser(tlv.getHexValue());
			}
		}
		
	}

	public boolean isM_Support_Express() {
		return m_Support_Express;
	}

	public void setM_Support_Express(boolean m_Support_Express) {
		this.m_Support_Express = m_Support_Express;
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

	public boolean isM_Online_Only() {
		return m_Online_Only;
	}

	public void setM_Online_Only(boolean m_Online_Only) {
		this.m_Online_Only = m_Online_Only;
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

	public boolean isM_Support_Delayed_Authorisations() {
		return m_Support_Delayed_Authorisations;
	}

	public void setM_Support_Delayed_Authorisations(
			boolean m_Support_Delayed_Authorisations) {
		this.m_Support_Delayed_Authorisations = m_Support_Delayed_Authorisations;
	}

	public boolean isM_Support_Status_Check() {
		return m_Support_Status_Check;
	}

	public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
		this.m_Support_Status_Check = m_Support_Status_Check;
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

	public boolean isM_Support_Mobile_Cvm() {
		return m_Support_Mobile_Cvm;
	}

	public void setM_Support_Mobile_Cvm(boolean m_Support_Mobile_Cvm) {
		this.m_Support_Mobile_Cvm = m_Support_Mobile_Cvm;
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

	/**
	 * Returns the array itself, so changes the caller makes appear in the next build.
	 */
	public QvsdcDrlParam[] getmDrlParams() {
		return mDrlParams;
	}

	public void setmDrlParams(QvsdcDrlParam[] mDrlParams) {
		this.mDrlParams = mDrlParams;
	}
	
}
