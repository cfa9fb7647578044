/*
 * Holds one AID parameter set and converts it to and from a flat BER-TLV byte string. build writes
 * each field under its own tag constant, turns numeric limits into their decimal text before
 * BCDHelper.StrToBCD, packs four contactless options into one 20-byte value, and logs the result.
 * parser reads a hex string back into the same fields using the same tags. Optional items (match
 * flag, use-TC, target percentages, terminal data, option flags) are written only when set and
 * read back by presence. AidListKernel nests each build result inside its own list encoding.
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

/**
 * [0] AID参数
 */
public class AidKernel implements Serializable,IKernel{

	private static final long serialVersionUID = 1L;

	/**
	 * Each tag constant marks where one field sits in the TLV. build and parser must use the same
	 * constant for a field or its value will not survive a round trip. Tag 9F19 carries the packed
	 * contactless options rather than a single field.
	 */
	private static final String TAG_AID_EC_TRANS_LIMIT = "9F12";
	private static final String TAG_AID_TERMINALFLOORLIMIT = "9F08";
	private static final String TAG_AID_CONTACTLESSFLOORLIMIT = "9F14";
	private static final String TAG_AID_CONTACTLESSMAXTRANSAMOUNT = "9F13";
	private static final String TAG_AID_CONTACTLESSCVMAMOUNT = "9F15";
	private static final String TAG_AID_TRESHOLDVALUE = "9F09";

	private static final String TAG_AID_TAC_ONLINE = "9F06";
	private static final String TAG_AID_TAC_DENIAL = "9F05";
	private static final String TAG_AID_TAC_DEFAULT = "9F07";
	private static final String TAG_AID_TARGETPERCENTAGE = "9F10";
	private static final String TAG_AID_MAXTARGETPERCENTAGE = "9F11";

	private static final String TAG_AID_APP_VER = "9F02"; // AID 应用版本号
	private static final String TAG_AID_MACH_FLAG = "9F03"; // 终端和卡AID是否匹配

	private static final String TAG_AID_DEFAULT_DDOL = "9F04";
	private static final String TAG_AID_DEFAULT_TDOL = "9F16";

	private static final String TAG_AID_AID = "9F01"; // AID
	
	private static final String TAG_AID_TERMINAL_CAPABILITIES = "9F18";
	
	private static final String TAG_AID_CONTACTLESS_CONFIG = "9F19";
	
	private static final String TAG_AID_TERMINAL_TYPE = "9F20";
	
	private static final String TAG_AID_TERMINAL_RISKMANAGEMENTDATA = "9F21";
    
	private static final String TAG_AID_USE_TC = "9F17"; //USE TC

	private byte[] m_pAID; // AID

	private byte[] m_pAppVer; // 应用版本号

	/**
	 * Stored only as the presence of tag 9F03: build writes a single 0x01 when true, and parser
	 * sets true whenever the tag exists, whatever its value.
	 */
	private boolean m_MatchFlag; // 终端是否匹配了卡的AID

	private byte[] m_Default_DDOL;

	private byte[] m_Default_TDOL;

	private byte[] m_TAC_Denial; // 拒绝代码

	private byte[] m_TAC_Online; // 联机代码

	private byte[] m_TAC_Default; // 缺省代码

	private long m_TerminalFloorLimit; // 终端最低限额

	private long m_TresholdValue; // 阀值

	/**
	 * Zero means absent, for this field and the next: build omits tags 9F10 and 9F11 for 0, and
	 * parser sets 0 when the tag is missing.
	 */
	private int m_TargetPercentage; // 随机选择目标百分数

	private int m_MaxTargetPercentage; // 随机选择最大目标百分数

	private long m_EC_Trans_Limit;// 电子现金交易限额
	
	private long m_ContactlessFloorLimit;
	
	private long m_ContactlessMaxTransAmount;
	
	private long m_ContactlessCVMAmount;
	
	/**
	 * Like the match flag, this is carried only as the presence of tag 9F17.
	 */
	private boolean m_useTC = false;
	
	/**
	 * This field and the next two are null by default. build writes tags 9F20, 9F18 and 9F21 only
	 * for non-null arrays, and parser assigns them only when those tags exist.
	 */
	private byte[] m_TerminalType;
	
	private byte[] m_TerminalCapabilities;
	
	private byte[] m_TerminalRiskManagementData;
	
