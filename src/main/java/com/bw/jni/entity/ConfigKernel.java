/*
 * Holds a configuration made of 25 on/off flags, two single-byte selectors and three byte arrays,
 * and converts it to and from BER-TLV. build() packs the flags in a fixed order into one value
 * under tag 9F01, writes the selectors under 9F02 and 9F03 and the arrays under 9F04 to 9F06, logs
 * the hex text and returns the encoded bytes. parser() decodes a string into TLVs and overwrites
 * the fields from whichever tags it finds, reading the flags back by character offset. The field
 * order, the setConfig calls in build() and the substring offsets in parser() must stay in step,
 * or flags land in the wrong slots.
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

/**
 * Instances are mutable; the values in the field initializers are what build() emits when no
 * setter or parser() call has changed them.
 */
public class ConfigKernel{

	/**
	 * Tag 9F01 carries all 25 flags in one value, while 9F02 and 9F03 each carry a single selector
	 * byte.
	 */
	private static final String TAG_CONFIG = "9F01";
	
	private static final String TAG_CONFIG_CODE_METHOD = "9F02";

	private static final String TAG_CONFIG_CDA_METHOD = "9F03";
	
	/**
	 * Allowed values for m_DefaultActionCodeMethod, written under tag 9F02; the setter does not
	 * check that a value is one of these two.
	 */
	public static final byte EMV_DEFAULT_ACTION_CODE_BEFOR_GAC1 = 0x00;

	public static final byte EMV_DEFAULT_ACTION_CODE_AFTER_GAC1 = 0x01;

	/**
	 * Allowed values 0 to 3 for m_CDA_Method, written under tag 9F03; the setter does not check
	 * the range.
	 */
	public static final byte EMV_CDA_MODE1 = 0x00;

	public static final byte EMV_CDA_MODE2 = 0x01;

	public static final byte EMV_CDA_MODE3 = 0x02;

	public static final byte EMV_CDA_MODE4 = 0x03;
	
	/**
	 * Tags 9F04 to 9F06 carry the three byte arrays exactly as stored, with no conversion in
	 * build().
	 */
	private static final String TAG_CONFIG_TERMINAL_TYPE = "9F04";
	
	private static final String TAG_CONFIG_TERMINAL_CAPABILITIES = "9F05";
	
	private static final String TAG_CONFIG_ADDTIONAL_TERMINAL_CAPABILITIES = "9F06";

	/**
	 * Each boolean from here down is one two-character slot in the 9F01 value, in declaration
	 * order, so the n-th flag (counting from 0) sits at characters 2n to 2n+2.
	 */
	private boolean m_PSE = true;

	private boolean m_CardHolderConfirm = true;

	private boolean m_PreferredDisplayOrder = false;

	private boolean m_LanguateSelect = true;
	
	private boolean m_RevocationOfIssuerPublicKey = true;
	
	private boolean m_Default_DDOL = true;
	
	private boolean m_Bypass_PIN_Entry = true;
	
	private boolean m_Subsequent_Bypass_PIN_Entry = true;
	
	private boolean m_Getdata_For_PIN_Try_Counter = true;
	
	private boolean m_Floor_Limit_Checking = true;
	
	private boolean m_Random_Transaction_Selection = true;
	
	private boolean m_Velocity_Checking = true;
	
	private boolean m_TransactionLog = true;
	
	private boolean m_Exception_File = true;
	
	private boolean m_TerminalActionCode = true;
	
	private boolean m_TAC_IAC_Default_SkipedWhenUnableToGoOnline = false;//必须0
	
	private boolean m_CDA_FailureDetectedPriorTerminalActionAnalysis = true;//必须1

	private boolean m_ForcedOnline = false;
	
	private boolean m_ForcedAcceptance = false;
	
	private boolean m_Advices = true;
	
	private boolean m_Issuer_Referral = true;
	
	private boolean m_BatchDataCapture = true;
	
	private boolean m_OnlineDataCapture = false;//必须0
	
	private boolean m_Default_TDOL = true;//必须0x01
	
	private boolean m_Terminal_SupportAccountTypeSelection = false;//必须0，不支持账户选择
	
