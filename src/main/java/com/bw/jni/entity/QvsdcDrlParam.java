/*
 * Converts one DRL entry between its fields and a flat BER-TLV byte record, using tags 9F01 to
 * 9F09 as a private tag space. build writes the record and parser reads one back into the same
 * fields. The two methods share two conventions. A limit of -1 means the limit is absent. Each
 * path flag is written only alongside its check flag. Flags travel as one byte that is "01" or
 * "00" once turned back into digit text, and limits travel as their decimal digits packed by
 * BCDHelper.StrToBCD.
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

public class QvsdcDrlParam {
	private boolean m_Active;
	private String m_AppProgrameID;
	/**
	 * The three limits use -1 to mean "not set". int fields start at 0, though, so a new instance
	 * that is never parsed or set writes all three limits with the value 0.
	 */
	private int m_ContactlessTransLimit;
	private int m_ContactlessCVMLimit;
	private int m_ContactlessFloorLimit;
	private boolean m_ActiveStatusCheck;
	/**
	 * Starts true. parser changes it only when tag 9F06 is present, so after parsing a record
	 * without 9F06 it keeps whatever value it held before.
	 */
	private boolean m_ActiveStatusPath = true;
	private boolean m_ActiveZeroAmtCheck;
	private boolean m_ZeroAmtPath = true;
	
	/**
	 * These tag numbers are only meaningful inside this record. QvsdcParameter reuses 9F01 to 9F06
	 * for other things at its own level.
	 */
	private static final String TAG_QVSDC_DRL_ACTIVE = "9F01";
	private static final String TAG_QVSDC_DRL_PROGRAME_ID = "9F02";
	private static final String TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT = "9F03";
	private static final String TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT = "9F04";
	private static final String TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT = "9F05";
	private static final String TAG_QVSDC_DRL_ACTIVE_STATUS_CHECK = "9F06";
	private static final String TAG_QVSDC_DRL_ACTIVE_STATUS_PATH = "9F07";
	private static final String TAG_QVSDC_DRL_ZERO_AMT_CHECK = "9F08";
	private static final String TAG_QVSDC_DRL_ZERO_AMT_PATH = "9F09";

	/**
	 * Tags are appended in a fixed order: active flag, program ID, the three limits, then each
	 * check/path pair. Optional tags are left out rather than written empty, and parser relies on
	 * that by testing for a null find result.
	 */
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();

		if (m_Active)
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE)),BCDHelper.StrToBCD("01")));
		else
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE)),BCDHelper.StrToBCD("00")));
			
		// The ID is written as the raw bytes of the string, and parser reads it back with
		// getTextValue.
		if(m_AppProgrameID!=null){
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_PROGRAME_ID)),m_AppProgrameID.getBytes()));
		}
		
		// The value is written as the decimal digits of the int. For example, 3000 becomes the
		// text "3000", which StrToBCD packs, and parser recovers it from the hex text.
		if(m_ContactlessTransLimit!=-1){
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT)),BCDHelper.StrToBCD(m_ContactlessTransLimit+"")));
		}
		
		if(m_ContactlessCVMLimit!=-1){
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT)),BCDHelper.StrToBCD(m_ContactlessCVMLimit+"")));
		}
		if(m_ContactlessFloorLimit!=-1){
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT)),BCDHelper.StrToBCD(m_ContactlessFloorLimit+"")));
		}

		
		// The path tag is written only when the check is enabled. This matches parser, which reads
		// 9F07 only after finding 9F06.
		if (m_ActiveStatusCheck){
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_CHECK)),BCDHelper.StrToBCD("01")));
			if(m_ActiveStatusPath)
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_PATH)),BCDHelper.StrToBCD("01")));
			else
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_PATH)),BCDHelper.StrToBCD("00")));
		}
		if(m_ActiveZeroAmtCheck){
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_CHECK)),BCDHelper.StrToBCD("01")));
			if(m_ZeroAmtPath)
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_PATH)),BCDHelper.StrToBCD("01")));
			else
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_PATH)),BCDHelper.StrToBCD("00")));
		}
		return builder.buildArray();
	}

	/**
	 * Takes the record as digit text, the form BCDHelper.bcdToString produces, and repacks it to
	 * bytes before parsing. QvsdcParameter passes it getHexValue output from its own parse.
	 */
	public void parser(String input) {

		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(input));
		// Tag 9F01 is required. If find returns null here, the next line throws, whereas every
		// other tag in this record is optional.
		BerTlv berTlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE)));
		byte[] b = berTlv.getBytesValue();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(BCDHelper.bcdToString(b, 0, b.length));

		// Only the first byte counts, and only an exact "01" gives true. Any other value, such as
		// "02", gives false.
		m_Active = stringBuilder.substring(0, 2).equals("01") ? true : false;
		
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_PROGRAME_ID)))!=null){
			m_AppProgrameID = tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_PROGRAME_ID))).getTextValue();
		}
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT)))!=null){
			// The hex text of the value is parsed as a decimal number. This works because build
			// stored decimal digits, so bytes 30 00 give hex text "3000" and the result 3000.
			m_ContactlessTransLimit = Integer.parseInt(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT))).getHexValue());
		}
		else
			m_ContactlessTransLimit=-1;
		
		
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT)))!=null){
			m_ContactlessCVMLimit = Integer.parseInt(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT))).getHexValue());
		}
		else
			m_ContactlessCVMLimit=-1;
		
		
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT)))!=null){
			m_ContactlessFloorLimit = Integer.parseInt(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT))).getHexValue());
		}
		else
			m_ContactlessFloorLimit=-1;
		
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_CHECK)))!=null){
			m_ActiveStatusCheck=true;
			// Expects 9F07 whenever 9F06 is present. build always writes the two together, but a
			// record with 9F06 and no 9F07 makes find return null and this call throw.
			if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_PATH))).getIntValue()==1){
				m_ActiveStatusPath=true;
			}
			else{
				m_ActiveStatusPath=false;
			}
		}else{
			m_ActiveStatusCheck=false;
		}
		
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_CHECK)))!=null){
			m_ActiveZeroAmtCheck=true;
			if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_PATH))).getIntValue()==1){
				m_ZeroAmtPath=true;
			}else{
				m_ZeroAmtPath=false;
			}
		}else{
			m_ActiveZeroAmtCheck=false;
		}
	
	}

	public boolean isM_Active() {
		return m_Active;
	}

	public void setM_Active(boolean m_Active) {
		this.m_Active = m_Active;
	}

	public String getM_AppProgrameID() {
		return m_AppProgrameID;
	}

	public void setM_AppProgrameID(String m_AppProgrameID) {
		this.m_AppProgrameID = m_AppProgrameID;
	}

	public int getM_ContactlessTransLimit() {
		return m_ContactlessTransLimit;
	}

	public void setM_ContactlessTransLimit(
			int m_ContactlessTransLimit) {
		this.m_ContactlessTransLimit = m_ContactlessTransLimit;
	}

	public int getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}

	public void setM_ContactlessCVMLimit(int m_ContactlessCVMLimit) {
		this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
	}

	public int getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public void setM_ContactlessFloorLimit(
			int m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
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

	public void setM_ActiveZeroAmtCheck(
			boolean m_ActiveZeroAmtCheck) {
		this.m_ActiveZeroAmtCheck = m_ActiveZeroAmtCheck;
	}

	public boolean isM_ZeroAmtPath() {
		return m_ZeroAmtPath;
	}

	public void setM_ZeroAmtPath(boolean m_ZeroAmtPath) {
		this.m_ZeroAmtPath = m_ZeroAmtPath;
	}

	/**
	 * Round-trip demo. It builds a record from one instance and prints it as digit text. It then
	 * parses that text into a fresh instance and prints that instance's rebuilt record, so the two
	 * lines can be compared.
	 */
	public static void main(String []args){
		QvsdcDrlParam qvsDrlSDKfinal1 = new QvsdcDrlParam();
		qvsDrlSDKfinal1.m_Active=true;
		qvsDrlSDKfinal1.m_ActiveStatusCheck=true;
		qvsDrlSDKfinal1.m_ActiveStatusPath=true;
		
		qvsDrlSDKfinal1.m_ContactlessCVMLimit=1000;
		qvsDrlSDKfinal1.m_ContactlessFloorLimit=2000;
		qvsDrlSDKfinal1.m_ContactlessTransLimit=3000;
		
		QvsdcDrlParam qvsDrlSDKfinal = new QvsdcDrlParam();
		
		byte[] byte1 = qvsDrlSDKfinal1.build();
		System.out.println(BCDHelper.bcdToString(byte1, 0, byte1.length));
		
		qvsDrlSDKfinal.parser(BCDHelper.bcdToString(byte1, 0, byte1.length));
		byte[] byte2 = qvsDrlSDKfinal.build();
		System.out.println(BCDHelper.bcdToString(byte2, 0, byte2.length));
	}
}