	/**
	 * Enable flag for bit 0x01 of the packed option value. The matching data is m_VisaTTQ, which
	 * goes into bytes 1 to 4.
	 */
	private boolean m_useVisaTTQ;
	public boolean isM_useVisaTTQ() {
		return m_useVisaTTQ;
	}

	public boolean isM_useMasterNoCvm() {
		return m_useMasterNoCvm;
	}

	public byte[] getM_VisaTTQ() {
		return m_VisaTTQ;
	}

	public byte[] getM_MasterNoCvm() {
		return m_MasterNoCvm;
	}

	public void setM_useVisaTTQ(boolean m_useVisaTTQ) {
		this.m_useVisaTTQ = m_useVisaTTQ;
	}

	public void setM_useMasterNoCvm(boolean m_useMasterNoCvm) {
		this.m_useMasterNoCvm = m_useMasterNoCvm;
	}

	public void setM_VisaTTQ(byte[] m_VisaTTQ) {
		this.m_VisaTTQ = m_VisaTTQ;
	}

	public void setM_MasterNoCvm(byte[] m_MasterNoCvm) {
		this.m_MasterNoCvm = m_MasterNoCvm;
	}

	/**
	 * Enable flag for bit 0x02. Only the first byte of m_MasterNoCvm is used, and it is stored at
	 * option byte 5.
	 */
	private boolean m_useMasterNoCvm;
	private byte[] m_VisaTTQ;
	private byte[] m_MasterNoCvm;
	
	/**
	 * Bit 0x04 enables option byte 6, whose value is m_ActiveStatusCheck stored as 0x01 or 0x00.
	 */
	private boolean m_useActiveStatusCheck;
	public boolean isM_ActiveStatusCheck() {
		return m_ActiveStatusCheck;
	}

	public void setM_ActiveStatusCheck(boolean m_ActiveStatusCheck) {
		this.m_ActiveStatusCheck = m_ActiveStatusCheck;
	}

	public void setM_useActiveStatusCheck(boolean m_useActiveStatusCheck) {
		this.m_useActiveStatusCheck = m_useActiveStatusCheck;
	}

	public boolean isM_useActiveStatusCheck() {
		return m_useActiveStatusCheck;
	}

	private boolean m_ActiveStatusCheck;
	
	
	public boolean isM_ActiveZeroAmtCheck() {
		return m_ActiveZeroAmtCheck;
	}

	public void setM_ActiveZeroAmtCheck(boolean m_ActiveZeroAmtCheck) {
		this.m_ActiveZeroAmtCheck = m_ActiveZeroAmtCheck;
	}

	public boolean isM_useZeroAmountCheck() {
		return m_useZeroAmountCheck;
	}

	public void setM_useZeroAmountCheck(boolean m_useZeroAmountCheck) {
		this.m_useZeroAmountCheck = m_useZeroAmountCheck;
	}

	public boolean isM_ZeroAmtPath() {
		return m_ZeroAmtPath;
	}

	public void setM_ZeroAmtPath(boolean m_ZeroAmtPath) {
		this.m_ZeroAmtPath = m_ZeroAmtPath;
	}

	/**
	 * Bit 0x08 enables option bytes 7 and 8, which hold m_ActiveZeroAmtCheck and m_ZeroAmtPath as
	 * 0x01 or 0x00.
	 */
	private boolean m_ActiveZeroAmtCheck;
	private boolean m_useZeroAmountCheck;
	private boolean m_ZeroAmtPath;
	
	
	