	/**
	 *  9F02 默认行为码方法:
	 *	EMV_DEFAULT_ACTION_CODE_BEFOR_GAC1:在获取GAC1之前处理行为码
	 *	EMV_DEFAULT_ACTION_CODE_AFTER_GAC1:在获取GAC1后处理行为码
	 */
	private byte m_DefaultActionCodeMethod = EMV_DEFAULT_ACTION_CODE_AFTER_GAC1;//必须1
	
	/**
	 *	默认0，CDA模式
	 *	EMV_CDA_MODE1,
	 *	EMV_CDA_MODE2,
	 *	EMV_CDA_MODE3,
	 *	EMV_CDA_MODE4			
	 */
	private byte m_CDA_Method = EMV_CDA_MODE1;//必须是0
	
	/**
	 * 终端类型
	 */
	private byte[] m_TerminalType = BCDHelper.StrToBCD("22");//必须22，线下机具硬件

	/**
	 * 终端能力
	 */
	private byte[] m_TerminalCapabilities = BCDHelper.StrToBCD("E0E9C8");//必须E0E9C8
	
	/**
	 * 附加终端能力
	 */
	private byte[] m_AddtionalTerminalCapabilities = BCDHelper.StrToBCD("F000F0F001");//必须F000F0F001
	
	/**
	 * Appends "01" for true and "00" for false; parser() compares with "01" only, so any other
	 * pair, such as "02", reads back as false.
	 */
	private void setConfig(boolean b, StringBuilder sb)
	{
		if(b)
		{
			sb.append("01");
		}
		else
		{
			sb.append("00");
		}
	}

