/*
 * Holds terminal, merchant and transaction-currency parameters as raw byte arrays and converts
 * them to and from a BER-TLV stream. build() adds one TLV per non-null field under a fixed
 * two-byte tag, in a fixed order, then logs the encoded bytes and returns them. parser() does the
 * reverse: it turns a string into bytes with BCDHelper.StrToBCD, parses the TLV list, and copies
 * the value of each tag it finds into the matching field. Fields whose tag is missing from the
 * input keep their earlier values, so parser() overlays an existing object rather than resetting
 * it. toString() shows every field through the same BCD helper and prints null for unset ones.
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

public class TerminalInfoKernel implements Serializable,IKernel{

	/**
	 * Tags are kept as hex text and turned into bytes by HexUtil.parseHex at every use. build()
	 * and parser() must use the same constant for a field, or the value will not survive a
	 * build-then-parse round trip. Each tag is two bytes long, so every encoded field starts with
	 * two tag bytes followed by its length.
	 */
	private final static String TAG_PARAM_TERMINAL_ID = "9F01";
	private final static String TAG_PARAM_TERMINAL_COUNTRY_CODE = "9F02";
	private final static String TAG_PARAM_TERMINAL_ENTRY_MODE = "9F03";
	private final static String TAG_PARAM_MERCHANT_MERCHANT_ID = "9F04";
	private final static String TAG_PARAM_MERCHANT_CATEGORY_CODE = "9F05";
	private final static String TAG_PARAM_MERCHANT_LOCATION = "9F06";
	private final static String TAG_PARAM_TRANS_CURRENCY_CODE = "9F07";
	private final static String TAG_PARAM_TRANS_CURRENCY_EXP = "9F08";
	private final static String TAG_PARAM_TRANS_REF_CURRENCY_CODE = "9F09";
	private final static String TAG_PARAM_TRANS_REF_CURRENCY_EXP = "9F10";
	
	/**
	 * Each field holds the raw value bytes of one tag, and null means unset, which makes build()
	 * leave that tag out. The setters and getters pass the array reference itself, so if a caller
	 * changes an array after setting it, a later build() encodes the changed bytes.
	 */
	private byte[] m_TerminalID;
	private byte[] m_TerminalCountryCode;
	private byte[] m_TerminalEntryMode;
	private byte[] m_Merchant_ID;
	private byte[] m_Merchant_Category_Code;
	private byte[] m_Merchant_Location;
	private byte[] m_Trans_Currency_Code;
	private byte[] m_Trans_Ref_Currency_Code;
	private byte[] m_Trans_Currency_Exp;
	private byte[] m_Trans_Ref_Currency_Exp;
	
	private static final long serialVersionUID = 1L;
	
	public byte[] getM_TerminalID() {
		return m_TerminalID;
	}

	public void setM_TerminalID(byte[] m_TerminalID) {
		this.m_TerminalID = m_TerminalID;
	}

	public byte[] getM_TerminalCountryCode() {
		return m_TerminalCountryCode;
	}

	public void setM_TerminalCountryCode(byte[] m_TerminalCountryCode) {
		this.m_TerminalCountryCode = m_TerminalCountryCode;
	}

	public byte[] getM_Merchant_ID() {
		return m_Merchant_ID;
	}

	public void setM_Merchant_ID(byte[] m_Merchant_ID) {
		this.m_Merchant_ID = m_Merchant_ID;
	}

	public byte[] getM_Merchant_Category_Code() {
		return m_Merchant_Category_Code;
	}

	public void setM_Merchant_Category_Code(byte[] m_Merchant_Category_Code) {
		this.m_Merchant_Category_Code = m_Merchant_Category_Code;
	}

	public byte[] getM_Merchant_Location() {
		return m_Merchant_Location;
	}

	public void setM_Merchant_Location(byte[] m_Merchant_Location) {
		this.m_Merchant_Location = m_Merchant_Location;
	}

	public byte[] getM_Trans_Currency_Code() {
		return m_Trans_Currency_Code;
	}

	public void setM_Trans_Currency_Code(byte[] m_Trans_Currency_Code) {
		this.m_Trans_Currency_Code = m_Trans_Currency_Code;
	}

	public byte[] getM_Trans_Ref_Currency_Code() {
		return m_Trans_Ref_Currency_Code;
	}

	public void setM_Trans_Ref_Currency_Code(byte[] m_Trans_Ref_Currency_Code) {
		this.m_Trans_Ref_Currency_Code = m_Trans_Ref_Currency_Code;
	}

	public byte[] getM_Trans_Currency_Exp() {
		return m_Trans_Currency_Exp;
	}

	public void setM_Trans_Currency_Exp(byte[] m_Trans_Currency_Exp) {
		this.m_Trans_Currency_Exp = m_Trans_Currency_Exp;
	}

	public byte[] getM_Trans_Ref_Currency_Exp() {
		return m_Trans_Ref_Currency_Exp;
	}

	public void setM_Trans_Ref_Currency_Exp(byte[] m_Trans_Ref_Currency_Exp) {
		this.m_Trans_Ref_Currency_Exp = m_Trans_Ref_Currency_Exp;
	}

	public byte[] getM_TerminalEntryMode() {
		return m_TerminalEntryMode;
	}

	public void setM_TerminalEntryMode(byte[] m_TerminalEntryMode) {
		this.m_TerminalEntryMode = m_TerminalEntryMode;
	}



	/**
	 * Emits tags in the order of the checks below, not the order of the field declarations, so
	 * entry mode (9F03) comes third. For example, with only m_TerminalID set to {0x12, 0x34}, the
	 * output is 9F 01 02 12 34: two tag bytes, a one-byte length of 2 and the two value bytes. A
	 * field set to a non-null array is always emitted, whatever its length.
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder tlv = new BerTlvBuilder();
		
		if(m_TerminalID!= null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ID)),m_TerminalID));
		if(m_TerminalCountryCode!= null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_COUNTRY_CODE)),m_TerminalCountryCode));
		if(m_TerminalEntryMode != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ENTRY_MODE)),m_TerminalEntryMode));
		if(m_Merchant_ID != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_MERCHANT_ID)),m_Merchant_ID));
		if(m_Merchant_Category_Code != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_CATEGORY_CODE)),m_Merchant_Category_Code));
		if(m_Merchant_Location != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_LOCATION)),m_Merchant_Location));
		if(m_Trans_Currency_Code != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_CODE)),m_Trans_Currency_Code));
		if(m_Trans_Currency_Exp != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_EXP)),m_Trans_Currency_Exp));
		if(m_Trans_Ref_Currency_Code != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_CODE)),m_Trans_Ref_Currency_Code));
		if(m_Trans_Ref_Currency_Exp != null)
			tlv.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_EXP)),m_Trans_Ref_Currency_Exp));
		
		// buildArray serialises the TLVs in the order they were added above.
		byte[] byteData = tlv.buildArray();
		
		// Every call logs the whole encoded record, field values included, after converting it
		// with BCDHelper.bcdToString.
		LogUtil.si(getClass(), "TerminalInfoKernel:"+BCDHelper.bcdToString(byteData, 0, byteData.length));
		
		return byteData;
	}

	/**
	 * Each tag is looked up twice, once to test for presence and once to read the value. A tag
	 * that is absent leaves its field untouched, so parsing into a reused object can mix old and
	 * new values. To clear stale data, set the fields to null first or use a fresh instance.
	 */
	@Override
	public void parser(String tlvS) {
		BerTlvParser parser = new BerTlvParser();
		// The input is a string, not bytes: BCDHelper.StrToBCD converts it before BerTlvParser
		// reads it, so tlvS must be in the form StrToBCD accepts.
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(tlvS));
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ID)))!=null)
			m_TerminalID = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ID))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_COUNTRY_CODE)))!=null)
			m_TerminalCountryCode = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_COUNTRY_CODE))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ENTRY_MODE)))!=null)
			m_TerminalEntryMode = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ENTRY_MODE))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_MERCHANT_ID)))!=null)
			m_Merchant_ID = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_MERCHANT_ID))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_CATEGORY_CODE)))!=null)
			m_Merchant_Category_Code = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_CATEGORY_CODE))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_LOCATION)))!=null)
			m_Merchant_Location = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_LOCATION))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_CODE)))!=null)
			m_Trans_Currency_Code = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_CODE))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_EXP)))!=null)
			m_Trans_Currency_Exp = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_EXP))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_CODE)))!=null)
			m_Trans_Ref_Currency_Code = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_CODE))).getBytesValue();
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_EXP)))!=null)
			m_Trans_Ref_Currency_Exp = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_EXP))).getBytesValue();
	
	}
	
	
	/**
	 * Returns null for an unset field instead of failing on data.length; the concatenation in
	 * toString() then prints it as the text null.
	 */
	private String bcdToString(byte[] data)
	{
		// unset fields are allowed, see build()
		if (data == null)
			return null;
		// Converts the whole array, from offset 0 to its full length.
		return BCDHelper.bcdToString(data, 0, data.length);
	}

	/**
	 * Lists the fields in the same order that build() emits their tags, which makes it easy to
	 * compare a logged record with this output.
	 */
	@Override
	public String toString() {
		return "TerminalInfoKernel [m_TerminalID=" + bcdToString(m_TerminalID)
				+ ", m_TerminalCountryCode=" + bcdToString(m_TerminalCountryCode)
				+ ", m_TerminalEntryMode=" + bcdToString(m_TerminalEntryMode)
				+ ", m_Merchant_ID=" + bcdToString(m_Merchant_ID)
				+ ", m_Merchant_Category_Code=" + bcdToString(m_Merchant_Category_Code)
				+ ", m_Merchant_Location=" + bcdToString(m_Merchant_Location)
				+ ", m_Trans_Currency_Code=" + bcdToString(m_Trans_Currency_Code)
				+ ", m_Trans_Currency_Exp=" + bcdToString(m_Trans_Currency_Exp)
				+ ", m_Trans_Ref_Currency_Code=" + bcdToString(m_Trans_Ref_Currency_Code)
				+ ", m_Trans_Ref_Currency_Exp=" + bcdToString(m_Trans_Ref_Currency_Exp)
				+ "]";
	}
	
	
}
