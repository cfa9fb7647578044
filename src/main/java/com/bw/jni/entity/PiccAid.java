package com.bw.jni.entity;

import com.payneteasy.tlv.HexUtil;

/**
 * 非接AID参数（LoadParamManage 填写，PiccParam.PiccAddAid 转成 AidKernel）
 * A contactless AID as LoadParamManage reads it from the host's TLV; PiccParam.PiccAddAid turns
 * it into an AidKernel. Arrays come allocated so the reader can copy into them.
 */
public class PiccAid {
	/**
	 * Up to 16 bytes; AidLen says how many are used, and toString prints only those.
	 */
	public byte[] AID = new byte[16];/*<! Application Identifier(AID) */
	public byte AidLen;/*<! AID length */
	public byte[] Version = new byte[3];/*<! Terminal Application Version Number */
	public byte SelFlag;/*<! 00:Partial name selection;01:Full name selection */
	/**
	 * Byte 0 holds the length, so at most 255 DOL bytes follow; the same holds for tDOL.
	 */
	public byte[] dDOL = new byte[256];/*<! Default DDOL, [0] = length */
	public byte[] tDOL = new byte[256];/*<! Default TDOL, [0] = length */
	public byte[] TACDefault = new byte[6];
	public byte[] TACDenial = new byte[6];
	public byte[] TACOnline = new byte[6];
	/**
	 * Amounts and limits are longs; the If...Exist bytes below say which limits are set, since a
	 * long alone cannot mark one as absent.
	 */
	public long Threshold;/*<! Threshold value for Random transaction selection */
	public byte TargetPer;
	public byte MaxTargetPer;
	public long FloorLimit;/*<! Terminal Floor Limit */
	public long TermLeastTransLimit;
	public long ContactlessTransMoneyLimit;/*<! Contactless transaction limit */
	public long ContactlessOfflineTransMoneyLimit;/*<! Contactless floor limit */
	public long TermDoCvmMoneyLimit;/*<! Contactless CVM limit */
	public byte IfContactlessTransMoneyLimitExist;
	public byte IfContactlessOfflineTransMoneyLimitExist;
	public byte IfTermDoCvmMoneyLimitExist;
	/**
	 * Each use... byte is the flag for the field after it, as with useTC for Capability; the value
	 * alone cannot show whether it was set.
	 */
	public byte useTC;/*<! 01: Capability is used */
	public byte[] Capability = new byte[3];/*<! Terminal Capability */
	public byte useTTQ;
	public byte[] TTQ = new byte[4];/*<! Terminal Transaction Qualifiers */
	public byte useNoCVM;
	public byte[] NoCVM = new byte[1];
	public byte useDF8B02;
	public byte[] DF8B02 = new byte[4];/*<! active status / zero amount checks */
	public byte useTMRD;
	public byte[] TMRD = new byte[8];/*<! Terminal Risk Management Data */
	public byte ucECTSIFlg;
	public byte ucECTSIVal;
	public byte ucECTTLFlg;
	public long ulECTTLVal;
	public byte OnlinePinSpt;
	public byte RandTransSel;
	public byte VelocityCheck;
	public byte FloorLimitCheck;

	/**
	 * Prints a subset of the fields: DOLs, TACs, TMRD and the check flags are left out.
	 */
	@Override
	public String toString() {
		return "PiccAid [AID=" + HexUtil.toHexString(AID, 0, AidLen) + ", Version=" + HexUtil.toHexString(Version)
				+ ", SelFlag=" + SelFlag + ", FloorLimit=" + FloorLimit + ", Threshold=" + Threshold
				+ ", TargetPer=" + TargetPer + ", MaxTargetPer=" + MaxTargetPer
				+ ", ContactlessTransMoneyLimit=" + ContactlessTransMoneyLimit
				+ ", ContactlessOfflineTransMoneyLimit=" + ContactlessOfflineTransMoneyLimit
				+ ", TermDoCvmMoneyLimit=" + TermDoCvmMoneyLimit + ", useTC=" + useTC
				+ ", Capability=" + HexUtil.toHexString(Capability) + ", useTTQ=" + useTTQ
				+ ", TTQ=" + HexUtil.toHexString(TTQ) + ", useNoCVM=" + useNoCVM + ", useDF8B02=" + useDF8B02
				+ ", useTMRD=" + useTMRD + ", ulECTTLVal=" + ulECTTLVal + "]";
	}
}
