/*
 * Collects the per-transaction inputs for starting the payment kernel and encodes them as a
 * BER-TLV byte stream. The two-argument constructor takes the amounts, sets the type to goods,
 * reads date and time from the clock and the counter from GlobalTransData, and fixes the kernel
 * settings. build writes these values under tags such as 9C, 9F02, 9A and 9F21, and parser refills
 * the object from a hex string. The no-argument constructor leaves the strings null, so the fields
 * that build reads must be set through setters before build is called.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 开启内核
 *
 */
public class StartKernel implements Serializable,IKernel{
	private static final long serialVersionUID = 1L;
	private static final String TAG_TRANS_AMT="9F02";//授权金额
	private static final String TAG_TRANS_CASH="9F03";//其他金额
	private static final String TAG_TRANS_LOG="9F70";//打开日志
	private static final String TAG_TRANS_TIME="9F21";//交易时间
	private static final String TAG_TRANS_DATE="9A";//交易日期
	private static final String TAG_TRANS_TYPE="9C";//交易类型
	private static final String TAG_TRANS_TARNS_COUNTER="9F72";//交易计数器
	private static final String TAG_TRANS_KERNEL_VERSION="9F73";//上送内核版本号
	private static final String TAG_TRANS_KERNEL_START="9F74";//上送内核启动方式
	
	
	private static final String TAG_TRANS_RANDOM="9F71";//RANDOM
	
	/**
 VISA 消费
	*/
	public static final int TRANSACTION_TYPE_VISA_SALE=0;
	/**
 VISA 退货
	*/
	public static final int TRANSACTION_TYPE_VISA_REFUND=1; 
	/**
 VISA 取现
	*/
	public static final int TRANSACTION_TYPE_VISA_CASH=2  ; 
	/**
 VISA 返现
	*/
	public static final int TRANSACTION_TYPE_VISA_CASHBACK=3 ;
	/**
 EMV 购物
	*/
	public static final int TRANSACTION_TYPE_EMV_GOODS=5;  
	/**
 EMV 现金
	*/
	public static final int TRANSACTION_TYPE_EMV_CASH=6	;
	/**
 EMV 返现
	*/
	public static final int TRANSACTION_TYPE_EMV_CASHBACK=7	;
	/**
 EMV 服务
	*/
	public static final int TRANSACTION_TYPE_EMV_SERVICE=8	;
	/**
 EMV 查询余额
	*/
	public static final int TRANSACTION_TYPE_EMV_INQUIRY=9	;
	/**
 EMV 转账
	*/
	public static final int TRANSACTION_TYPE_EMV_TRANSFER=10	;
	/**
 EMV 缴费
	*/
	public static final int TRANSACTION_TYPE_EMV_PAYMENT=11	;
	/**
 EMV 管理
	*/
	public static final int TRANSACTION_TYPE_EMV_ADMIN=12 ;
	/**
	 EMV 存款 
	*/
	public static final int TRANSACTION_TYPE_EMV_DEPOSIT=13 ;	
	
	/**
	 RUPAY 钱包充值 
	*/
	public static final int TRANSACTION_TYPE_RUPAY_MONEY_ADD=14 ;		
	
	/**
	 RUPAY 余额查询 
	*/
	public static final int TRANSACTION_TYPE_RUPAY_BALANCE_ENQUIRY=15 ;
	
	/**
	 rupay 冲正 
	*/
	public static final int TRANSACTION_TYPE_RUPAY_VOID=16 ;  
	/**
	 rupay 服务创建 
	*/
	public static final int TRANSACTION_TYPE_RUPAY_SERVICE_CREATION=17 ;  
	/**
	 rupay 服务更新 
	*/
	public static final int TRANSACTION_TYPE_RUPAY_SERVICE_UPDATE=18 ;   
	/**
	 rupay 余额更新 
	*/
	public static final int TRANSACTION_TYPE_RUPAY_UPDATE_BALANCE=19 ;  
	  
	public StartKernel(){  
	}
	
	/**
	 * Defaults to true, so build adds the 9F70 tag unless openLog(false) or setTransLog(false) is
	 * called first.
	 */
	private boolean TransLog=true;
	private String TransAmt;//授权金额
	private String TransCash;//其他金额
	private String TransTime;//交易时间
	private String TransDate;//交易日期
	/**
	 * Holds a code from the TRANSACTION_TYPE constants. build writes its decimal digits packed by
	 * StrToBCD, so 17 goes out as the byte 0x17.
	 */
	private int TransType;//交易类型
	private String TarnsCounter;//交易计数器
	/**
	 * Written as its decimal text read as hex, so the default 0x0E (14) is sent as the byte 0x14
	 * and 0x10 (16) as 0x16.
	 */
	private int TransKernelVersion;//上送内核版本号
	private int TransKernelStart;//上送内核启动方式
	
	
	
