/*
 * Holds the result of one kernel run: a parsed TLV list, flags for the card interface, forced
 * printing and online request, and an outcome parameter set. A record must be loaded through
 * setPiccDataRecord or setIccDataRecord before any lookup; until then both lookups return null.
 * Each lookup parses the tag text as hex, prints the matching TLV to standard output, and returns
 * its value either as bytes or as a BCD-converted string.
 */
package com.bw.jni.message;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

public class KernelDataRecord {

	/**
	 * 外设强制请求打印标志
	 */
	private boolean bNeedPrint = false;

	private BerTlvs mDataTlv;
	private boolean isIcCard = false;
	
	
	/**
	 * Marks the record as contactless and replaces any earlier TLV list with the parse of
	 * data9f5e.
	 */
	public void setPiccDataRecord( byte[] data9f5e, byte[] data9f71)
	{
		isIcCard =false;
		mDataTlv = new BerTlvParser().parse(data9f5e);
	}
	
	/**
	 * Marks the record as contact chip and replaces any earlier TLV list with the parse of
	 * dataRecord.
	 */
	public void setIccDataRecord(byte[] dataRecord)
	{
		isIcCard = true;
		mDataTlv = new BerTlvParser().parse(dataRecord);
		BerTlvBuilder tlvBuilder = new BerTlvBuilder();
        tlvBuilder.addBytes(new BerTag(HexUtil.parseHex("9F71")), dataRecord);
	}

	public OutcomeParameterSet getOutcomeParamRecord() {
		return mOutcomeParamRecord;
	}

	public void setOutcomeParamRecord(OutcomeParameterSet outcomeParamRecord) {
		this.mOutcomeParamRecord = outcomeParamRecord;
	}

	/**
	 * 标志是否需要发送联机请求
	 */
	private boolean OnlineRequest;
	private OutcomeParameterSet mOutcomeParamRecord;

	public boolean isOnlineRequest() {
		return OnlineRequest;
	}

	public void setOnlineRequest(boolean onlineRequest) {
		OnlineRequest = onlineRequest;
	}

	class Tlv {

		short tag;
		byte[] value;

		public Tlv(short tag, byte[] value) {
			this.tag = tag;
			this.value = value;
		}

	}
	
	/**
	 * Returns null when no record is loaded or the tag is not found; otherwise returns the value
	 * bytes converted with BCDHelper.bcdToString.
	 */
	public String getDataTlv(String tag){
		if(mDataTlv==null)return null;
		BerTlv tlv = mDataTlv.find(new BerTag(HexUtil.parseHex(tag)));
		if(tlv!=null){
			System.out.println("BerTlv{theTag=" + tlv.getTag() + ", theValue=" + tlv.getHexValue() + "}");
			return BCDHelper.bcdToString(tlv.getBytesValue(), 0, tlv.getBytesValue().length);
		}
		return null;
	}

	/**
	 * Works like getDataTlv but returns the raw value bytes, with the same null results.
	 */
	public byte[] EmvGetTlvData(String tag) {
		if(mDataTlv==null)return null;
		BerTlv tlv = mDataTlv.find(new BerTag(HexUtil.parseHex(tag)));
		if(tlv!=null){
			System.out.println("BerTlv{theTag=" + tlv.getTag() + ", theValue=" + tlv.getHexValue() + "}");
		}
		if(tlv!=null){
		return tlv.getBytesValue();
		}
		return null;
	}

	public boolean isbNeedPrint() {
		return bNeedPrint;
	}

	public boolean isIcCard() {
		return isIcCard;
	}

	public void setbNeedPrint(boolean bNeedPrint) {
		this.bNeedPrint = bNeedPrint;
	}

}
