/*
 * Carries two byte arrays, a PAN and a serial number, and encodes them as two TLVs under tags 9F01
 * and 9F02 in that order; parser reads the same two tags back from a hex string.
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

public class ExceptionFileKernel implements Serializable,IKernel {
	private static final long serialVersionUID = 1L;
	private static final String TAG_EXCEPTIONFILE_PAN = "9F01";
	private static final String TAG_EXCEPTIONFILE_SERIAL_NO = "9F02";
	/**
	 * Both arrays start null and are filled only by parser or the setters; the getters return the
	 * stored array itself, so changing it changes what build writes next.
	 */
	private byte[] m_pPan;
	private byte[] m_pSerialNo;
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IKernel#build()
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_PAN)),m_pPan));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_SERIAL_NO)),m_pSerialNo));
		byte[] qVsdcRiskParamBuffer = builder.buildArray();
		return qVsdcRiskParamBuffer;
	}

	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IKernel#parser(java.lang.String)
	 */
	@Override
	public void parser(String param)
	{
		BerTlvParser tlvParser = new BerTlvParser();
		BerTlvs parser = tlvParser.parse(BCDHelper.StrToBCD(param));
		// Both tags are required because find returns null for a missing tag and the call then
		// throws: a missing 9F01 leaves both fields unchanged, while a missing 9F02 leaves the new
		// PAN already set.
		this.setM_pPan(parser.find(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_PAN))).getBytesValue());
		this.setM_pSerialNo(parser.find(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_SERIAL_NO))).getBytesValue());
	}
	public byte[] getM_pPan() {
		return m_pPan;
	}
	public void setM_pPan(byte[] m_pPan) {
		this.m_pPan = m_pPan;
	}
	public byte[] getM_pSerialNo() {
		return m_pSerialNo;
	}
	public void setM_pSerialNo(byte[] m_pSerialNo) {
		this.m_pSerialNo = m_pSerialNo;
	}
}
