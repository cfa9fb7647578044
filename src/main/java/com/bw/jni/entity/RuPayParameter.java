/*
 * Holds RuPay contactless terminal settings and converts them to and from a BER-TLV byte stream.
 * build packs seven on/off flags into tag 9F01, writes the limits and the recovery time as digit
 * strings under 9F02 to 9F05 and 9F07, adds the key under 9F06 only when one is set, and appends
 * each configured service as a nested TLV from 9F08 onward. parser takes the same data as a hex
 * string and refills the fields by looking each tag up, so tag order in the input does not matter.
 * Each service slot is a RuPayServicesParam, whose own build and parser handle the nested value.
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
 * RuPay 参数
 *
 */
public class RuPayParameter implements Serializable,IKernel{
	private static final long serialVersionUID = 1L;
	//Tag
	/**
 RuPay配置
	*/
	private static final String TAG_QVSDC = "9F01";
	/**
  qVSDC交易限额
	*/
	private static final String TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT="9F02";
	/**
  qVSDC CVM限额
	*/
	private static final String TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT="9F03";
	/**
  qVSDC floor 限额
	*/
	private static final String TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT="9F04";
	/**
 不记名floor 限额
	*/
	private static final String TAG_QVSDC_RISK_FLOORLIMIT="9F05";
	/**
 回收密钥
	*/
	private static final String TAG_RUPAY_PRMISS_KEY="9F06";
	/**
 回收时间
	*/
	private static final String TAG_RUPAY_RECOVERY_TIME_LIMIT="9F07";
	
	/**
	 *  服务参数依次使用 Tag 9F08 起的连续标签
     */
	private boolean  m_Support_ServiceCreation=false;//是否支持服务创建
	private boolean m_ActiveCTLCheck;//是否使能检查交易限额
	private int m_ContactlessTransLimit;//交易限额
	private boolean m_ActiveCVMCheck;//是否使能 CVM限额
	private int m_ContactlessCVMLimit;//CVM限额
	private boolean m_ActiveCFLCheck;//是否使能检查 Floor 限额
	private boolean m_ContactlessFloorLimitExist;//是否使能检查 Floor 限额
	/**
	 * Starts true, unlike the other flags, so a new object writes 01 as the sixth config pair.
	 */
	private boolean m_FloorlimitCheck=true;//是否使能检查 floor 限额
	private int m_ContactlessFloorLimit;//Floor 限额
	private int m_FloorLimit;//不记名Floor 限额
	private byte[] m_PRMissKey;//回收密钥
	private boolean  m_Support_TerminalOfflineOnly;//终端是否仅脱机模式
	private int m_RecoveryTimelimit=0;//回收时间
	/**
	 * Twenty slots; slot k is written under tag 9F followed by the byte 0x08 + k, so slot 0 is
	 * 9F08 and slot 19 is 9F1B. build skips null slots.
	 */
	private RuPayServicesParam[] m_RuPayServicesParams=new RuPayServicesParam[20];
	
