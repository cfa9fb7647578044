/*
 * Holds one revocation entry as three raw byte arrays and converts it to and from a flat BER-TLV
 * sequence tagged 9F01, 9F02 and 9F03. build() writes the arrays as they are. parser() packs the
 * hex text it is given into bytes and stores each tag's value through the setters.
 * RevocationIPKListKernel wraps each build() result in its own tag and passes each wrapped value
 * back to parser().
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.Serializable;

public class RevocationIPKKernel implements Serializable, IKernel {

	private final static String TAG_REVOCATIONIPK_RID = "9F01";

	private final static String TAG_REVOCATIONIPK_CAPK_INDEX = "9F02";
	private final static String TAG_REVOCATIONIPK_SERIAL_NO = "9F03";

	private static final long serialVersionUID = 1L;
	private byte[] m_pRID;
	private byte[] m_pCapkIndex;
	private byte[] m_pSerialNo;

	/**
	 * Writes the RID first, then the CAPK index, then the serial number. There is no length or
	 * null check, so callers set all three fields first.
	 */
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_RID)), m_pRID));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_CAPK_INDEX)), m_pCapkIndex));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_SERIAL_NO)), m_pSerialNo));
		return builder.buildArray();

	}

	/**
	 * All three tags must be present, because find returns null for a missing tag and
	 * getBytesValue() then throws NullPointerException. Values from an earlier parse are replaced.
	 */
	public void parser(String data) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(data));

		setM_pRID(tlvs.find(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_RID))).getBytesValue());
		setM_pCapkIndex(tlvs.find(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_CAPK_INDEX))).getBytesValue());
		setM_pSerialNo(tlvs.find(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_SERIAL_NO))).getBytesValue());
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it appear in later build()
	 * output.
	 */
	public byte[] getM_pRID() {
		return m_pRID;
	}

	public void setM_pRID(byte[] temp_pRID) {
		this.m_pRID = temp_pRID;
	}

	public byte[] getM_pCapkIndex() {
		return m_pCapkIndex;
	}

	public void setM_pCapkIndex(byte[] temp_pCAPKIndex) {
		this.m_pCapkIndex = temp_pCAPKIndex;
	}

	public byte[] getM_pSerialNo() {
		return m_pSerialNo;
	}

	public void setM_pSerialNo(byte[] temp_pSerialNo) {
		this.m_pSerialNo = temp_pSerialNo;
	}

}