	/**
	 * Writes the TLVs in a fixed order: AID, version, optional match flag, DOLs, TACs, limits,
	 * optional percentages, the EC and contactless amounts, optional use-TC and terminal data, and
	 * last the 9F19 option value, which is always present.
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_AID)), m_pAID));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_APP_VER)), m_pAppVer));
		if (m_MatchFlag) {
			byte[] b = {0x01};
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_MACH_FLAG)), b));
		}
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_DDOL)), m_Default_DDOL));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_TDOL)), m_Default_TDOL));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DENIAL)), m_TAC_Denial));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TAC_ONLINE)), m_TAC_Online));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DEFAULT)), m_TAC_Default));
		// Each number is first turned into its decimal text, so a floor limit of 1000 becomes
		// "1000" before BCDHelper.StrToBCD. parser reverses this by reading the value's hex text
		// as a decimal number.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINALFLOORLIMIT)), BCDHelper.StrToBCD(m_TerminalFloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TRESHOLDVALUE)), BCDHelper.StrToBCD(m_TresholdValue + "")));
		// A zero percentage is left out entirely rather than written as zero.
		if (m_TargetPercentage != 0) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TARGETPERCENTAGE)), BCDHelper.StrToBCD(m_TargetPercentage + "")));
		}
		if (m_MaxTargetPercentage != 0) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_MAXTARGETPERCENTAGE)), BCDHelper.StrToBCD(m_MaxTargetPercentage + "")));
		}
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_EC_TRANS_LIMIT)), BCDHelper.StrToBCD(m_EC_Trans_Limit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSMAXTRANSAMOUNT)), BCDHelper.StrToBCD(m_ContactlessMaxTransAmount+"")));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSFLOORLIMIT)), BCDHelper.StrToBCD(m_ContactlessFloorLimit+"")));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSCVMAMOUNT)), BCDHelper.StrToBCD(m_ContactlessCVMAmount+"")));
		if(m_useTC)
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_USE_TC)), new byte[]{0x01}));
		if (m_TerminalCapabilities != null)
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_CAPABILITIES)), m_TerminalCapabilities));
		if (m_TerminalType != null)
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_TYPE)), m_TerminalType));
		if (m_TerminalRiskManagementData != null)
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_RISKMANAGEMENTDATA)), m_TerminalRiskManagementData));
		// byte 0: flags; 1-4: Visa TTQ; 5: Master no CVM; 6: status check; 7-8: zero amount check
        byte []aid_con = new byte[20];
		// Each enabled option ORs its bit into byte 0, so with all four enabled byte 0 is 0x0F,
		// and a disabled option leaves its bytes at zero. m_VisaTTQ is copied at its full length
		// from byte 1. One longer than 19 bytes makes arraycopy throw IndexOutOfBoundsException,
		// and one shorter than 4 bytes leaves the remaining bytes zero.
		if(m_useVisaTTQ){
            aid_con[0] |= 0x01;
			if(m_VisaTTQ != null)
				System.arraycopy(m_VisaTTQ,0,aid_con,1,m_VisaTTQ.length);
		} 
		if(m_useMasterNoCvm){
            aid_con[0] |= 0x02;
			if(m_MasterNoCvm != null)
				System.arraycopy(m_MasterNoCvm,0,aid_con,5,1);
		}
		if (m_useActiveStatusCheck) {
            aid_con[0] |= 0x04;
			// 1 check 0 no check
            aid_con[6] = (byte)(m_ActiveStatusCheck?0x01:0x00);
		}
		if (m_useZeroAmountCheck) {
            aid_con[0] |= 0x08;
			// 1 active 0 no active
            aid_con[7] = (byte)(m_ActiveZeroAmtCheck?0x01:0x00);
            aid_con[8] = (byte)(m_ZeroAmtPath?0x01:0x00);
		}
		// The option value is written even when nothing is enabled, as 20 zero bytes.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESS_CONFIG)), aid_con));
		byte[] temp = builder.buildArray();
		// Logs the whole encoded parameter set as hex text before returning it.
		LogUtil.si(getClass(), "AidKernel：" + BCDHelper.bcdToString(temp, 0, temp.length));
		return temp;
	}

	/**
	 * Expects tlv as hex text, which BCDHelper.StrToBCD turns into bytes for BerTlvParser. The
	 * tags for AID, version, DOLs, TACs, floor limit, threshold, EC limit and the three
	 * contactless amounts are required: when find returns null for one of them, the chained
	 * getBytesValue or getHexValue call throws NullPointerException.
	 */
	@Override
	public void parser(String tlv) {
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlv));
		setM_pAID(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_AID))).getBytesValue());
		setM_pAppVer(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_APP_VER))).getBytesValue());
		if (tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_MACH_FLAG))) != null)
			setM_MatchFlag(true);
		else
			setM_MatchFlag(false);
		setM_Default_DDOL(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_DDOL))).getBytesValue());
		setM_Default_TDOL(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_TDOL))).getBytesValue());
		setM_TAC_Denial(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DENIAL))).getBytesValue());
		setM_TAC_Online(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TAC_ONLINE))).getBytesValue());
		setM_TAC_Default(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DEFAULT))).getBytesValue());
		// The value's hex text is parsed as decimal, so bytes 00 10 00 give "001000" and then
		// 1000. Any nibble from A to F makes Long.parseLong throw NumberFormatException.
		setM_TerminalFloorLimit(Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINALFLOORLIMIT))).getHexValue()));
		setM_TresholdValue(Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TRESHOLDVALUE))).getHexValue()));
		if (tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TARGETPERCENTAGE))) != null)
			setM_TargetPercentage(Integer.parseInt(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TARGETPERCENTAGE))).getHexValue()));
		else
			setM_TargetPercentage(0);
		if (tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_MAXTARGETPERCENTAGE))) != null)
			setM_MaxTargetPercentage(Integer.parseInt(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_MAXTARGETPERCENTAGE))).getHexValue()));
		else
			setM_MaxTargetPercentage(0);
		setM_EC_Trans_Limit(Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_EC_TRANS_LIMIT))).getHexValue()));
		setM_ContactlessMaxTransAmount(Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSMAXTRANSAMOUNT))).getHexValue()));
		setM_ContactlessFloorLimit(Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSFLOORLIMIT))).getHexValue()));
		setM_ContactlessCVMAmount(Long.parseLong(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSCVMAMOUNT))).getHexValue()));
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_USE_TC))) != null)
			setM_useTC(true);
		else
			setM_useTC(false);
		// An absent terminal tag leaves its field as it was rather than clearing it.
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_CAPABILITIES))) != null)
			m_TerminalCapabilities = tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_CAPABILITIES))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_TYPE))) != null)
			m_TerminalType = tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_TYPE))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_RISKMANAGEMENTDATA))) != null)
			m_TerminalRiskManagementData = tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_RISKMANAGEMENTDATA))).getBytesValue();
		// Each set bit in byte 0 turns its option on and reads its bytes, and a clear bit leaves
		// that option's fields unchanged. The reads assume the value is long enough for every set
		// bit (9 bytes when 0x08 is set); a shorter value throws an index exception. Any nonzero
		// status or zero-amount byte reads as true.
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESS_CONFIG))) != null){
			byte []aid_con = tlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESS_CONFIG))).getBytesValue();
			if((aid_con[0]&0x01)==0x01){
				m_VisaTTQ = new byte[4];
				m_useVisaTTQ = true;
				System.arraycopy(aid_con,1,m_VisaTTQ,0,4);
			}
			if((aid_con[0]&0x02)==0x02){
				m_MasterNoCvm = new byte[1];
				m_useMasterNoCvm = true;
				System.arraycopy(aid_con,5,m_MasterNoCvm,0,1);
			}
			if((aid_con[0]&0x04)==0x04){
				m_useActiveStatusCheck = true;
				m_ActiveStatusCheck = aid_con[6] == (byte)0x00?false:true;
			}
			if((aid_con[0]&0x08)==0x08){
				m_useZeroAmountCheck = true;
				m_ActiveZeroAmtCheck = aid_con[7] == (byte)0x00?false:true;
				m_ZeroAmtPath = aid_con[8] == (byte)0x00?false:true;
			}
		} else {
			// Without the option tag only the four enable flags are reset; the stored option
			// values keep their previous contents.
			m_useVisaTTQ = false;
			m_useMasterNoCvm = false;
			m_useActiveStatusCheck = false;
			m_useZeroAmountCheck = false;
		}
	}

	public byte[] getM_pAID() {
		return m_pAID;
	}

	public void setM_pAID(byte[] m_pAID) {
		this.m_pAID = m_pAID;
	}

	public byte[] getM_pAppVer() {
		return m_pAppVer;
	}

	public void setM_pAppVer(byte[] m_pAppVer) {
		this.m_pAppVer = m_pAppVer;
	}

	public boolean getM_MatchFlag() {
		return m_MatchFlag;
	}

	public void setM_MatchFlag(boolean m_MatchFlag) {
		this.m_MatchFlag = m_MatchFlag;
	}

	public byte[] getM_Default_DDOL() {
		return m_Default_DDOL;
	}

	public void setM_Default_DDOL(byte[] m_Default_DDOL) {
		this.m_Default_DDOL = m_Default_DDOL;
	}

	public byte[] getM_Default_TDOL() {
		return m_Default_TDOL;
	}

	public void setM_Default_TDOL(byte[] m_Default_TDOL) {
		this.m_Default_TDOL = m_Default_TDOL;
	}

	public byte[] getM_TAC_Denial() {
		return m_TAC_Denial;
	}

	public void setM_TAC_Denial(byte[] m_TAC_Denial) {
		this.m_TAC_Denial = m_TAC_Denial;
	}

	public byte[] getM_TAC_Online() {
		return m_TAC_Online;
	}

	public void setM_TAC_Online(byte[] m_TAC_Online) {
		this.m_TAC_Online = m_TAC_Online;
	}

	public byte[] getM_TAC_Default() {
		return m_TAC_Default;
	}

	public void setM_TAC_Default(byte[] m_TAC_Default) {
		this.m_TAC_Default = m_TAC_Default;
	}

	public long getM_TerminalFloorLimit() {
		return m_TerminalFloorLimit;
	}

	public void setM_TerminalFloorLimit(long m_TerminalFloorLimit) {
		this.m_TerminalFloorLimit = m_TerminalFloorLimit;
	}

	public long getM_TresholdValue() {
		return m_TresholdValue;
	}

	public void setM_TresholdValue(long m_TresholdValue) {
		this.m_TresholdValue = m_TresholdValue;
	}

	public int getM_TargetPercentage() {
		return m_TargetPercentage;
	}

	public void setM_TargetPercentage(int m_TargetPercentage) {
		this.m_TargetPercentage = m_TargetPercentage;
	}

	public int getM_MaxTargetPercentage() {
		return m_MaxTargetPercentage;
	}

	public void setM_MaxTargetPercentage(int m_MaxTargetPercentage) {
		this.m_MaxTargetPercentage = m_MaxTargetPercentage;
	}

	public long getM_EC_Trans_Limit() {
		return m_EC_Trans_Limit;
	}

	public void setM_EC_Trans_Limit(long m_EC_Trans_Limit) {
		this.m_EC_Trans_Limit = m_EC_Trans_Limit;
	}

	/**
	 * @return the m_ContactlessMaxTransAmount
	 */
	public long getM_ContactlessMaxTransAmount() {
		return m_ContactlessMaxTransAmount;
	}

	/**
	 * @param mContactlessMaxTransAmount the m_ContactlessMaxTransAmount to set
	 */
	public void setM_ContactlessMaxTransAmount(long mContactlessMaxTransAmount) {
		m_ContactlessMaxTransAmount = mContactlessMaxTransAmount;
	}

	/**
	 * @return the m_ContactlessFloorLimit
	 */
	public long getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	/**
	 * @param mContactlessFloorLimit the m_ContactlessFloorLimit to set
	 */
	public void setM_ContactlessFloorLimit(long mContactlessFloorLimit) {
		m_ContactlessFloorLimit = mContactlessFloorLimit;
	}

	/**
	 * @return the m_ContactlessCVMAmount
	 */
	public long getM_ContactlessCVMAmount() {
		return m_ContactlessCVMAmount;
	}

	/**
	 * @param mContactlessCVMAmount the m_ContactlessCVMAmount to set
	 */
	public void setM_ContactlessCVMAmount(long mContactlessCVMAmount) {
		m_ContactlessCVMAmount = mContactlessCVMAmount;
	}

	/**
	 * @return the m_useTC
	 */
	public boolean isM_useTC() {
		return m_useTC;
	}

	/**
	 * @param mUseTC the m_useTC to set
	 */
	public void setM_useTC(boolean mUseTC) {
		m_useTC = mUseTC;
	}

	public byte[] getM_TerminalType() {
		return m_TerminalType;
	}

	public void setM_TerminalType(byte[] m_TerminalType) {
		this.m_TerminalType = m_TerminalType;
	}

	/**
	 * @return the m_TerminalCapabilities
	 */
	public byte[] getM_TerminalCapabilities() {
		return m_TerminalCapabilities;
	}

	/**
	 * @param mTerminalCapabilities the m_TerminalCapabilities to set
	 */
	public void setM_TerminalCapabilities(byte[] mTerminalCapabilities) {
		m_TerminalCapabilities = mTerminalCapabilities;
	}

	/**
	 * @return the m_TerminalRiskManagementData
	 */
	public byte[] getM_TerminalRiskManagementData() {
		return m_TerminalRiskManagementData;
	}

	/**
	 * @param mTerminalRiskManagementData the m_TerminalRiskManagementData to set
	 */
	public void setM_TerminalRiskManagementData(byte[] mTerminalRiskManagementData) {
		m_TerminalRiskManagementData = mTerminalRiskManagementData;
	}

	/**
	 * Needs m_pAID to be set, because its length is read directly.
	 */
	@Override
	public String toString() {
		return "[AID=" + BCDHelper.bcdToString(m_pAID, 0, m_pAID.length) + "]";
	}
	
	

}
