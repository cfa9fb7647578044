/*
 * Holds one public key record (RID, CAPK index, modules, exponents and checksum as raw bytes) plus
 * an isSm flag, and converts it to and from BER-TLV. build writes tags 9F01 to 9F05; with isSm set
 * it first writes a 9F06 marker and leaves out 9F04 and 9F05. parser sets isSm when it finds the
 * marker and then reads the matching subset of tags.
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

public class CapkKernel implements Serializable, IKernel {
	private static final long serialVersionUID = 1L;
	
	private static final String TAG_CAPK_RID = "9F01";
	private static final String TAG_CAPK_CAPK_INDEX = "9F02";
	private static final String TAG_CAPK_MODULES = "9F03";
	private static final String TAG_CAPK_EXPONENTS = "9F04";
	private static final String TAG_CAPK_CHECKSUM = "9F05";

	private static final String TAG_CAPK_TYPE = "9F06";

	/**
	 * Stored exactly as passed in, with no length checks; they hold whatever the constructor's hex
	 * strings or parser decode to.
	 */
	private byte[] m_pRID;     
    private byte[] m_pCapkIndex;     
    private byte[] m_pModules;       
    private byte[] m_pExponents;     
    private byte[] m_pChecksum;      
	
	private boolean isSm = false;
	
	public CapkKernel() {}
	
	/**
	 * Each string is decoded from hex into bytes, e.g. "A0" becomes the single byte 0xA0; isSm
	 * stays false, so build writes all five tags.
	 */
	public CapkKernel(String strRID, String strCapkIndex, String strModules, String strExponents, String strChecksum) {
		setM_pRID(HexUtil.parseHex(strRID));
		setM_pCapkIndex(HexUtil.parseHex(strCapkIndex));
		setM_pModules(HexUtil.parseHex(strModules));
		setM_pExponents(HexUtil.parseHex(strExponents));
		setM_pChecksum(HexUtil.parseHex(strChecksum));
	}
	
	public CapkKernel(boolean isSm, String strRID, String strCapkIndex, String strModules, String strExponents, String strChecksum) {
		this.isSm = isSm;
		setM_pRID(HexUtil.parseHex(strRID));
		setM_pCapkIndex(HexUtil.parseHex(strCapkIndex));
		setM_pModules(HexUtil.parseHex(strModules));
		setM_pExponents(HexUtil.parseHex(strExponents));
		setM_pChecksum(HexUtil.parseHex(strChecksum));
	}
	
	@Override
	public byte[] build() {
	
		BerTlvBuilder builder = new BerTlvBuilder();
		
		// The marker value is the character bytes of the text "01", not a single 0x01 byte; parser
		// checks only that 9F06 is present, not its value.
		if(isSm){//is sm
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_TYPE)), "01".getBytes()));
		}
		
		// 9f01
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_RID)), m_pRID));
		
		// 9f02
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_CAPK_INDEX)), m_pCapkIndex));
		
		// 9f03
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_MODULES)), m_pModules));
		
		// With isSm set, the exponents and checksum are left out even if the fields hold values.
		if(!isSm){
			//9f04
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_EXPONENTS)), m_pExponents));
			//9f05
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_CHECKSUM)), m_pChecksum));
		}

		
		return builder.buildArray();
	}

	/**
	 * Tags 9F01 to 9F03 must be present, and 9F04 and 9F05 as well when there is no 9F06 marker,
	 * because each find result is used without a null check.
	 */
	@Override
	public void parser(String data) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(data));
		
		
		// isSm is only ever set to true here and never cleared, so parsing unmarked data into an
		// object that earlier held a marked record leaves it marked.
		if(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_TYPE)))!= null){//sm
			isSm = true;
		}
			
		setM_pRID(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_RID))).getBytesValue());
		setM_pCapkIndex(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_CAPK_INDEX))).getBytesValue());
		setM_pModules(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_MODULES))).getBytesValue());
		
		if(!isSm) {
			setM_pExponents(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_EXPONENTS))).getBytesValue());
			setM_pChecksum(tlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_CHECKSUM))).getBytesValue());
		}
		
	}

	public byte[] getM_pRID() {
		return m_pRID;
	}

	public void setM_pRID(byte[] m_pRID) {
		this.m_pRID = m_pRID;
	}

	public byte[] getM_pCapkIndex() {
		return m_pCapkIndex;
	}

	public void setM_pCapkIndex(byte[] m_pCapkIndex) {
		this.m_pCapkIndex = m_pCapkIndex;
	}

	public byte[] getM_pModules() {
		return m_pModules;
	}

	public void setM_pModules(byte[] m_pModules) {
		this.m_pModules = m_pModules;
	}

	public byte[] getM_pExponents() {
		return m_pExponents;
	}

	public void setM_pExponents(byte[] m_pExponents) {
		this.m_pExponents = m_pExponents;
	}

	public byte[] getM_pChecksum() {
		return m_pChecksum;
	}

	public void setM_pChecksum(byte[] m_pChecksum) {
		this.m_pChecksum = m_pChecksum;
	}

	
}
