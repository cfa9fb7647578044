/*
 * Holds the mutable state of one card transaction as plain fields behind getters and setters,
 * including its type, read medium, amounts, card data, response codes and chip processing results.
 * Only setIcResultRsp does more than store a value: it also forwards the code to the PBOC object
 * obtained from ServiceManager. No method is synchronized.
 */
package com.tormerix.define;

import android.content.Context;

import com.tormerix.services.ServiceManager;

public class CurrTranParam {
	/**
	 * These type codes are not final, so any code can reassign them; the type field's default of 0
	 * equals TRAN_TYPE_SALE only while that value stays unchanged.
	 */
	public static int TRAN_TYPE_SALE = 0;
	public static int TRAN_TYPE_BALANCE_INQUIRY = 1;

	private int type = 0;
	/**
	 * Copies ConstParam.BUSI_MAG when the object is built, so a later change to that non-final
	 * value leaves existing instances unaffected.
	 */
	private int media = ConstParam.BUSI_MAG;
	private int icResultRsp;
	private String creditCode;
	/**
	 * Amounts are held as decimal text starting at 0.00 and are never parsed here.
	 */
	private String amt = "0.00";
	private String otheramt = "0.00";
	private String rspCode;
	private String cardNumber = "";
	private String F39RetCode;
	private String icResult;
	/**
	 * The setter stores the caller's array itself, so later changes to that array show through
	 * getIssuerScript.
	 */
	private byte[] IssuerScript;
	private String cardSeqNo;
	private InputPBOCInitData card_device=null;
	
	private boolean merchant_queryIsSuccess=false;
	private boolean bForceOnline = false;
	private boolean bTransfer = false;
	private boolean bSupportEc = false;
	private boolean bEcBusiness = false;
	private boolean bNeedAmt = true;
	private int readcount = 1;
	
	private int qpbocStep;
	private int qpbocRet;
	
	/**
	 * The context is ignored; every field keeps its declared default.
	 */
	public CurrTranParam(Context context) {
		
	}
	public boolean isMerchant_queryIsSuccess() {
		return merchant_queryIsSuccess;
	}

	public void setMerchant_queryIsSuccess(boolean merchant_queryIsSuccess) {
		this.merchant_queryIsSuccess = merchant_queryIsSuccess;
	}
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRspCode() {
		return rspCode;
	}

	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public String getOtherAmt() {
		return otheramt;
	}
	public void setOtherAmt(String otheramt) {
		this.otheramt = otheramt;
	}
	
	public int getMedia() {
		return media;
	}

	public void setMedia(int media) {
		this.media = media;
	}

	public String getCreditCode() {
		return creditCode;
	}

	public void setCreditCode(String creditCode) {
		this.creditCode = creditCode;
	}

	public String getIcResult() {
		return icResult;
	}

	public void setIcResult(String icResult) {
		this.icResult = icResult;
	}

	public boolean isbForceOnline() {
		return bForceOnline;
	}

	public void setbForceOnline(boolean bForceOnline) {
		this.bForceOnline = bForceOnline;
	}

	public byte[] getIssuerScript() {
		return IssuerScript;
	}

	public void setIssuerScript(byte[] issuerScript) {
		IssuerScript = issuerScript;
	}

	public boolean isbSupportEc() {
		return bSupportEc;
	}

	public void setbSupportEc(boolean bSupportEc) {
		this.bSupportEc = bSupportEc;
	}

	public boolean isbNeedAmt() {
		return bNeedAmt;
	}

	public void setbNeedAmt(boolean bNeedAmt) {
		this.bNeedAmt = bNeedAmt;
	}

	public String getCardSeqNo() {
		return cardSeqNo;
	}

	public void setCardSeqNo(String cardSeqNo) {
		this.cardSeqNo = cardSeqNo;
	}

	public int getIcResultRsp() {
		return icResultRsp;
	}

	public void setIcResultRsp(int icResultRsp) {
		this.icResultRsp = icResultRsp;
		// The field is set before the forward, so when reaching the service fails, which is only
		// printed, getIcResultRsp still returns the new code.
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(icResultRsp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isbTransfer() {
		return bTransfer;
	}

	public void setbTransfer(boolean bTransfer) {
		this.bTransfer = bTransfer;
	}

	public boolean isbEcBusiness() {
		return bEcBusiness;
	}

	public void setbEcBusiness(boolean bEcBusiness) {
		this.bEcBusiness = bEcBusiness;
	}

	public int getReadcount() {
		return readcount;
	}

	public void setReadcount(int readcount) {
		this.readcount = readcount;
	}

	public String getF39RetCode() {
		return F39RetCode;
	}

	public void setF39RetCode(String f39RetCode) {
		F39RetCode = f39RetCode;
	}

	public int getQpbocStep() {
		return qpbocStep;
	}

	public void setQpbocStep(int qpbocStep) {
		this.qpbocStep = qpbocStep;
	}
	public int getQpbocRet() {
		return qpbocRet;
	}

	public void setQpbocRet(int qpbocRet) {
		this.qpbocRet = qpbocRet;
	}
	public InputPBOCInitData getCardDevice() {
		return card_device;
	}
	public void setCardDevice(InputPBOCInitData card_device) {
		this.card_device = card_device;
	}
}
