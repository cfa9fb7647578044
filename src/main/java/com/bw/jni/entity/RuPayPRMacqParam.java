/*
 * Holds a key index, key bytes and check-value bytes, and converts them to and from BER-TLV under
 * tags 9F05, 9F06 and 9F07. Each field is optional: build() leaves out an index of zero and any
 * null array, and parser() only overwrites the fields whose tags appear. toString() shows the
 * arrays as hex through a helper that accepts null.
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

public class RuPayPRMacqParam {

	private final static String TAG_RUPAY_PRMACQ_INDEX = "9F05";
	private final static String TAG_RUPAY_PRMACQ_KEY = "9F06";
	private final static String TAG_RUPAY_PRMACQ_KCV = "9F07";
	
	private byte[] m_PRMacqKey;

	private byte[] m_PRMacqKCV;

	private byte m_PRMacqIndex;

	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// Zero stands for "no index", so an index of 0 is never written.
		if (m_PRMacqIndex != (byte) 0) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_INDEX)), new byte[] { m_PRMacqIndex }));
		}
		if (m_PRMacqKey != null) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KEY)), m_PRMacqKey));
		}
		if (m_PRMacqKCV != null) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KCV)), m_PRMacqKCV));
		}

		// With nothing set, the builder holds no TLVs.
		return builder.buildArray();
	}

	/**
	 * Fields whose tags are absent keep their previous values, so parsing into a reused object can
	 * mix old and new data.
	 */
	public void parser(String data) {
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(data));
		if (tlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_INDEX))) != null)
			m_PRMacqIndex = tlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_INDEX))).getBytesValue()[0];
		if (tlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KEY))) != null)
			m_PRMacqKey = tlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KEY))).getBytesValue();
		if (tlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KCV))) != null)
			m_PRMacqKCV = tlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KCV))).getBytesValue();
	}

	public byte getM_PRMacqIndex() {
		return m_PRMacqIndex;
	}

	public void setM_PRMacqIndex(byte m_PRMacqIndex) {
		this.m_PRMacqIndex = m_PRMacqIndex;
	}

	public byte[] getM_PRMacqKey() {
		return m_PRMacqKey;
	}

	public void setM_PRMacqKey(byte[] m_PRMacqKey) {
		this.m_PRMacqKey = m_PRMacqKey;
	}

	public byte[] getM_PRMacqKCV() {
		return m_PRMacqKCV;
	}

	public void setM_PRMacqKCV(byte[] m_PRMacqKCV) {
		this.m_PRMacqKCV = m_PRMacqKCV;
	}

	/**
	 * Returns null for a null array, so toString prints "null" for a missing key or check value.
	 */
	private String BCD(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return BCDHelper.bcdToString(bytes, 0, bytes.length);
	}

	@Override
	public String toString() {
		return "RuPayPRMacqParam [m_PRMacqIndex=" + m_PRMacqIndex + ", m_PRMacqKey=" + BCD(m_PRMacqKey) + ", m_PRMacqKCV=" + BCD(m_PRMacqKCV) + "]";
	}

}