	public StartKernel(String TransAmt, String TransCash) {
		super();
		this.TransAmt = TransAmt;
		this.TransCash = TransCash;
		this.TransType =TRANSACTION_TYPE_EMV_GOODS;
		// The timestamp is formatted once, so date and time come from the same instant. Characters
		// 2 to 8 give yyMMdd and characters 8 to 14 give HHmmss, each six digits that build turns
		// into three bytes.
		String date=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		this.TransDate =date.substring(2, 8);
		this.TransTime =date.substring(8, 14);
		// The counter is copied as decimal text from the shared GlobalTransData instance when the
		// object is constructed, not when build runs.
		this.TarnsCounter = new StringBuilder().append(GlobalTransData.getInstance().getRfcount()).toString();
		this.TransKernelStart =0x10;
		this.TransKernelVersion =0x0E;
	}


	/**
	 * Has the same effect as setTransLog: it decides whether build adds the 9F70 tag.
	 */
	public void openLog(boolean isopen){
		this.TransLog=isopen;
	}



	@Override
	public byte[] build(){ 
		BerTlvBuilder builder=new BerTlvBuilder();
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_TYPE)), BCDHelper.StrToBCD(new StringBuilder().append(TransType).toString())));
		// Amounts are written as the string's bytes in the default charset. A null amount gives a
		// zero-length value, so the tag is still present.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_AMT)), TransAmt==null?new byte[]{}:TransAmt.getBytes()));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_CASH)), TransCash==null?new byte[]{}:TransCash.getBytes())); 
		// Date and time are parsed as hex, so each must hold an even number of digits.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_DATE)), HexUtil.parseHex(TransDate))); 
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_TIME)), HexUtil.parseHex(TransTime))); 
		if(TransLog){ 
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_LOG)), HexUtil.parseHex("01")));
		}
		// Calls getBytes on the counter directly, so TarnsCounter must be non-null at this point.
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_TARNS_COUNTER)), TarnsCounter.getBytes()));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_KERNEL_VERSION)), HexUtil.parseHex(new StringBuilder().append(TransKernelVersion).toString())));
		builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_KERNEL_START)), HexUtil.parseHex(new StringBuilder().append(TransKernelStart).toString())));
		byte[] arrays=builder.buildArray();
		LogUtil.si(getClass(),"StartKernel:"+BCDHelper.bcdToString(arrays, 0, arrays.length));
		return arrays;
	}

	public int getTransType() {
		return TransType;
	}

	public void setTransType(int transType) {
		this.TransType = transType;
	}

	public String getTransAmt() {
		return TransAmt;
	}

	public void setTransAmt(String transAmt) {
		this.TransAmt = transAmt;
	}

	public String getTransCash() {
		return TransCash;
	}

	public void setTransCash(String transCash) {
		this.TransCash = transCash;
	}

	public String getTransDate() {
		return TransDate;
	}

	public void setTransDate(String transDate) {
		this.TransDate = transDate;
	}

	public String getTransTime() {
		return TransTime;
	}

	public void setTransTime(String transTime) {
		this.TransTime = transTime;
	}

	public String getTarnsCounter() {
		return TarnsCounter;
	}

	public void setTarnsCounter(String tarnsCounter) {
		this.TarnsCounter = tarnsCounter;
	}

	public boolean isTransLog() {
		return TransLog;
	}

	public void setTransLog(boolean transLog) {
		this.TransLog = transLog;
	}

	public int getTransKernelStart() {
		return TransKernelStart;
	}

	public void setTransKernelStart(int transKernelStart) {
		this.TransKernelStart = transKernelStart;
	}

	public int getTransKernelVersion() {
		return TransKernelVersion;
	}

	public void setTransKernelVersion(int transKernelVersion) {
		this.TransKernelVersion = transKernelVersion;
	}

	@Override
	public void parser(String tlv) {
		BerTlvParser parser=new BerTlvParser();
		BerTlvs berTlvs= parser.parse(BCDHelper.StrToBCD(tlv));
		BerTlv TransAmttlv=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_AMT)));
		BerTlv TransCashtlv=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_CASH)));
		BerTlv TransType=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_TYPE)));
		BerTlv TransDate=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_DATE)));
		BerTlv TransTime=berTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_TIME)));
		if(TransAmttlv==null){
			this.TransAmt = null;
		}else{
			this.TransAmt =TransAmttlv.getHexValue();
		}
		
		if(TransCashtlv==null){
			this.TransCash =null; 
		}else{
			this.TransCash =TransCashtlv.getHexValue();
		}
		// Fallback for a missing 9A or 9F21: its first six characters serve as the date and its
		// last six as the time.
		String date="180828212020";
		if(TransDate==null){
			this.TransDate =date.substring(0, 6);  
		}else{
			this.TransDate =TransDate.getHexValue();
		}
		
		if(TransTime==null){
			this.TransTime =date.substring(6, 12); 
		}else{
			this.TransTime =TransTime.getHexValue();
		}
		// These four fields are not read from the input. Each parse resets them to fixed values
		// and replaces whatever was set before.
		this.TarnsCounter = "120";
		this.TransLog=true;
		this.TransKernelStart =0x10;
		this.TransKernelVersion =0x0E;
		// The type keeps its old value if the tag is absent and becomes -1 if the value is empty;
		// otherwise the first byte is read as BCD, so 0x17 is read as 17.
		if(TransType!=null){
			if(TransType.getBytesValue()==null||TransType.getBytesValue().length == 0){
				this.TransType =-1;
			}else{
				byte b = TransType.getBytesValue()[0];
				this.TransType = ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
			}
		}
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
