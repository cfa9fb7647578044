/*
 * Holds one RuPay service entry and converts it to and from the nested TLV that RuPayParameter
 * stores from tag 9F08 onward. build writes the active flag under 9F01, writes the ID, qualifier
 * and data under 9F02 to 9F04 when they are set, and adds up to ten RuPayPRMacqParam children
 * under 5F01 to 5F0A. parser reverses this from a hex string by looking tags up, and it fills
 * every child slot. These tags only need to be unique inside this nested value, because the whole
 * value sits inside one outer tag.
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

/**
 * Rupay服务参数
 *
 */
public class RuPayServicesParam {

	/**
 服务 标识
	*/
	private static final String TAG_RUPAY_SERVICE_ACTIVE = "9F01";
	/**
 服务 ID
	*/
	private static final String TAG_RUPAY_SERVICE_SERVICE_ID = "9F02";
	/**
 服务 标识符
	*/
	private static final String TAG_RUPAY_SERVICE_SERVICE_QUALIFIER = "9F03";
	/**
 服务 数据
	*/
	private static final String TAG_RUPAY_SERVICE_SERVICE_DATA = "9F04";
	private boolean  m_Active;//服务使能标识
	private String m_ServiceID;//服务 ID
	private byte[] m_ServiceQualifier;//服务标识符
	private byte[] m_ServiceData;//服务数据
	/**
	 * Ten slots; slot k is written under tag 5F followed by the byte k + 1, so slot 0 is 5F01 and
	 * slot 9 is 5F0A.
	 */
	private RuPayPRMacqParam[] m_RuPayPRMacqParams=new RuPayPRMacqParam[10];
	
	public byte[] build(){
		BerTlvBuilder builder=new BerTlvBuilder();
		// The active flag is written in every case, as one byte built from "01" or "00", so 9F01
		// is present in every value that build produces and parser can require it.
		if(m_Active)
			 builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_ACTIVE)), BCDHelper.StrToBCD("01")));
		else
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_ACTIVE)), BCDHelper.StrToBCD("00")));
		// The ID is written as the string's bytes in the platform default charset and read back
		// with getTextValue. Fields that are not set are left out of the output.
		if(m_ServiceID!=null)
		 builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_ID)), m_ServiceID.getBytes()));
		if(m_ServiceQualifier!=null)
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER)), m_ServiceQualifier));
		if(m_ServiceData!=null)
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_DATA)), m_ServiceData));
		// A child is written only when its key is set, so the blank children that parser creates
		// are skipped.
		for(int i=1;i<=m_RuPayPRMacqParams.length;i++){
			if(m_RuPayPRMacqParams[i-1]!=null&&m_RuPayPRMacqParams[i-1].getM_PRMacqKey()!=null){
				builder.addBerTlv(new BerTlv(new BerTag(new byte[]{(byte)0x5F,(byte) (i)}), m_RuPayPRMacqParams[i-1].build()));
			}
		}
		return builder.buildArray();
	}
	
	/**
	 * Tag 9F01 must be present, because a null find makes getBytesValue throw. Optional tags that
	 * are absent leave their fields with the values they already had.
	 */
	public void parser(String tlv){
		BerTlvParser parser=new BerTlvParser();
		BerTlvs berTlvs= parser.parse(BCDHelper.StrToBCD(tlv));
		byte[] bytesValue = berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_ACTIVE))).getBytesValue();
		String config=BCDHelper.bcdToString(bytesValue, 0, bytesValue.length);
		m_Active=config.substring(0, 2).equals("01");
		if(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_ID)))!=null)
		m_ServiceID=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_ID))).getTextValue(); 
		if(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER)))!=null)
		m_ServiceQualifier=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER))).getBytesValue(); 
		if(berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_DATA)))!=null)
		m_ServiceData=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_DATA))).getBytesValue(); 
		// Each of the ten child slots gets a new object even when its tag is missing, so no slot
		// is null afterwards.
		for(int i=1;i<=m_RuPayPRMacqParams.length;i++){
			BerTlv servicetlv=berTlvs.find(new BerTag(new byte[]{(byte)0x5f,(byte) (i)}));
			m_RuPayPRMacqParams[i-1]=new RuPayPRMacqParam();
			if(servicetlv!=null){
				m_RuPayPRMacqParams[i-1].parser(servicetlv.getHexValue());
			}
		}
	}

	public boolean isM_Active() {
		return m_Active;
	}

	public void setM_Active(boolean m_Active) {
		this.m_Active = m_Active;
	}

	public String getM_ServiceID() {
		return m_ServiceID;
	}

	public void setM_ServiceID(String m_ServiceID) {
		this.m_ServiceID = m_ServiceID;
	}

	public byte[] getM_ServiceQualifier() {
		return m_ServiceQualifier;
	}

	public void setM_ServiceQualifier(byte[] m_ServiceQualifier) {
		this.m_ServiceQualifier = m_ServiceQualifier;
	}

	public byte[] getM_ServiceData() {
		return m_ServiceData;
	}

	public void setM_ServiceData(byte[] m_ServiceData) {
		this.m_ServiceData = m_ServiceData;
	}

	public RuPayPRMacqParam[] getM_RuPayPRMacqParams() {
		return m_RuPayPRMacqParams;
	}

	public void setM_RuPayPRMacqParams(RuPayPRMacqParam[] m_RuPayPRMacqParams) {
		this.m_RuPayPRMacqParams = m_RuPayPRMacqParams;
	}
	
	/**
	 * Turns bytes into digit text for toString and passes null through, so an unset field prints
	 * as null instead of throwing.
	 */
	private String BCD(byte[] arrays){
		if(arrays==null)
			return null;
		return BCDHelper.bcdToString(arrays, 0, arrays.length);
	}

	/**
	 * The text covers the flag, the ID, the qualifier and the data; child entries are not
	 * included.
	 */
	@Override
	public String toString() {
		return "RuPayServicesParam [m_Active=" + m_Active + ", m_ServiceID="
				+ m_ServiceID + ", m_ServiceQualifier=" + BCD(m_ServiceQualifier)
				+ ", m_ServiceData=" + BCD(m_ServiceData) + "]";
	}
	

}