	/**
	 * Builds a fresh TLV list on every call and reads the fields but never changes them, so it can
	 * be called repeatedly. With the defaults, the 9F01 text starts "010100010101", because the
	 * third flag, m_PreferredDisplayOrder, is false.
	 */
	public byte[] build()
	{
		BerTlvBuilder builder = new BerTlvBuilder();
		// Collects the 25 flag pairs as one 50-character string before it is turned into bytes for
		// tag 9F01.
		StringBuilder sb = new StringBuilder();
		// The order of these calls defines the slot layout that parser() reads by offset;
		// inserting or moving a call shifts every later flag.
		setConfig(m_PSE, sb);
		setConfig(m_CardHolderConfirm, sb); 
	    setConfig(m_PreferredDisplayOrder, sb); 
		setConfig(m_LanguateSelect, sb); 
		setConfig(m_RevocationOfIssuerPublicKey, sb); 
		setConfig(m_Default_DDOL, sb); 
		setConfig(m_Bypass_PIN_Entry, sb); 
	    setConfig(m_Subsequent_Bypass_PIN_Entry, sb); 
	    setConfig(m_Getdata_For_PIN_Try_Counter, sb); 
		setConfig(m_Floor_Limit_Checking, sb); 				 
		setConfig(m_Random_Transaction_Selection, sb); 
		setConfig(m_Velocity_Checking, sb); 
		setConfig(m_TransactionLog, sb); 
		setConfig(m_Exception_File, sb); 
		setConfig(m_TerminalActionCode, sb); 
		setConfig(m_TAC_IAC_Default_SkipedWhenUnableToGoOnline, sb); 
		setConfig(m_CDA_FailureDetectedPriorTerminalActionAnalysis, sb); 
		setConfig(m_ForcedOnline, sb); 
		setConfig(m_ForcedAcceptance, sb); 
		setConfig(m_Advices, sb); 
		setConfig(m_Issuer_Referral, sb); 
		setConfig(m_BatchDataCapture, sb); 
		setConfig(m_OnlineDataCapture, sb); 
		setConfig(m_Default_TDOL, sb); 
	    setConfig(m_Terminal_SupportAccountTypeSelection, sb); 
	    // The 50-character flag string is handed to BCDHelper.StrToBCD to produce the 9F01 value.
	    builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG)),BCDHelper.StrToBCD(sb.toString())));
	    // The byte is turned into its decimal text before StrToBCD, so the default 1 becomes "1"
	    // and 0 becomes "0". parser() reads this tag back with getIntValue instead.
	    builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_CODE_METHOD)),BCDHelper.StrToBCD((m_DefaultActionCodeMethod)+"")));
	    builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_CDA_METHOD)),BCDHelper.StrToBCD((m_CDA_Method)+"")));
		// The stored arrays are passed in directly, so whatever a caller put in through a setter
		// or parser() is written unchanged.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_TYPE)),m_TerminalType));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_CAPABILITIES)),m_TerminalCapabilities));
	    builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_ADDTIONAL_TERMINAL_CAPABILITIES)),m_AddtionalTerminalCapabilities));
	    // The TLVs come out in the order added: 9F01, 9F02, 9F03, 9F04, 9F05, 9F06.
	    byte[] con = builder.buildArray();
		// Logs the encoded bytes as text with a "ConfigKernel:" prefix before returning them.
		LogUtil.si(getClass(), "ConfigKernel:"+BCDHelper.bcdToString(con,0,con.length));
	    return  con;
	}
	
	/**
	 * Decodes the string with BCDHelper.StrToBCD and BerTlvParser, then updates fields tag by tag.
	 * Fields are assigned as they are read, so an exception part way through leaves the earlier
	 * fields already overwritten.
	 */
	public void parser(String s)
	{
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(s));
		// If tag 9F01 is absent, find returns null and all 25 flags keep their current values.
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG)))!=null)
		{
			byte[] value = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG))).getBytesValue();
			// The flag text must be at least 50 characters long, two per flag; anything shorter
			// makes a later substring call throw StringIndexOutOfBoundsException. Extra characters
			// after the 50th are ignored.
			String con = BCDHelper.bcdToString(value, 0, value.length);
			// Slot n sits at characters 2n to 2n+2, so m_PSE is slot 0 (0 to 2) and
			// m_PreferredDisplayOrder is slot 2 (4 to 6); only an exact "01" gives true.
			m_PSE = con.substring(0, 2).equals("01");
			m_CardHolderConfirm = con.substring(2,4).equals("01");
			m_PreferredDisplayOrder = con.substring(4, 6).equals("01");
			m_LanguateSelect = con.substring(6, 8).equals("01");
			m_RevocationOfIssuerPublicKey = con.substring(8, 10).equals("01");
			m_Default_DDOL = con.substring(10, 12).equals("01");
			m_Bypass_PIN_Entry = con.substring(12, 14).equals("01");
			m_Subsequent_Bypass_PIN_Entry = con.substring(14, 16).equals("01");

			m_Getdata_For_PIN_Try_Counter = con.substring(16, 18).equals("01");
			m_Floor_Limit_Checking = con.substring(18, 20).equals("01");
			m_Random_Transaction_Selection = con.substring(20, 22).equals("01");
			m_Velocity_Checking = con.substring(22, 24).equals("01");
			m_TransactionLog = con.substring(24, 26).equals("01");
			m_Exception_File = con.substring(26, 28).equals("01");
			m_TerminalActionCode = con.substring(28, 30).equals("01");
			m_TAC_IAC_Default_SkipedWhenUnableToGoOnline = con.substring(30, 32).equals("01");

			m_CDA_FailureDetectedPriorTerminalActionAnalysis = con.substring(32, 34).equals("01");
			m_ForcedOnline = con.substring(34, 36).equals("01");
			m_ForcedAcceptance = con.substring(36, 38).equals("01");
			m_Advices = con.substring(38, 40).equals("01");
			m_Issuer_Referral = con.substring(40, 42).equals("01");
			m_BatchDataCapture = con.substring(42, 44).equals("01");
			m_OnlineDataCapture = con.substring(44, 46).equals("01");
			m_Default_TDOL = con.substring(46, 48).equals("01");

			m_Terminal_SupportAccountTypeSelection = con.substring(48, 50).equals("01");
		}
		
		// Each selector is optional: when its tag is missing, the current value stays. The value
		// is read with getIntValue and narrowed to a byte, so only its low 8 bits are kept.
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CODE_METHOD)))!=null)
		m_DefaultActionCodeMethod = (byte)tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CODE_METHOD))).getIntValue();
		
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CDA_METHOD)))!=null)
		m_CDA_Method = (byte)tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CDA_METHOD))).getIntValue();
		
		// These three tags are required. find returns null for an absent tag, so a missing one
		// throws NullPointerException after the flags and selectors have already been updated. The
		// arrays returned by getBytesValue become the stored fields.
		m_TerminalType = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_TYPE))).getBytesValue();
		m_TerminalCapabilities = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_CAPABILITIES))).getBytesValue();
		m_AddtionalTerminalCapabilities = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_ADDTIONAL_TERMINAL_CAPABILITIES))).getBytesValue();
	}
	/**
	 * The boolean getters and setters below read or replace one flag each; any change shows up in
	 * the next build() output in that flag's slot.
	 */
	public boolean isM_PSE() {
		return m_PSE;
	}

	public void setM_PSE(boolean m_PSE) {
		this.m_PSE = m_PSE;
	}

	public boolean isM_CardHolderConfirm() {
		return m_CardHolderConfirm;
	}

	public void setM_CardHolderConfirm(boolean m_CardHolderConfirm) {
		this.m_CardHolderConfirm = m_CardHolderConfirm;
	}

	public boolean isM_PreferredDisplayOrder() {
		return m_PreferredDisplayOrder;
	}

	public void setM_PreferredDisplayOrder(boolean m_PreferredDisplayOrder) {
		this.m_PreferredDisplayOrder = m_PreferredDisplayOrder;
	}

	public boolean isM_LanguateSelect() {
		return m_LanguateSelect;
	}

	public void setM_LanguateSelect(boolean m_LanguateSelect) {
		this.m_LanguateSelect = m_LanguateSelect;
	}

	public boolean isM_RevocationOfIssuerPublicKey() {
		return m_RevocationOfIssuerPublicKey;
	}

	public void setM_RevocationOfIssuerPublicKey(
			boolean m_RevocationOfIssuerPublicKey) {
		this.m_RevocationOfIssuerPublicKey = m_RevocationOfIssuerPublicKey;
	}

	public boolean isM_Default_DDOL() {
		return m_Default_DDOL;
	}

	public void setM_Default_DDOL(boolean m_Default_DDOL) {
		this.m_Default_DDOL = m_Default_DDOL;
	}

	public boolean isM_Bypass_PIN_Entry() {
		return m_Bypass_PIN_Entry;
	}

	public void setM_Bypass_PIN_Entry(boolean m_Bypass_PIN_Entry) {
		this.m_Bypass_PIN_Entry = m_Bypass_PIN_Entry;
	}

	public boolean isM_Subsequent_Bypass_PIN_Entry() {
		return m_Subsequent_Bypass_PIN_Entry;
	}

	public void setM_Subsequent_Bypass_PIN_Entry(
			boolean m_Subsequent_Bypass_PIN_Entry) {
		this.m_Subsequent_Bypass_PIN_Entry = m_Subsequent_Bypass_PIN_Entry;
	}

	public boolean isM_Getdata_For_PIN_Try_Counter() {
		return m_Getdata_For_PIN_Try_Counter;
	}

	public void setM_Getdata_For_PIN_Try_Counter(
			boolean m_Getdata_For_PIN_Try_Counter) {
		this.m_Getdata_For_PIN_Try_Counter = m_Getdata_For_PIN_Try_Counter;
	}

	public boolean isM_Floor_Limit_Checking() {
		return m_Floor_Limit_Checking;
	}

	public void setM_Floor_Limit_Checking(boolean m_Floor_Limit_Checking) {
		this.m_Floor_Limit_Checking = m_Floor_Limit_Checking;
	}

	public boolean isM_Random_Transaction_Selection() {
		return m_Random_Transaction_Selection;
	}

	public void setM_Random_Transaction_Selection(
			boolean m_Random_Transaction_Selection) {
		this.m_Random_Transaction_Selection = m_Random_Transaction_Selection;
	}

	public boolean isM_Velocity_Checking() {
		return m_Velocity_Checking;
	}

	public void setM_Velocity_Checking(boolean m_Velocity_Checking) {
		this.m_Velocity_Checking = m_Velocity_Checking;
	}

	public boolean isM_TransactionLog() {
		return m_TransactionLog;
	}

	public void setM_TransactionLog(boolean m_TransactionLog) {
		this.m_TransactionLog = m_TransactionLog;
	}

	public boolean isM_Exception_File() {
		return m_Exception_File;
	}

	public void setM_Exception_File(boolean m_Exception_File) {
		this.m_Exception_File = m_Exception_File;
	}

	public boolean isM_TerminalActionCode() {
		return m_TerminalActionCode;
	}
	
	public void setM_TerminalActionCode(boolean m_TerminalActionCode) {
		this.m_TerminalActionCode = m_TerminalActionCode;
	}

	public boolean isM_TAC_IAC_Default_SkipedWhenUnableToGoOnline() {
		return m_TAC_IAC_Default_SkipedWhenUnableToGoOnline;
	}

	public void setM_TAC_IAC_Default_SkipedWhenUnableToGoOnline(
			boolean m_TAC_IAC_Default_SkipedWhenUnableToGoOnline) {
		this.m_TAC_IAC_Default_SkipedWhenUnableToGoOnline = m_TAC_IAC_Default_SkipedWhenUnableToGoOnline;
	}

	public boolean isM_CDA_FailureDetectedPriorTerminalActionAnalysis() {
		return m_CDA_FailureDetectedPriorTerminalActionAnalysis;
	}

	public void setM_CDA_FailureDetectedPriorTerminalActionAnalysis(
			boolean m_CDA_FailureDetectedPriorTerminalActionAnalysis) {
		this.m_CDA_FailureDetectedPriorTerminalActionAnalysis = m_CDA_FailureDetectedPriorTerminalActionAnalysis;
	}

	/**
	 * Returns the raw selector byte that build() writes under 9F02 as decimal text.
	 */
	public byte getM_DefaultActionCodeMethod() {
		return m_DefaultActionCodeMethod;
	}

	/**
	 * Stores the byte unchecked, so values other than the two action-code constants are kept and
	 * encoded as their decimal text.
	 */
	public void setM_DefaultActionCodeMethod(byte m_DefaultActionCodeMethod) {
		this.m_DefaultActionCodeMethod = m_DefaultActionCodeMethod;
	}

	public byte getM_CDA_Method() {
		return m_CDA_Method;
	}

	public void setM_CDA_Method(byte m_CDA_Method) {
		this.m_CDA_Method = m_CDA_Method;
	}
	
	public boolean isM_ForcedOnline() {
		return m_ForcedOnline;
	}

	public void setM_ForcedOnline(boolean m_ForcedOnline) {
		this.m_ForcedOnline = m_ForcedOnline;
	}

	public boolean isM_ForcedAcceptance() {
		return m_ForcedAcceptance;
	}

	public void setM_ForcedAcceptance(boolean m_ForcedAcceptance) {
		this.m_ForcedAcceptance = m_ForcedAcceptance;
	}

	public boolean isM_Advices() {
		return m_Advices;
	}

	public void setM_Advices(boolean m_Advices) {
		this.m_Advices = m_Advices;
	}

	public boolean isM_Issuer_Referral() {
		return m_Issuer_Referral;
	}

	public void setM_Issuer_Referral(boolean m_Issuer_Referral) {
		this.m_Issuer_Referral = m_Issuer_Referral;
	}

	public boolean isM_BatchDataCapture() {
		return m_BatchDataCapture;
	}

	public void setM_BatchDataCapture(boolean m_BatchDataCapture) {
		this.m_BatchDataCapture = m_BatchDataCapture;
	}

	public boolean isM_OnlineDataCapture() {
		return m_OnlineDataCapture;
	}

	public void setM_OnlineDataCapture(boolean m_OnlineDataCapture) {
		this.m_OnlineDataCapture = m_OnlineDataCapture;
	}

	public boolean isM_Default_TDOL() {
		return m_Default_TDOL;
	}

	public void setM_Default_TDOL(boolean m_Default_TDOL) {
		this.m_Default_TDOL = m_Default_TDOL;
	}

	public boolean isM_Terminal_SupportAccountTypeSelection() {
		return m_Terminal_SupportAccountTypeSelection;
	}

	public void setM_Terminal_SupportAccountTypeSelection(
			boolean m_Terminal_SupportAccountTypeSelection) {
		this.m_Terminal_SupportAccountTypeSelection = m_Terminal_SupportAccountTypeSelection;
	}
	
    /**
     * Returns the stored array itself, so changing its contents changes what build() writes under
     * 9F04.
     */
    public byte[] getM_TerminalType() {
		return m_TerminalType;
	}

	/**
	 * Keeps a reference to the caller's array, so later changes by the caller also reach build()
	 * and toString(); a null here makes toString() throw when it reads the length.
	 */
	public void setM_TerminalType(byte[] m_TerminalType) {
		this.m_TerminalType = m_TerminalType;
	}
	
	public byte[] getM_TerminalCapabilities() {
		return m_TerminalCapabilities;
	}

	public void setM_TerminalCapabilities(byte[] m_TerminalCapabilities) {
		this.m_TerminalCapabilities = m_TerminalCapabilities;
	}
	
	public byte[] getM_AddtionalTerminalCapabilities() {
		return m_AddtionalTerminalCapabilities;
	}

	public void setM_AddtionalTerminalCapabilities(byte[] m_AddtionalTerminalCapabilities) {
		this.m_AddtionalTerminalCapabilities = m_AddtionalTerminalCapabilities;
	}

	/**
	 * 返回类的参数信息
	 */
	@Override
	public String toString() {
		// Prints the selector bytes as decimal numbers and the three arrays through
		// BCDHelper.bcdToString. It reads each array's length, so none of the three arrays may be
		// null.
		return "ConfigKernel [m_PSE=" + m_PSE + ", m_CardHolderConfirm="
				+ m_CardHolderConfirm + ", m_PreferredDisplayOrder="
				+ m_PreferredDisplayOrder + ", m_LanguateSelect="
				+ m_LanguateSelect + ", m_RevocationOfIssuerPublicKey="
				+ m_RevocationOfIssuerPublicKey + ", m_Default_DDOL="
				+ m_Default_DDOL + ", m_Bypass_PIN_Entry="
				+ m_Bypass_PIN_Entry + ", m_Subsequent_Bypass_PIN_Entry="
				+ m_Subsequent_Bypass_PIN_Entry
				+ ", m_Getdata_For_PIN_Try_Counter="
				+ m_Getdata_For_PIN_Try_Counter + ", m_Floor_Limit_Checking="
				+ m_Floor_Limit_Checking + ", m_Random_Transaction_Selection="
				+ m_Random_Transaction_Selection + ", m_Velocity_Checking="
				+ m_Velocity_Checking + ", m_TransactionLog="
				+ m_TransactionLog + ", m_Exception_File=" + m_Exception_File
				+ ", m_TerminalActionCode=" + m_TerminalActionCode
				+ ", m_TAC_IAC_Default_SkipedWhenUnableToGoOnline="
				+ m_TAC_IAC_Default_SkipedWhenUnableToGoOnline
				+ ", m_CDA_FailureDetectedPriorTerminalActionAnalysis="
				+ m_CDA_FailureDetectedPriorTerminalActionAnalysis
				+ ", m_ForcedOnline=" + m_ForcedOnline
				+ ", m_ForcedAcceptance=" + m_ForcedAcceptance
				+ ", m_Advices=" + m_Advices + ", m_Issuer_Referral="
				+ m_Issuer_Referral + ", m_BatchDataCapture="
				+ m_BatchDataCapture + ", m_OnlineDataCapture="
				+ m_OnlineDataCapture + ", m_Default_TDOL=" + m_Default_TDOL
				+ ", m_Terminal_SupportAccountTypeSelection="
				+ m_Terminal_SupportAccountTypeSelection
				+ ", m_DefaultActionCodeMethod=" + m_DefaultActionCodeMethod
				+ ", m_CDA_Method=" + m_CDA_Method
				+ ", m_TerminalType=" + BCDHelper.bcdToString(m_TerminalType, 0, m_TerminalType.length)
				+ ", m_TerminalCapabilities=" + BCDHelper.bcdToString(m_TerminalCapabilities, 0, m_TerminalCapabilities.length)
				+ ", m_AddtionalTerminalCapabilities=" + BCDHelper.bcdToString(m_AddtionalTerminalCapabilities, 0, m_AddtionalTerminalCapabilities.length)
				+ "]";
	}

}