	/**
	 * Appends one two-character pair per flag. Only the pair's position tells the flags apart, so
	 * the call order in build must match the substring offsets in parser.
	 */
	private void setConfig(boolean flag,StringBuilder sb){
		if(flag){
			sb.append("01");
		}else{
			sb.append("00");
		}
	}
	
	
	@Override
	public byte[] build(){
		BerTlvBuilder builder=new BerTlvBuilder();
		StringBuilder sb=new StringBuilder();
		// The call order gives each flag's pair index: service creation 0, transaction-limit check
		// 1, CVM check 2, floor check 3, floor limit exists 4, floor limit check 5, offline only
		// 6. Seven pairs make a 14-character string.
		setConfig(m_Support_ServiceCreation,sb);
		setConfig(m_ActiveCTLCheck,sb);
		setConfig(m_ActiveCVMCheck,sb);
		setConfig(m_ActiveCFLCheck,sb);
		setConfig(m_ContactlessFloorLimitExist,sb);
		setConfig(m_FloorlimitCheck,sb);
		setConfig(m_Support_TerminalOfflineOnly,sb);
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper.StrToBCD(sb.toString())));
		// Each limit is written as its decimal digits packed by StrToBCD, the same
		// hex-text-to-bytes step parser applies to its input. parser reads the hex text back and
		// parses it as decimal, so 1000 goes out as bytes 10 00 and returns as 1000.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessTransLimit).toString())));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessCVMLimit).toString())));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessFloorLimit).toString())));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_FloorLimit).toString())));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_RECOVERY_TIME_LIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_RecoveryTimelimit).toString())));
		
		// The key tag is written only when a key is set. When the tag is absent, parser does not
		// assign m_PRMissKey.
		if(m_PRMissKey!=null){
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMISS_KEY)), m_PRMissKey));
		}
		
		// The loop counter starts at 1, so the tag byte is 0x08 + (i - 1). Only slots with a
		// service ID are written, so null slots and the blank objects that parser creates produce
		// no TLV.
		for(int i=1;i<=m_RuPayServicesParams.length;i++){
			if(m_RuPayServicesParams[i-1]!=null&&m_RuPayServicesParams[i-1].getM_ServiceID()!=null){
				builder.addBerTlv(new BerTlv(new BerTag(new byte[]{(byte)0x9F,(byte) (0x8+i-1)}), m_RuPayServicesParams[i-1].build()));
			}
		}
		byte[] arrays=builder.buildArray();
		// Logs the whole built stream as digit text before returning it.
		LogUtil.si(getClass(), "RuPayParameter:"+BCDHelper.bcdToString(arrays, 0, arrays.length));
		return arrays;
	}
	
	
	/**
	 * Takes the TLV as a hex string, converts it to bytes and looks each tag up. Tags 9F01 to 9F05
	 * must be present: when find returns null, the next call on the result throws
	 * NullPointerException. 9F06 and 9F07 are optional, and their fields keep their current values
	 * when the tags are missing.
	 */
	@Override
	public void parser(String tlv){
		BerTlvParser parser=new BerTlvParser();
		BerTlvs berTlvs= parser.parse(BCDHelper.StrToBCD(tlv));
		BerTlv t = berTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC)));
		byte[] bytesValue = t.getBytesValue();
		// config needs at least 12 characters for the six fixed flags, or substring throws. The
		// seventh pair is read only when present, so a six-flag config keeps the current
		// offline-only value.
		String config=BCDHelper.bcdToString(bytesValue, 0, bytesValue.length);
		m_Support_ServiceCreation=config.substring(0, 2).equals("01");
		m_ActiveCTLCheck=config.substring(2, 4).equals("01");
		m_ActiveCVMCheck=config.substring(4, 6).equals("01");
		m_ActiveCFLCheck=config.substring(6, 8).equals("01");
		m_ContactlessFloorLimitExist=config.substring(8, 10).equals("01");
		m_FloorlimitCheck=config.substring(10, 12).equals("01");
		if(config.length()>=14)
		m_Support_TerminalOfflineOnly=config.substring(12, 14).equals("01");
		// Each limit must be decimal digits only. The bytes 10 00 give the hex text "1000", which
		// parses as 1000, while any hex letter makes parseInt throw NumberFormatException.
		m_ContactlessTransLimit=Integer.parseInt(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT))).getHexValue());
		m_ContactlessCVMLimit=Integer.parseInt(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT))).getHexValue());
		m_ContactlessFloorLimit=Integer.parseInt(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT))).getHexValue());
		m_FloorLimit=Integer.parseInt(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT))).getHexValue()); 
		if(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMISS_KEY)))!=null)
		m_PRMissKey=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMISS_KEY))).getBytesValue();
		if(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_RECOVERY_TIME_LIMIT)))!=null)
		m_RecoveryTimelimit=Integer.parseInt(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_RECOVERY_TIME_LIMIT))).getHexValue()); 
		// Each of the 20 slots gets a new object even when its tag is missing. Afterwards no slot
		// is null, and services set before the call are replaced.
		for(int i=1;i<=m_RuPayServicesParams.length;i++){
			BerTlv servicetlv=berTlvs.find(new BerTag(new byte[]{(byte)0x9F,(byte) (0x8+i-1)}));
			m_RuPayServicesParams[i-1]=new RuPayServicesParam();
			if(servicetlv!=null){
				// Passes the nested value on as hex text, the string form that
				// RuPayServicesParam.parser takes.
				m_RuPayServicesParams[i-1].parser(servicetlv.getHexValue());
			}
		}
		
	}


	public boolean isM_Support_ServiceCreation() {
		return m_Support_ServiceCreation;
	}


	public void setM_Support_ServiceCreation(boolean m_Support_ServiceCreation) {
		this.m_Support_ServiceCreation = m_Support_ServiceCreation;
	}


	public boolean isM_ActiveCTLCheck() {
		return m_ActiveCTLCheck;
	}


	public void setM_ActiveCTLCheck(boolean m_ActiveCTLCheck) {
		this.m_ActiveCTLCheck = m_ActiveCTLCheck;
	}


	public int getM_ContactlessTransLimit() {
		return m_ContactlessTransLimit;
	}


	public void setM_ContactlessTransLimit(int m_ContactlessTransLimit) {
		this.m_ContactlessTransLimit = m_ContactlessTransLimit;
	}


	public boolean isM_ActiveCVMCheck() {
		return m_ActiveCVMCheck;
	}


	public void setM_ActiveCVMCheck(boolean m_ActiveCVMCheck) {
		this.m_ActiveCVMCheck = m_ActiveCVMCheck;
	}


	public int getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}


	public void setM_ContactlessCVMLimit(int m_ContactlessCVMLimit) {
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


	public int getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}


	public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}


	public int getM_FloorLimit() {
		return m_FloorLimit;
	}


	public void setM_FloorLimit(int m_FloorLimit) {
		this.m_FloorLimit = m_FloorLimit;
	}


	/**
	 * Returns the field's own array, so changes to its slots show up in the next build.
	 */
	public RuPayServicesParam[] getM_RuPayServicesParams() {
		return m_RuPayServicesParams;
	}


	public void setM_RuPayServicesParams(RuPayServicesParam[] m_RuPayServicesParams) {
		this.m_RuPayServicesParams = m_RuPayServicesParams;
	}


	public byte[] getM_PRMissKey() {
		return m_PRMissKey;
	}


	/**
	 * Stored as given; build writes these bytes unchanged as the 9F06 value.
	 */
	public void setM_PRMissKey(byte[] m_PRMissKey) {
		this.m_PRMissKey = m_PRMissKey;
	}


	public boolean isM_Support_TerminalOfflineOnly() {
		return m_Support_TerminalOfflineOnly;
	}


	public void setM_Support_TerminalOfflineOnly(boolean m_Support_TerminalOfflineOnly) {
		this.m_Support_TerminalOfflineOnly = m_Support_TerminalOfflineOnly;
	}


	public int getM_RecoveryTimelimit() {
		return m_RecoveryTimelimit;
	}


	public void setM_RecoveryTimelimit(int m_RecoveryTimelimit) {
		this.m_RecoveryTimelimit = m_RecoveryTimelimit;
	}
	
	
	

}
