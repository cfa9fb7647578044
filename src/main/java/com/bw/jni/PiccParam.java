/*
 * Converts terminal, application (AID) and public key (CAPK) settings read from the POS EMV core
 * into kernel entity objects. It also applies per-scheme contactless options passed in Bundles,
 * and stores each result through the ILoadParam obtained from LoadParam. The update methods share
 * one pattern: fetch the stored entity, change only what the input supplies, then save the entity
 * back. PiccEmvParamHandle derives the static online-PIN and signature flags from the terminal
 * capabilities, and PiccAidHandle later reads those flags to build CVM capability bytes, so
 * terminal parameters should be handled before the AID list. The m_Force_Online flag is pushed to
 * every scheme's floor-limit checks by UpdateIsForkOnline.
 */
package com.bw.jni;

import android.os.Bundle;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.PiccAid;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcDrlParam;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.QvsdcRiskParam;
import com.bw.jni.entity.RuPayPRMacqParam;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.RuPayServicesParam;
import com.bw.jni.entity.TerminalInfoKernel;
import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.util.List;

public class PiccParam {
	/**
	 * Bundle keys read by the Update and Add methods below. Most of those methods check
	 * containsKey first, so an absent key leaves the stored value unchanged. UpdateCvmCvp_Mastrt
	 * and UpdateParam_Rupay instead read with defaults, so there a missing key still writes a
	 * value.
	 */
	public static final String QCSDC_OFFLINE_ONLY = "qcsdc_Offline_Only";
	public static final String FLAG_ACTIVE_ZERO_AMOUNT_CHECK = "m_Active_Zero_Amount_Check"; //ActiveZeroAmtCheck;
	public static final String FLAG_ZERO_AMOUNT_PATH = "m_Zero_Amount_Path";
	public static final String FLAG_ACTIVE_STATUS_CHECK = "m_Active_Status_Check"; //ActiveStatusCheck;
	/**
	 * Read only by UpdateParam_Discover; the Qvsdc offline flag uses the separate
	 * QCSDC_OFFLINE_ONLY key above.
	 */
	public static final String FLAG_OFFLINE_ONLY = "m_Offline_Only";
	/**
	 * Shared by the Amex, Discover, Quics, Qvsdc and Mir CVM updates, and read with a default of
	 * true by UpdateCvmCvp_Mastrt.
	 */
	public static final String FLAG_ONLINE_PIN = "m_Support_Online_PIN";
	public static final String FLAG_SIGNATURE = "m_Support_Signature";
	public static final String FLAG_CDCVM ="m_Support_CDCVM";
	public static final String FLAG_ALTERNATIVE_INTERFACE = "m_Alternative_Interface";
	/**
	 * Holds a hex string that AddDRL_VISA parses as BER-TLV, with one entry per tag 5F01 to 5F10.
	 */
	public static final String VISA_DRL = "VISA_DRL";
	public static final String FLAG_SUPPORT_BYPASS_PIN = "m_Support_Bypass_PIN";
	/**
	 * Read with a default of false; when true it adds 0x10 to the Mastrt kernel configuration
	 * byte.
	 */
	public static final String FLAG_RRP = "m_Support_RRP";  
	/**
	 * These six keys carry single bytes read with getByte by UpdateCvmCvp_All_Mastrt; each one
	 * replaces exactly one stored capability byte.
	 */
	public static final String SECURITY_CAP = "m_SecurityCap";
	public static final String CARD_DATA_INPUT_CAP = "m_CardDataInputCap";
	public static final String CVMCAP_CVM_REQ = "m_CvmCapCvmReq";
	public static final String CVMCAP_NO_CVM_REQ = "m_CvmCapNoCvmReq";
	public static final String MS_CVMCAP_CVM_REQ = "m_MS_CvmCapCvmReq";
	public static final String MS_CVMCAP_NO_CVM_REQ = "m_MS_CvmCapNoCvmReq";
	
	/**
	 * Keys consumed only by UpdateParam_Mir; the two limit keys below carry ints and the rest
	 * carry booleans.
	 */
	public static final String TPM_SUPPORT_CONTACTLESS = "TPM_SUPPORT_CONTACTLESS";
	public static final String TPM_UBABLE_ONLINE = "TPM_UBABLE_ONLINE";
	public static final String TPM_OFFLINE_ONLY = "TPM_OFFLINE_ONLY";
	public static final String TPM_SUPPORT_ONLINE_PIN = "TPM_SUPPORT_ONLINE_PIN";
	public static final String TPM_SUPPORT_SIGNATURE = "TPM_SUPPORT_SIGNATURE";
	public static final String TPM_SUPPORT_CDCVM ="TPM_SUPPORT_CDCVM";
	public static final String TPM_DELAYED_AUTHORIZATION = "TPM_DELAYED_AUTHORIZATION";
	public static final String MIR_ACTIVE_CTLCHECK = "MIR_ACTIVE_CTLCHECK";
	public static final String MIR_CONTACTLESSTRANSLIMIT_NOCDCVM = "MIR_CONTACTLESSTRANSLIMIT_NOCDCVM";
	public static final String MIR_CONTACTLESSTRANSLIMIT_CDCVM = "MIR_CONTACTLESSTRANSLIMIT_CDCVM";
	
	/**
	 * Discover-specific keys read by UpdateParam_Discover; the status check flag goes into the
	 * risk parameters under FLAG_ACTIVE_STATUS_CHECK instead.
	 */
	public static final String DISCOVER_STATUS_CHECK = "discover_status_check";
	public static final String DISCOVER_ACTIVE_STATUS_CHECK = "discover_ActiveStatusCheck";
	
	/**
	 * RuPay keys. The key, service data, qualifier and PRMacq values are hex strings, the service
	 * ID is stored as plain text, and service creation is a boolean.
	 */
	public static final String RUPAY_PRMISSKEY = "RUPAY_PRMISSKEY";
	public static final String RUPAY_SERVICE_CTEATION = "RUPAY_SERVICE_CTEATION";
	public static final String RUPAY_SERVICE_DATA = "RUPAY_SERVICE_DATA";
	public static final String RUPAY_SERVICE_ID = "RUPAY_SERVICE_ID";
	public static final String RUPAY_SERVICE_QUALIFIER = "RUPAY_SERVICE_QUALIFIER";
	public static final String RUPAY_SERVICE_PRMACQ = "RUPAY_SERVICE_PRMACQ";
	
	
	
	
	/**
	 * Every read and every save of kernel entities in this class goes through this store; no
	 * entity is cached in a field between calls.
	 */
	private ILoadParam mLoadParam=LoadParam.getInstance();
	
	/**
	 * Holds the single instance handed out by getInstance.
	 */
	private static PiccParam instance=null;

	/**
	 * Creates the instance lazily on the first call and returns that same object afterwards; the
	 * private constructor leaves this method as the only way to get one.
	 */
	public static PiccParam getInstance() {
		if (instance==null) {
			instance=new PiccParam();
		}
		return instance;
	}
	
	private PiccParam() {
	}
	
	private boolean m_Support_Contactless=true;
	private boolean m_Offline_Only=false;
	private boolean m_Online_Only=false;
	private boolean m_Support_Magstripe_Mode=true;
	private boolean m_Support_Emv_Mode=true;
	
	/**
	 * These flags are static, so they are shared by all callers of the class. PiccEmvParamHandle
	 * sets the first two from terminal capability bits, and PiccAidHandle reads them when it
	 * builds the MASTER_AID CVM bytes.
	 */
	private static boolean m_Support_Online_PIN=true;
	private static boolean m_Support_Signature=true;
	private static boolean m_Support_CDCVM=true;

	
	private boolean m_Support_DRL=false;
	private boolean m_Support_IssuerScriptUpdate=false;
	private boolean m_Support_ExceptionFile=false;
	private boolean m_Support_AMEX_Online_ODA=false;
	private boolean m_Support_VISA_Online_ODA=false;
	private boolean m_Support_QUICS_Online_ODA=false;
	private boolean m_Support_QUICS_PBOC=false;
	private boolean m_Support_QUICS_SM=false;
	private boolean m_Support_RUPAY_ServiceCreation=false;
	/**
	 * Defaults to true. The setter only stores the value; UpdateIsForkOnline is what copies it
	 * into ConfigKernel and the per-scheme floor-limit switches, so that method must run after a
	 * change takes effect.
	 */
	private boolean m_Force_Online=true;
	
	/**
	 * AID prefixes matched by PiccAidHandle against the hex text of the first five AID bytes. A
	 * string switch is case-sensitive, so these constants must use the same letter case as
	 * HexUtil's output.
	 */
	private static final String VISA_AID_0="A000000003";
	private static final String VISA_AID_1="A000000099";
	private static final String VISA_AID_2="A000009999";
	private static final String VISA_AID_3="A000000399";
	
	private static final String MASTER_AID_0="A000000004";
	private static final String MASTER_AID_1="B012345678";
	
	private static final String MIR_AID_0="A000000658";
	
	private static final String QUICS_AID_0="A000000333";
	private static final String EXPRESS_AID_0="A000000025";
	
	private static final String DISCOVER_AID_0="A000000324";
	private static final String DISCOVER_AID_1="B000000324";
	private static final String DISCOVER_AID_2="A000000152";
	private static final String DISCOVER_AID_3="B000000123";
	private static final String DISCOVER_AID_4="B000000152";
	private static final String RUPAY_AID="A000000524";
	
	/**
	 * Reads the current terminal parameters from the default EMV core manager and converts them in
	 * one step.
	 */
	public void synchronParams(){
		PosEmvParam emvParam = PosEmvCoreManager.getDefault().EmvGetTermPara();
		PiccEmvParamHandle(emvParam);
	}
	
	public void closeAllLed(){
    	ContactlessLedDisplay.closeAll();
	}
	
	
	/**
	 * Copies terminal-level EMV parameters into ConfigKernel and TerminalInfoKernel and saves
	 * both. It then recomputes the static CVM flags from the saved capabilities and re-applies the
	 * force-online state.
	 */
	public void PiccEmvParamHandle(PosEmvParam mParam){
		
		ConfigKernel mConfigKernel=mLoadParam.getConfigKernel();		//kernel config info
		// Each raw field is turned into hex text and then back into bytes with BCDHelper, which
		// yields the byte form ConfigKernel stores.
		mConfigKernel.setM_TerminalType(BCDHelper.StrToBCD(HexUtil.toHexString(new byte[]{mParam.TerminalType})));
		mConfigKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.Capability)));
		mConfigKernel.setM_AddtionalTerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.ExCapability)));

		TerminalInfoKernel mTerminalInfo=mLoadParam.getTerminalInfo();	//terminal info
		mTerminalInfo.setM_TerminalID(mParam.TermId);
		// Terminal info stores the ASCII bytes of the hex text, not the raw bytes. For example,
		// country bytes {0x08,0x40} become "0840" and are then stored as four ASCII digit bytes.
		mTerminalInfo.setM_TerminalCountryCode(HexUtil.toHexString(mParam.CountryCode).getBytes());
		// The entry mode is fixed to the two ASCII characters "07" regardless of the input
		// parameters.
		mTerminalInfo.setM_TerminalEntryMode("07".getBytes());
		mTerminalInfo.setM_Merchant_ID(mParam.MerchId);
		mTerminalInfo.setM_Merchant_Category_Code(HexUtil.toHexString(mParam.MerchCateCode).getBytes());
		// MerchName is treated as zero-terminated, and the location becomes the bytes before the
		// first zero. If the first byte is zero, the location is empty; if the array holds no zero
		// byte, the location is left as it was.
		for (int i=0;i<mParam.MerchName.length;i++) {
			if (mParam.MerchName[i]==0) {
				mTerminalInfo.setM_Merchant_Location(new String(mParam.MerchName, 0 , i).getBytes());
				break;
			}
		}
		mTerminalInfo.setM_Trans_Currency_Code(HexUtil.toHexString(mParam.TransCurrCode).getBytes());
		mTerminalInfo.setM_Trans_Currency_Exp(HexUtil.toHexString(new byte[]{mParam.TransCurrExp}).getBytes());
		mTerminalInfo.setM_Trans_Ref_Currency_Code(String.valueOf(mParam.ReferCurrCon).getBytes());
		mTerminalInfo.setM_Trans_Ref_Currency_Exp(HexUtil.toHexString(new byte[]{mParam.ReferCurrExp}).getBytes());

		// Both entities are saved before the capability byte is read back below, so the flags come
		// from the freshly converted values.
		mLoadParam.SaveConfigKernel(mConfigKernel);
		mLoadParam.SaveTerminalInfo(mTerminalInfo);

		//other params
		byte[] TerminalCapabilities=mConfigKernel.getM_TerminalCapabilities();
		// Byte index 1 of the terminal capabilities drives two flags: bit 0x40 sets online PIN and
		// bit 0x20 sets signature. For example, 0x60 enables both and 0x40 enables only PIN. The
		// array needs at least two bytes.
		if ((TerminalCapabilities[1]&0x40)!=0) {
			m_Support_Online_PIN=true;
		} else {
			m_Support_Online_PIN=false;
		}
		if ((TerminalCapabilities[1]&0x20)!=0) {
			m_Support_Signature=true;
		} else {
			m_Support_Signature=false;
		}
		// Applies the current m_Force_Online to ConfigKernel and the scheme risk parameters after
		// the terminal reload.
		UpdateIsForkOnline();
	}
	/**
	 * Builds a new AID list from the non-null entries and passes it to PiccAidHandle. The list
	 * itself is not saved here; only the scheme limits derived from it are stored.
	 */
	public void PiccAidList(List<PosEmvAppList> m){
		AidListKernel listKernel = new AidListKernel();
		for (PosEmvAppList mp : m) {  
			if (mp == null){continue;}
			AidKernel mAidKernel=new AidKernel();
			mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mp.AID,mp.AidLen)));
			mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mp.Version)));
			mAidKernel.setM_MatchFlag(mp.SelFlag==0x01?true:false);
			// The first DOL byte is the length of the DOL that follows, so dDOL[0] bytes are
			// copied starting at offset 1. Unlike PiccAddAid, a zero length is not replaced by a
			// default DOL here.
			mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mp.dDOL,1,mp.dDOL[0])));
			mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mp.tDOL,1,mp.tDOL[0])));
			mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mp.TACDefault)));
			mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mp.TACDenial)));
			mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mp.TACOnline)));
			mAidKernel.setM_TresholdValue(mp.Threshold);
			mAidKernel.setM_TargetPercentage(mp.TargetPer);
			mAidKernel.setM_MaxTargetPercentage(mp.MaxTargetPer);
			mAidKernel.setM_TerminalFloorLimit(mp.FloorLimit);
			mAidKernel.setM_EC_Trans_Limit(mp.TermLeastTransLimit);
			mAidKernel.setM_ContactlessMaxTransAmount(mp.ContactlessTransMoneyLimit);
			mAidKernel.setM_ContactlessFloorLimit(mp.ContactlessOfflineTransMoneyLimit);
			mAidKernel.setM_ContactlessCVMAmount(mp.TermDoCvmMoneyLimit);
			// The per-AID terminal capability and its useTC switch are copied only when the device
			// Property enables it; otherwise the AidKernel keeps its own defaults.
			if(Property.getInstance().ifSupportSetAidCapability()){
				mAidKernel.setM_useTC(mp.useTC==1?true:false);
				mAidKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mp.Capability)));
			}
			listKernel.add(mAidKernel);
		}	
		PiccAidHandle(listKernel);
	}
	
	/**
	 * Converts each key into hex strings, cutting the modulus and exponent to their stated
	 * lengths. The new list is saved only when it holds at least one key, so an empty input leaves
	 * the stored keys as they were.
	 */
	public void PiccCapkList(List<PosEmvCapk> mList){
		CapkListKernel listKernel = new CapkListKernel();
		for (PosEmvCapk mp : mList) {
			listKernel.add(new CapkKernel(HexUtil.toHexString(mp.RID), HexUtil.toHexString(new byte[]{mp.KeyID}),HexUtil.toHexString(mp.Modul, mp.ModulLen),HexUtil.toHexString(mp.Exponent, mp.ExponentLen),HexUtil.toHexString(mp.CheckSum)));
		}
		if (listKernel.all().size()!=0) {
			mLoadParam.SaveCapkLoadParam(listKernel);
		}
	}
	
	/**
	 * Applies one Bundle to six schemes; RuPay is not included. Because the Mastrt variant reads
	 * with defaults, a Bundle missing the PIN or signature key still turns those bits on for
	 * Mastrt.
	 */
	public void UpdateCvmCvp_All(Bundle mParam) {
		UpdateCvmCvp_Amex(mParam);
		UpdateCvmCvp_Discoer(mParam);
		UpdateCvmCvp_Quics(mParam);
		UpdateCvmCvp_Qvsdc(mParam);
		UpdateCvmCvp_Mastrt(mParam);
		UpdateCvmCvp_Mir(mParam);
	}
	/**
	 * The CDCVM key maps to the Amex mobile CVM setting. The entity is saved even when the Bundle
	 * contains none of the keys.
	 */
	public void UpdateCvmCvp_Amex(Bundle mParam) {
		AmexParameter mAmexParameter=mLoadParam.getAmexParameter();
		if (mParam.containsKey(FLAG_ONLINE_PIN)) {
			mAmexParameter.setM_Support_Online_PIN(mParam.getBoolean(FLAG_ONLINE_PIN));
		}
		if (mParam.containsKey(FLAG_SIGNATURE)) {
			mAmexParameter.setM_Support_Signature(mParam.getBoolean(FLAG_SIGNATURE));
		}
		if (mParam.containsKey(FLAG_CDCVM)) {
			mAmexParameter.setM_Support_Mobile_Cvm(mParam.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveAmexParam(mAmexParameter);
	}
	
	public void UpdateCvmCvp_Discoer(Bundle mParam) {
		DiscoverParameter mParameter=mLoadParam.getDiscoverParameter();
		if (mParam.containsKey(FLAG_ONLINE_PIN)) {
			mParameter.setM_Support_Online_PIN(mParam.getBoolean(FLAG_ONLINE_PIN));
		}
		if (mParam.containsKey(FLAG_SIGNATURE)) {
			mParameter.setM_Support_Signature(mParam.getBoolean(FLAG_SIGNATURE));
		}
		if (mParam.containsKey(FLAG_CDCVM)) {
			mParameter.setM_Support_CDCVM(mParam.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveDiscoverParam(mParameter);
	}
	
	/**
	 * Each risk-parameter key fetches the default risk object, sets one flag and stores the object
	 * back, so the three blocks can run in any order. On Android, getBoolean returns the given
	 * default when the key is present but holds a non-boolean value.
	 */
	public void UpdateParam_Discover(Bundle mParam) {
		DiscoverParameter mDiscoverParameter=mLoadParam.getDiscoverParameter();
	
		if (mParam.containsKey(DISCOVER_STATUS_CHECK)) {
			mDiscoverParameter.setM_Support_Status_Check(mParam.getBoolean(DISCOVER_STATUS_CHECK,true));	
		}
		
		if (mParam.containsKey(FLAG_ACTIVE_STATUS_CHECK)) {
			boolean flag=mParam.getBoolean(FLAG_ACTIVE_STATUS_CHECK,true);
			QvsdcRiskParam mRiskParam=mDiscoverParameter.getM_RiskParam_Default();
			LogUtil.si(getClass(), "FLAG_ACTIVE_STATUS_CHECK:"+flag);
			mRiskParam.setM_ActiveStatusCheck(flag);
			mDiscoverParameter.setM_RiskParam_Default(mRiskParam);
		}
		
		if (mParam.containsKey(FLAG_ACTIVE_ZERO_AMOUNT_CHECK)) {
			boolean flag=mParam.getBoolean(FLAG_ACTIVE_ZERO_AMOUNT_CHECK,true);
			QvsdcRiskParam mRiskParam=mDiscoverParameter.getM_RiskParam_Default();
			mRiskParam.setM_ActiveZeroAmtCheck(flag);
			mDiscoverParameter.setM_RiskParam_Default(mRiskParam);
		}
		
		if (mParam.containsKey(FLAG_ZERO_AMOUNT_PATH)) {
			boolean flag=mParam.getBoolean(FLAG_ZERO_AMOUNT_PATH,true);
			QvsdcRiskParam mRiskParam=mDiscoverParameter.getM_RiskParam_Default();
			mRiskParam.setM_ZeroAmtPath(flag);
			mDiscoverParameter.setM_RiskParam_Default(mRiskParam);
		}
		
		if (mParam.containsKey(FLAG_OFFLINE_ONLY)) {
			mDiscoverParameter.setM_Offline_Only(mParam.getBoolean(FLAG_OFFLINE_ONLY,false));
		}

		if (mParam.containsKey(FLAG_ONLINE_PIN)) {
			mDiscoverParameter.setM_Support_Online_PIN(mParam.getBoolean(FLAG_ONLINE_PIN,true));
		}

		if (mParam.containsKey(FLAG_SIGNATURE)) {
			mDiscoverParameter.setM_Support_Signature(mParam.getBoolean(FLAG_SIGNATURE,true));
		}
		
		// The Discover entity is saved first. The bypass-PIN flag is stored in the shared
		// ConfigKernel, which is saved only when that key is present.
		mLoadParam.SaveDiscoverParam(mDiscoverParameter);
		ConfigKernel mConfigKernel=mLoadParam.getConfigKernel();
		if (mParam.containsKey(FLAG_SUPPORT_BYPASS_PIN)) {
			mConfigKernel.setM_Bypass_PIN_Entry(mParam.getBoolean(FLAG_SUPPORT_BYPASS_PIN,true));
			mLoadParam.SaveConfigKernel(mConfigKernel);
		}
	} 
	
	public void UpdateCvmCvp_Quics(Bundle mParam) {
		QuicsParameter mParameter=mLoadParam.getQuicsParameter();
		if (mParam.containsKey(FLAG_ONLINE_PIN)) {
			mParameter.setM_Support_Online_PIN(mParam.getBoolean(FLAG_ONLINE_PIN));
		}
		if (mParam.containsKey(FLAG_SIGNATURE)) {
			mParameter.setM_Support_Signature(mParam.getBoolean(FLAG_SIGNATURE));
		}
		if (mParam.containsKey(FLAG_CDCVM)) {
			mParameter.setM_Support_CDCVM(mParam.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveQuicsParam(mParameter);
	}
	
	public void UpdateCvmCvp_Qvsdc(Bundle mParam) {
		QvsdcParameter mParameter=mLoadParam.getQvsdcParameter();
		if (mParam.containsKey(FLAG_ONLINE_PIN)) {
			mParameter.setM_Support_Online_PIN(mParam.getBoolean(FLAG_ONLINE_PIN));
		}
		if (mParam.containsKey(FLAG_SIGNATURE)) {
			mParameter.setM_Support_Signature(mParam.getBoolean(FLAG_SIGNATURE));
		}
		if (mParam.containsKey(FLAG_CDCVM)) {
			mParameter.setM_Support_CDCVM(mParam.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveQvsdcParam(mParameter);
	}
	
	/**
	 * Only the offline flag is read here, under its own key; the entity is saved even when that
	 * key is absent.
	 */
	public void UpdateParam_Qvsdc(Bundle param) {
		QvsdcParameter mQvsdcParameter=mLoadParam.getQvsdcParameter();
		if (param.containsKey(QCSDC_OFFLINE_ONLY)) {
			mQvsdcParameter.setM_Offline_Only(param.getBoolean(QCSDC_OFFLINE_ONLY,false));
		}
		mLoadParam.SaveQvsdcParam(mQvsdcParameter);
	} 
	
	/**
	 * Rebuilds three Mastrt bytes from scratch. PIN and signature default to true and RRP to
	 * false, so an empty Bundle yields 0x60 for the CVM-required byte and 0x30 for the magstripe
	 * byte. PIN alone gives 0x40 and 0x20.
	 */
	public void UpdateCvmCvp_Mastrt(Bundle param) {
		MastrtParameter mParameter=mLoadParam.getMastrtParameter();
		boolean Support_Online_PIN=param.getBoolean(FLAG_ONLINE_PIN,true);
		boolean Support_Signature=param.getBoolean(FLAG_SIGNATURE,true);
		boolean Support_Support_RRP=param.getBoolean(FLAG_RRP,false);
		
		byte[] CvmReq=new byte[1];  //CVM Capability - CVM Required
		// The contact CVM byte uses 0x40 for PIN and 0x20 for signature, while the magstripe byte
		// below uses bits one position lower, 0x20 and 0x10.
		if (Support_Online_PIN) {
			CvmReq[0]|=0x40;
		}
		if (Support_Signature) {
			CvmReq[0]|=0x20;
		}
		mParameter.setM_CvmCapCvmReq(CvmReq);
		byte[] MS=new byte[1];  //Magstripe CVM Capability - CVM Required
		if (Support_Online_PIN) {
			MS[0]|=0x20;
		}
		if (Support_Signature) {
			MS[0]|=0x10;
		}		
		mParameter.setM_MS_CvmCapCvmReq(MS);
		// The kernel configuration is 0x30 with RRP on and 0x20 with it off.
		byte[] KernelConfig=new byte[1];	//Kernel Configuration
		KernelConfig[0]|=0x20;
		if (Support_Support_RRP) {
			KernelConfig[0]|=0x10;	
		}				
		mParameter.setM_KernelConfig(KernelConfig);
		mLoadParam.SaveMastrtParam(mParameter);
	}
	
	/**
	 * Only keys present in the Bundle are written, and each replaces index 0 of a one-byte array;
	 * absent keys leave the stored Mastrt bytes unchanged. The getByte fallbacks equal the initial
	 * array values, so they apply only when a key is present with a non-byte value.
	 */
	public void UpdateCvmCvp_All_Mastrt(Bundle param) {
		MastrtParameter mParameter=mLoadParam.getMastrtParameter();
		
		byte[] SecurityCap=BCDHelper.StrToBCD("08");  //Security Capability
		byte[] CardDataInputCap=BCDHelper.StrToBCD("00");  //Card Data Input Capability
		byte[] CvmCapCvmReq=BCDHelper.StrToBCD("60");  //CVM Capability - CVM Required
		byte[] CvmCapNoCvmReq=BCDHelper.StrToBCD("08");  //CVM Capability - No CVM Required
		byte[] MS_CvmCapCvmReq=BCDHelper.StrToBCD("10");  //Magstripe CVM Capability - CVM Required
		byte[] MS_CvmCapNoCvmReq=BCDHelper.StrToBCD("00");  //Magstripe CVM Capability - No CVM Required
		
		if (param.containsKey(SECURITY_CAP)) {
			SecurityCap[0]=param.getByte(SECURITY_CAP, (byte)0x08);
			mParameter.setM_SecurityCap(SecurityCap);
		}
		if (param.containsKey(CARD_DATA_INPUT_CAP)) {
			CardDataInputCap[0]=param.getByte(CARD_DATA_INPUT_CAP, (byte)0x00);
			mParameter.setM_CardDataInputCap(CardDataInputCap);
		}
		if (param.containsKey(CVMCAP_CVM_REQ)) {
			CvmCapCvmReq[0]=param.getByte(CVMCAP_CVM_REQ, (byte)0x60);
			mParameter.setM_CvmCapCvmReq(CvmCapCvmReq);
		}
		if (param.containsKey(CVMCAP_NO_CVM_REQ)) {
			CvmCapNoCvmReq[0]=param.getByte(CVMCAP_NO_CVM_REQ, (byte)0x08);
			mParameter.setM_CvmCapNoCvmReq(CvmCapNoCvmReq);
		}
		if (param.containsKey(MS_CVMCAP_CVM_REQ)) {
			MS_CvmCapCvmReq[0]=param.getByte(MS_CVMCAP_CVM_REQ, (byte)0x10);
			mParameter.setM_MS_CvmCapCvmReq(MS_CvmCapCvmReq);
		}
		if (param.containsKey(MS_CVMCAP_NO_CVM_REQ)) {
			MS_CvmCapNoCvmReq[0]=param.getByte(MS_CVMCAP_NO_CVM_REQ, (byte)0x00);
			mParameter.setM_MS_CvmCapNoCvmReq(MS_CvmCapNoCvmReq);
		}		
				
		mLoadParam.SaveMastrtParam(mParameter);		
	}
	
	/**
	 * Stores the given array as is, without checking its length or content, and saves immediately.
	 */
	public void UpdateTRMD_Master(byte[] TRMD) {
		MastrtParameter mParameter=mLoadParam.getMastrtParameter();
		mParameter.setM_TRMD(TRMD);
		mLoadParam.SaveMastrtParam(mParameter);		
	}
	
	/**
	 * Stores the given default UDOL bytes unchanged, with no length check, and saves the Mastrt
	 * entity.
	 */
	public void UpdateDefaultUdol_Master(byte[] DefaultUdol) {
		MastrtParameter mParameter=mLoadParam.getMastrtParameter();
		mParameter.setM_DefaultUdol(DefaultUdol);
		mLoadParam.SaveMastrtParam(mParameter);		
	}
	
	
	/**
	 * Same containsKey pattern as the other scheme CVM updates, but for the Mir entity.
	 */
	public void UpdateCvmCvp_Mir(Bundle mParam) {
		MirParameter mMirParameter=mLoadParam.getMirParameter();
		if (mParam.containsKey(FLAG_ONLINE_PIN)) {
			mMirParameter.setM_Support_Online_PIN(mParam.getBoolean(FLAG_ONLINE_PIN));
		}
		if (mParam.containsKey(FLAG_SIGNATURE)) {
			mMirParameter.setM_Support_Signature(mParam.getBoolean(FLAG_SIGNATURE));
		}
		if (mParam.containsKey(FLAG_CDCVM)) {
			mMirParameter.setM_Support_CDCVM(mParam.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveMirParam(mMirParameter);
	}
	
	/**
	 * Updates Mir terminal settings key by key. The two contactless limits are read as ints and
	 * fall back to 0 if the stored value is not an int.
	 */
	public void UpdateParam_Mir(Bundle mParam) {
		MirParameter mMirParameter=mLoadParam.getMirParameter();
		
		if (mParam.containsKey(TPM_SUPPORT_CONTACTLESS)) {
			mMirParameter.setM_Support_Contactless(mParam.getBoolean(TPM_SUPPORT_CONTACTLESS,false));
		}
		
		if (mParam.containsKey(TPM_OFFLINE_ONLY)) {
			mMirParameter.setM_Offline_Only(mParam.getBoolean(TPM_OFFLINE_ONLY,false));
		}
		if (mParam.containsKey(TPM_SUPPORT_ONLINE_PIN)) {
			mMirParameter.setM_Support_Online_PIN(mParam.getBoolean(TPM_SUPPORT_ONLINE_PIN,true));
		}
		if (mParam.containsKey(TPM_SUPPORT_SIGNATURE)) {
			mMirParameter.setM_Support_Signature(mParam.getBoolean(TPM_SUPPORT_SIGNATURE,true));
		}
		
		if (mParam.containsKey(TPM_SUPPORT_CDCVM)) {
			mMirParameter.setM_Support_CDCVM(mParam.getBoolean(TPM_SUPPORT_CDCVM,true));
		}
		
		if (mParam.containsKey(TPM_DELAYED_AUTHORIZATION)) {
			mMirParameter.setM_Delayed_Authorization(mParam.getBoolean(TPM_DELAYED_AUTHORIZATION,false));
		}
		
		if (mParam.containsKey(TPM_UBABLE_ONLINE)) {
			mMirParameter.setM_Unable_Online(mParam.getBoolean(TPM_UBABLE_ONLINE,false));
		}
		
		if (mParam.containsKey(MIR_ACTIVE_CTLCHECK)) {
			mMirParameter.setM_ActiveCTLCheck(mParam.getBoolean(MIR_ACTIVE_CTLCHECK,false));
		}
		
		if (mParam.containsKey(MIR_CONTACTLESSTRANSLIMIT_NOCDCVM)) {
			mMirParameter.setM_ContactlessTransLimit_NoCvm(mParam.getInt(MIR_CONTACTLESSTRANSLIMIT_NOCDCVM,0));
		}
		
		if (mParam.containsKey(MIR_CONTACTLESSTRANSLIMIT_CDCVM)) {
			mMirParameter.setM_ContactlessTransLimit_Cvm(mParam.getInt(MIR_CONTACTLESSTRANSLIMIT_CDCVM,0));
		}
		
		mLoadParam.SaveMirParam(mMirParameter);
	}
	
	/**
	 * A missing or null key string clears the stored key to null; otherwise the hex text is
	 * converted to bytes before saving.
	 */
	public void UpdateServicePRMissKey_Rupay(Bundle mParams) {
		RuPayParameter mParameter=mLoadParam.getRuPayParameter();
		String prmisskey=mParams.getString(RUPAY_PRMISSKEY);
		if (prmisskey==null) {
			mParameter.setM_PRMissKey(null);
		} else {
			mParameter.setM_PRMissKey(BCDHelper.StrToBCD(prmisskey));
		}
		mLoadParam.SaveRuPayParam(mParameter);
	}
	
	/**
	 * Replaces the service table with 20 null slots. AddServices_Rupay treats null slots as free,
	 * so after this call up to 20 services can be added.
	 */
	public void ClearServices_Rupay(){
		RuPayParameter mParams=mLoadParam.getRuPayParameter();
		RuPayServicesParam[] RuPayServicesParams=new RuPayServicesParam[20];
		mParams.setM_RuPayServicesParams(RuPayServicesParams);
		mLoadParam.SaveRuPayParam(mParams);
	}
	
	/**
	 * The value is read with a default of false, so calling this without the key turns service
	 * creation off.
	 */
	public void UpdateParam_Rupay(Bundle mParams) {
		RuPayParameter mParameter=mLoadParam.getRuPayParameter();
		Boolean ServiceCreation=mParams.getBoolean(PiccParam.RUPAY_SERVICE_CTEATION,false);
		LogUtil.si(getClass(),"ServiceCreation ="+ServiceCreation);
		mParameter.setM_Support_ServiceCreation(ServiceCreation);
		mLoadParam.SaveRuPayParam(mParameter);
	}
	
	/**
	 * Builds an active service from the hex and text fields present in the Bundle and places it in
	 * the stored table. It returns false without saving when every slot is taken by a different
	 * service ID.
	 */
	public boolean AddServices_Rupay(Bundle mParams) {
		RuPayParameter ruPayParameter=mLoadParam.getRuPayParameter();
		String mServiceData=mParams.getString(RUPAY_SERVICE_DATA);
		String mServiceID=mParams.getString(RUPAY_SERVICE_ID);
		String mServiceQualifier=mParams.getString(RUPAY_SERVICE_QUALIFIER);
		String mServicePrmacq=mParams.getString(RUPAY_SERVICE_PRMACQ);
		
		LogUtil.si(getClass(),"ServiceData ="+mServiceData);
		LogUtil.si(getClass(),"ServiceID ="+mServiceID);
		LogUtil.si(getClass(),"ServiceQualifier ="+mServiceQualifier);
		LogUtil.si(getClass(),"ServicePrmacq ="+mServicePrmacq);
		
		RuPayServicesParam mRuPayServicesParam=new RuPayServicesParam();
		mRuPayServicesParam.setM_Active(true);
		if (mServiceData!=null) {
			mRuPayServicesParam.setM_ServiceData(BCDHelper.StrToBCD(mServiceData));
		}
		if (mServiceID!=null) {
			mRuPayServicesParam.setM_ServiceID(mServiceID);
		}
		if (mServiceQualifier!=null) {
			mRuPayServicesParam.setM_ServiceQualifier(BCDHelper.StrToBCD(mServiceQualifier));
		}
		// The PRMacq hex is parsed as BER-TLV. Tags 5F01 to 5F0A fill slots 0 to 9, and every slot
		// gets a fresh object even when its tag is missing. The service's PRMacq array therefore
		// needs at least ten entries.
		if (mServicePrmacq!=null) {
			BerTlvParser parser = new BerTlvParser();
	        BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(mServicePrmacq));
	        for (int i = 1; i <= 10; i++) {
	        	// The two tag bytes are 0x5F and the loop index; for example, i=10 gives tag 5F0A,
	        	// which goes into slot 9.
	        	BerTlv tlv = tlvs.find(new BerTag(new byte[]{(byte)0x5F, (byte)i}));
	        	mRuPayServicesParam.getM_RuPayPRMacqParams()[i-1]=new RuPayPRMacqParam();
	        	if (tlv!=null) {
	        		mRuPayServicesParam.getM_RuPayPRMacqParams()[i-1].parser(tlv.getHexValue());
				}
	        }
		}
		
        // Slots are scanned in order, and the first slot that is either empty or holds the same
        // service ID receives the new service. The whole table is then saved.
        RuPayServicesParam[] list= ruPayParameter.getM_RuPayServicesParams();
        LogUtil.si(getClass(),"list.length ="+list.length);
        for (int i = 0; i < list.length; i++) {
        	LogUtil.si(getClass(),"list["+i+"]=");
            if (list[i]==null||list[i].getM_ServiceID()==null) {
            	LogUtil.si(getClass(),"list["+i+"]= NULL");
    			list[i]=mRuPayServicesParam;
    			ruPayParameter.setM_RuPayServicesParams(list);
    			mLoadParam.SaveRuPayParam(ruPayParameter);
    			return true;
			} 
            if (list[i].getM_ServiceID().equals(mRuPayServicesParam.getM_ServiceID())) {
            	LogUtil.si(getClass(),"list["+i+"]= NULL");
            	list[i]=mRuPayServicesParam;
    			ruPayParameter.setM_RuPayServicesParams(list);
    			mLoadParam.SaveRuPayParam(ruPayParameter);
    			return true;
			}
		}
        return false;
	}
	
	/**
	 * Replaces all 16 DRL entries from the TLV string. Tags 5F01 to 5F10 map to slots 0 to 15, and
	 * a missing tag leaves its slot as a fresh, inactive entry. Without the key nothing is changed
	 * and the method returns false.
	 */
	public boolean AddDRL_VISA(Bundle mParams) {
		QvsdcParameter Param=mLoadParam.getQvsdcParameter();
		String drl=mParams.getString(VISA_DRL);
		LogUtil.si(getClass(),"drl ="+drl);
        if (drl!=null) {
        	BerTlvParser parser = new BerTlvParser();
	        BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(drl));
	        for (int i = 1; i <= 16; i++) {
	        	// For example, i=16 builds tag 5F10, and its value is parsed into slot 15.
	        	BerTlv tlv = tlvs.find(new BerTag(new byte[]{(byte)0x5F, (byte)i}));
	        	Param.getDrlParams()[i-1]=new QvsdcDrlParam();
	        	if (tlv!=null) {
	        		Param.getDrlParams()[i-1].parser(tlv.getHexValue());
				} else {
					Param.getDrlParams()[i-1].setM_Active(false);
				}
	        }
			mLoadParam.SaveQvsdcParam(Param);
			return true;
		}
		return false;
	}
	
	/**
	 * Writes m_Force_Online into ConfigKernel, then sets the CFL check and floor-limit-exists
	 * switches of Amex, Discover, Quics, Qvsdc, Mir and RuPay to the opposite of that flag. Mastrt
	 * is not touched.
	 */
	public void UpdateIsForkOnline() {
		AmexParameter amex=mLoadParam.getAmexParameter();
		DiscoverParameter discover=mLoadParam.getDiscoverParameter();
		QuicsParameter quics=mLoadParam.getQuicsParameter();
		QvsdcParameter qvsdc=mLoadParam.getQvsdcParameter();
		MirParameter mir=mLoadParam.getMirParameter();
		RuPayParameter rupay=mLoadParam.getRuPayParameter();

		ConfigKernel config=mLoadParam.getConfigKernel();
		config.setM_ForcedOnline(m_Force_Online);	
		mLoadParam.SaveConfigKernel(config);
		if (m_Force_Online) {
			LogUtil.si(getClass(), "UpdateIsForkOnline m_Force_Online true!!!!");
			QvsdcRiskParam mQvsdcRiskParam=amex.getM_RiskParam_Default();
			mQvsdcRiskParam.setM_ActiveCFLCheck(false);
			mQvsdcRiskParam.setM_ContactlessFloorLimitExist(false);
			QvsdcRiskParam mQvsdcRiskParam2=discover.getM_RiskParam_Default();
			mQvsdcRiskParam2.setM_ActiveCFLCheck(false);
			mQvsdcRiskParam2.setM_ContactlessFloorLimitExist(false);
			QvsdcRiskParam mQvsdcRiskParam3=quics.getM_RiskParam_Default();
			mQvsdcRiskParam3.setM_ActiveCFLCheck(false);
			mQvsdcRiskParam3.setM_ContactlessFloorLimitExist(false);
			QvsdcRiskParam mQvsdcRiskParam4=qvsdc.getM_RiskParam_Default();
			mQvsdcRiskParam4.setM_ActiveCFLCheck(false);
			mQvsdcRiskParam4.setM_ContactlessFloorLimitExist(false);
			mir.setM_ActiveCFLCheck(false);
			mir.setM_ContactlessFloorLimitExist(false);
			rupay.setM_ActiveCFLCheck(false);
			rupay.setM_ContactlessFloorLimitExist(false);
		} else {
			LogUtil.si(getClass(), "UpdateIsForkOnline m_Force_Online false!!!!");
			QvsdcRiskParam mQvsdcRiskParam=amex.getM_RiskParam_Default();
			mQvsdcRiskParam.setM_ActiveCFLCheck(true);
			mQvsdcRiskParam.setM_ContactlessFloorLimitExist(true);
			QvsdcRiskParam mQvsdcRiskParam2=discover.getM_RiskParam_Default();
			mQvsdcRiskParam2.setM_ActiveCFLCheck(true);
			mQvsdcRiskParam2.setM_ContactlessFloorLimitExist(true);
			QvsdcRiskParam mQvsdcRiskParam3=quics.getM_RiskParam_Default();
			mQvsdcRiskParam3.setM_ActiveCFLCheck(true);
			mQvsdcRiskParam3.setM_ContactlessFloorLimitExist(true);
			QvsdcRiskParam mQvsdcRiskParam4=qvsdc.getM_RiskParam_Default();
			mQvsdcRiskParam4.setM_ActiveCFLCheck(true);
			mQvsdcRiskParam4.setM_ContactlessFloorLimitExist(true);
			mir.setM_ActiveCFLCheck(true);
			mir.setM_ContactlessFloorLimitExist(true);
			rupay.setM_ActiveCFLCheck(true);
			rupay.setM_ContactlessFloorLimitExist(true);
		}
		// The Mir CVM check is enabled in both branches.
		mir.setM_ActiveCVMCheck(true);
		
		// The six entities are saved at the end, so the switches set above are stored together in
		// this order.
		mLoadParam.SaveMirParam(mir);
		mLoadParam.SaveAmexParam(amex);
		mLoadParam.SaveDiscoverParam(discover);
		mLoadParam.SaveQuicsParam(quics);
		mLoadParam.SaveQvsdcParam(qvsdc);
		mLoadParam.SaveRuPayParam(rupay);
	}

	/**
	 * Merges one AID into the stored list: updata returning -1 means no existing entry matched,
	 * and the AID is then appended. Only the first 2 version bytes and the first 5 bytes of each
	 * TAC are used.
	 */
	public void PiccAddAid(PosEmvAppList mp){
		AidListKernel listKernel = mLoadParam.getAidLoadParam();
		AidKernel mAidKernel=new AidKernel();
		mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mp.AID,mp.AidLen)));
		mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mp.Version,0,2)));
		mAidKernel.setM_MatchFlag(mp.SelFlag==0x01?true:false);
		// The length byte is signed, so a zero length or any value of 0x80 and above counts as
		// empty and the default DOL is used. For example, 0x80 reads as -128.
		if(mp.dDOL[0]<=0){
			mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
		}else{
			mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mp.dDOL,1,mp.dDOL[0])));
		}
		if(mp.tDOL[0]<=0){
			mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD("9F02065F2A029A039C0195059F3704"));
		}else{
			mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mp.tDOL,1,mp.tDOL[0])));
		}
		mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mp.TACDefault,0,5)));
		mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mp.TACDenial,0,5)));
		mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mp.TACOnline,0,5)));
		mAidKernel.setM_TresholdValue(mp.Threshold);
		mAidKernel.setM_TargetPercentage(mp.TargetPer);
		mAidKernel.setM_MaxTargetPercentage(mp.MaxTargetPer);
		mAidKernel.setM_TerminalFloorLimit(mp.FloorLimit);
		mAidKernel.setM_EC_Trans_Limit(mp.TermLeastTransLimit);
		mAidKernel.setM_ContactlessMaxTransAmount(mp.ContactlessTransMoneyLimit);
		mAidKernel.setM_ContactlessFloorLimit(mp.ContactlessOfflineTransMoneyLimit);
		mAidKernel.setM_ContactlessCVMAmount(mp.TermDoCvmMoneyLimit);
		// With the Property switch on, useTC is always written, but the capability bytes are
		// copied only when useTC is 1.
		if(Property.getInstance().ifSupportSetAidCapability()){
			if(mp.useTC==0x01){
				mAidKernel.setM_useTC(true);
				mAidKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mp.Capability)));
			}else{
				mAidKernel.setM_useTC(false);
			}
		}
		if(listKernel.updata(mAidKernel)==-1){
			listKernel.add(mAidKernel);
		}
		mLoadParam.SaveAidLoadParam(listKernel);	
	}
	
	/**
	 * Same merge as the other overload, plus the optional TTQ, NoCVM, DF8B02 and TMRD values. Each
	 * optional value is controlled by its own use flag equal to 1.
	 */
	public void PiccAddAid(PiccAid mAid){
		AidListKernel listKernel = mLoadParam.getAidLoadParam();
		AidKernel mAidKernel=new AidKernel();
		mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID,mAid.AidLen)));
		mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version,0,2)));
		mAidKernel.setM_MatchFlag(mAid.SelFlag==0x01?true:false);
		if(mAid.dDOL[0]<=0){
			mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
		}else{
			mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL,1,mAid.dDOL[0])));
		}
		if(mAid.tDOL[0]<=0){
			mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD("9F02065F2A029A039C0195059F3704"));
		}else{
			mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL,1,mAid.tDOL[0])));
		}
		mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault,0,5)));
		mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial,0,5)));
		mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline,0,5)));
		mAidKernel.setM_TresholdValue(mAid.Threshold);
		mAidKernel.setM_TargetPercentage(mAid.TargetPer);
		mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
		mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
		mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
		mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
		mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
		mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);
		if(Property.getInstance().ifSupportSetAidCapability()){
			if(mAid.useTC==0x01){
				mAidKernel.setM_useTC(true);
				mAidKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Capability)));
			}else{
				mAidKernel.setM_useTC(false);
			}
		}
		
		if (mAid.useTTQ==0x01) {
			//根据ttq判断对应组件是否启用
			LogUtil.si(getClass(), "mAid.TTQ:" + mAid.TTQ);
			mAidKernel.setM_useVisaTTQ(true);
			mAidKernel.setM_VisaTTQ(mAid.TTQ);
		} else {
			mAidKernel.setM_useVisaTTQ(false);
		}
		
		if (mAid.useNoCVM==0x01) {
			LogUtil.si(getClass(), "mAid.NoCVM:" + mAid.NoCVM);
			mAidKernel.setM_useMasterNoCvm(true);
			mAidKernel.setM_MasterNoCvm(mAid.NoCVM);
		} else {
			mAidKernel.setM_useMasterNoCvm(false);
		}
		
		// Each DF8B02 bit is checked separately. 0x02 sets the active status check, 0x04 the zero
		// amount check and 0x80 the zero amount path; for example, 0x86 turns all three on.
		if (mAid.useDF8B02==0x01) {
			LogUtil.si(getClass(), "tagDF8B02[0]:" + mAid.DF8B02);
		    mAidKernel.setM_useActiveStatusCheck(true);
		    mAidKernel.setM_useZeroAmountCheck(true);
			if ((mAid.DF8B02[0]&0x02)==0x02) {
				mAidKernel.setM_ActiveStatusCheck(true);
			} else {
				mAidKernel.setM_useActiveStatusCheck(false);
			}
			if ((mAid.DF8B02[0]&0x04)==0x04) {
				mAidKernel.setM_ActiveZeroAmtCheck(true);
			} else {
				mAidKernel.setM_ActiveZeroAmtCheck(false);
			}
			if ((mAid.DF8B02[0]&0x80)==0x80) {
				mAidKernel.setM_ZeroAmtPath(true);
			} else {
				mAidKernel.setM_ZeroAmtPath(false);
			}
		}else{
		    mAidKernel.setM_useActiveStatusCheck(false);
		    mAidKernel.setM_useZeroAmountCheck(false);
		}
		
		// TMRD is copied only when its use flag is 1; otherwise the AidKernel keeps its own value.
		if (mAid.useTMRD==0x01) {
			mAidKernel.setM_TerminalRiskManagementData(mAid.TMRD);
		}
		LogUtil.si(getClass(), "mAidKernel:" + mAidKernel.toString());
		
		if(listKernel.updata(mAidKernel)==-1){
			listKernel.add(mAidKernel);
		}
		mLoadParam.SaveAidLoadParam(listKernel);	
	}
	
	/**
	 * Adds or replaces a single CAPK, using the same hex conversion as PiccCapkList, and saves the
	 * whole list.
	 */
	public void PiccAddCapk(PosEmvCapk mp){
		CapkListKernel listKernel = mLoadParam.getCapkLoadParam();
		CapkKernel mCapkKernel=new CapkKernel(HexUtil.toHexString(mp.RID), HexUtil.toHexString(new byte[]{mp.KeyID}),HexUtil.toHexString(mp.Modul, mp.ModulLen),HexUtil.toHexString(mp.Exponent, mp.ExponentLen),HexUtil.toHexString(mp.CheckSum));
		if(listKernel.updata(mCapkKernel)==-1){
			listKernel.add(mCapkKernel);
		}
		mLoadParam.SaveCapkLoadParam(listKernel);	
	}
	
	/**
	 * Spreads each AID's limits into its scheme's parameters and saves that scheme right away. For
	 * Visa, Mir, Quics, Amex and Discover the contactless limits only rise: with a stored limit of
	 * 5000, an AID value of 3000 keeps 5000 and 8000 raises it to 8000. Floor limits are
	 * overwritten, so the last AID of a scheme wins.
	 */
	private void PiccAidHandle(AidListKernel mAidListKernel) {
		AmexParameter amex=mLoadParam.getAmexParameter();
		DiscoverParameter discover=mLoadParam.getDiscoverParameter();
		MastrtParameter master=mLoadParam.getMastrtParameter();
		QuicsParameter quics=mLoadParam.getQuicsParameter();
		QvsdcParameter qvsdc=mLoadParam.getQvsdcParameter();
		MirParameter mir=mLoadParam.getMirParameter();
		
		for (AidKernel mAidKernel : mAidListKernel.all()) {
			// An AID whose first five bytes match none of the prefixes falls to default and
			// changes nothing.
			switch (HexUtil.toHexString(mAidKernel.getM_pAID(), 0, 5)) {
			
			case VISA_AID_0:
			case VISA_AID_1:
			case VISA_AID_2:
			case VISA_AID_3:
				LogUtil.si(getClass(), "VISA_AID \n"+"mAidKernel.getM_ContactlessCVMAmount():"+mAidKernel.getM_ContactlessCVMAmount()+"\n"+"mAidKernel.getM_ContactlessFloorLimit():"
				+mAidKernel.getM_ContactlessFloorLimit()+"\n"+"mAidKernel.getM_ContactlessMaxTransAmount():"+mAidKernel.getM_ContactlessMaxTransAmount()+"\n");
				// Visa limits go into the purchase risk parameters, while the other schemes use
				// their default risk parameters.
				QvsdcRiskParam mSm=qvsdc.getM_RiskParam_Purchase();
				if(mSm.getM_ContactlessCVMLimit()<mAidKernel.getM_ContactlessCVMAmount()){
					mSm.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());													
				}
				if(mSm.getM_ContactlessFloorLimit()<mAidKernel.getM_ContactlessFloorLimit()){
					mSm.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());							
				}
				if(mSm.getM_ContactlessTransLimit()<mAidKernel.getM_ContactlessMaxTransAmount()){
					mSm.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());						
				}
				mSm.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				
				qvsdc.setM_RiskParam_Purchase(mSm);
				mLoadParam.SaveQvsdcParam(qvsdc);
				break;

			case MASTER_AID_0:
			case MASTER_AID_1:
				LogUtil.si(getClass(), "MASTER_AID\n"+"mAidKernel.getM_ContactlessCVMAmount():"+mAidKernel.getM_ContactlessCVMAmount()+"\n"+"mAidKernel.getM_ContactlessFloorLimit():"
				+mAidKernel.getM_ContactlessFloorLimit()+"\n"+"mAidKernel.getM_ContactlessMaxTransAmount():"+mAidKernel.getM_ContactlessMaxTransAmount()+"\n");
				// Master values are overwritten rather than raised, and one maximum amount fills
				// both transaction-limit fields.
				master.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());											
				master.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());					
				master.setM_ContactlessTransLimitNoODCvm(mAidKernel.getM_ContactlessMaxTransAmount());
				master.setM_ContactlessTransLimitOdCvm(mAidKernel.getM_ContactlessMaxTransAmount());	
				
				master.setM_CardDataInputCap(BCDHelper.StrToBCD("20"));
				master.setM_SecurityCap(BCDHelper.StrToBCD("08"));
				byte[] mCvmCapCvmReq=new byte[1];
				// Uses the same bit layout as UpdateCvmCvp_Mastrt, but driven by the static flags
				// set from terminal capabilities rather than by a Bundle.
				if (m_Support_Online_PIN) {
					mCvmCapCvmReq[0]|=0x40;
				}
				if (m_Support_Signature) {
					mCvmCapCvmReq[0]|=0x20;
				}
				master.setM_CvmCapCvmReq(mCvmCapCvmReq);
				master.setM_CvmCapNoCvmReq(BCDHelper.StrToBCD("08"));
				
				byte[] mMS_CvmCapCvmReq=new byte[1];
				if (m_Support_Online_PIN) {
					mMS_CvmCapCvmReq[0]|=0x20;
				}
				if (m_Support_Signature) {
					mMS_CvmCapCvmReq[0]|=0x10;
				}
				master.setM_MS_CvmCapCvmReq(mMS_CvmCapCvmReq);
				master.setM_MS_CvmCapNoCvmReq(BCDHelper.StrToBCD("00"));
				
				mLoadParam.SaveMastrtParam(master);	
				break;

			case MIR_AID_0:
				if((mir.getM_ContactlessCVMLimit()<mAidKernel.getM_ContactlessCVMAmount())){
					mir.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());					
				}
				if((mir.getM_ContactlessFloorLimit()<mAidKernel.getM_ContactlessFloorLimit())){
					mir.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());									
				}
				if((mir.getM_ContactlessTransLimit_NoCvm()<mAidKernel.getM_ContactlessMaxTransAmount())){
					mir.setM_ContactlessTransLimit_NoCvm(mAidKernel.getM_ContactlessMaxTransAmount());
					mir.setM_ContactlessTransLimit_NoCvm(mAidKernel.getM_ContactlessMaxTransAmount());									
				}

				// These lines enable the CFL and CVM checks for Mir. A later UpdateIsForkOnline
				// call with force-online set turns the CFL check back off, so the call made last
				// decides the stored value.
				mir.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				mir.setM_ActiveCFLCheck(true);
				mir.setM_ActiveCVMCheck(true);
				mLoadParam.SaveMirParam(mir);
				break;
				
			case QUICS_AID_0:
				QvsdcRiskParam mQuics=quics.getM_RiskParam_Default();
				if((mQuics.getM_ContactlessCVMLimit()<mAidKernel.getM_ContactlessCVMAmount())){
					mQuics.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());					
				}
				if((mQuics.getM_ContactlessFloorLimit()<mAidKernel.getM_ContactlessFloorLimit())){
					mQuics.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());									
				}
				if((mQuics.getM_ContactlessTransLimit()<mAidKernel.getM_ContactlessMaxTransAmount())){
					mQuics.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());									
				}
				mQuics.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				
				quics.setM_RiskParam_Default(mQuics);
				mLoadParam.SaveQuicsParam(quics);		
				break;
				
			case EXPRESS_AID_0:
				QvsdcRiskParam mQuicsExpress=amex.getM_RiskParam_Default();
				if((mQuicsExpress.getM_ContactlessCVMLimit()<mAidKernel.getM_ContactlessCVMAmount())){
					mQuicsExpress.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());					
				}
				if((mQuicsExpress.getM_ContactlessFloorLimit()<mAidKernel.getM_ContactlessFloorLimit())){
					mQuicsExpress.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());									
				}
				if((mQuicsExpress.getM_ContactlessTransLimit()<mAidKernel.getM_ContactlessMaxTransAmount())){
					mQuicsExpress.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());									
				}
				mQuicsExpress.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				
				amex.setM_RiskParam_Default(mQuicsExpress);
				mLoadParam.SaveAmexParam(amex);	
				break;
				
			case DISCOVER_AID_0:
			case DISCOVER_AID_1:
			case DISCOVER_AID_2:
			case DISCOVER_AID_3:
			case DISCOVER_AID_4:
				QvsdcRiskParam mDiscover=discover.getM_RiskParam_Default();
				if((mDiscover.getM_ContactlessCVMLimit()<mAidKernel.getM_ContactlessCVMAmount())){
					mDiscover.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());					
				}
				if((mDiscover.getM_ContactlessFloorLimit()<mAidKernel.getM_ContactlessFloorLimit())){
					mDiscover.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());									
				}
				if((mDiscover.getM_ContactlessTransLimit()<mAidKernel.getM_ContactlessMaxTransAmount())){
					mDiscover.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());									
				}
				mDiscover.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				
				discover.setM_RiskParam_Default(mDiscover);
				mLoadParam.SaveDiscoverParam(discover);	
				break;

			default:
				break;
			}
		
		}
		
	}

	public boolean isM_Support_Contactless() {
		return m_Support_Contactless;
	}


	public void setM_Support_Contactless(boolean m_Support_Contactless) {
		this.m_Support_Contactless = m_Support_Contactless;
	}


	public boolean isM_Offline_Only() {
		return m_Offline_Only;
	}


	public void setM_Offline_Only(boolean m_Offline_Only) {
		this.m_Offline_Only = m_Offline_Only;
	}


	public boolean isM_Online_Only() {
		return m_Online_Only;
	}


	public void setM_Online_Only(boolean m_Online_Only) {
		this.m_Online_Only = m_Online_Only;
	}


	public boolean isM_Support_Magstripe_Mode() {
		return m_Support_Magstripe_Mode;
	}


	public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
		this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
	}


	public boolean isM_Support_Emv_Mode() {
		return m_Support_Emv_Mode;
	}


	public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
		this.m_Support_Emv_Mode = m_Support_Emv_Mode;
	}


	public boolean isM_Support_Online_PIN() {
		return m_Support_Online_PIN;
	}


	/**
	 * Writes the static field, so the new value is seen by every caller and by the next
	 * PiccAidHandle run.
	 */
	public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
		PiccParam.m_Support_Online_PIN = m_Support_Online_PIN;
	}


	public boolean isM_Support_Signature() {
		return m_Support_Signature;
	}


	public void setM_Support_Signature(boolean m_Support_Signature) {
		PiccParam.m_Support_Signature = m_Support_Signature;
	}


	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}


	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		PiccParam.m_Support_CDCVM = m_Support_CDCVM;
	}


	public boolean isM_Support_DRL() {
		return m_Support_DRL;
	}


	public void setM_Support_DRL(boolean m_Support_DRL) {
		this.m_Support_DRL = m_Support_DRL;
	}


	public boolean isM_Support_IssuerScriptUpdate() {
		return m_Support_IssuerScriptUpdate;
	}


	public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
		this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
	}


	public boolean isM_Support_ExceptionFile() {
		return m_Support_ExceptionFile;
	}


	public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
		this.m_Support_ExceptionFile = m_Support_ExceptionFile;
	}




	public boolean isM_Support_AMEX_Online_ODA() {
		return m_Support_AMEX_Online_ODA;
	}


	public void setM_Support_AMEX_Online_ODA(boolean m_Support_AMEX_Online_ODA) {
		this.m_Support_AMEX_Online_ODA = m_Support_AMEX_Online_ODA;
	}


	public boolean isM_Support_VISA_Online_ODA() {
		return m_Support_VISA_Online_ODA;
	}


	public void setM_Support_VISA_Online_ODA(boolean m_Support_VISA_Online_ODA) {
		this.m_Support_VISA_Online_ODA = m_Support_VISA_Online_ODA;
	}


	public boolean isM_Support_QUICS_PBOC() {
		return m_Support_QUICS_PBOC;
	}


	public void setM_Support_QUICS_PBOC(boolean m_Support_QUICS_PBOC) {
		this.m_Support_QUICS_PBOC = m_Support_QUICS_PBOC;
	}


	public boolean isM_Support_QUICS_SM() {
		return m_Support_QUICS_SM;
	}


	public void setM_Support_QUICS_SM(boolean m_Support_QUICS_SM) {
		this.m_Support_QUICS_SM = m_Support_QUICS_SM;
	}

	public boolean isM_Force_Online() {
		return m_Force_Online;
	}

	/**
	 * Only logs and stores the flag; nothing reaches the kernels until UpdateIsForkOnline is
	 * called.
	 */
	public void setM_Force_Online(boolean m_Force_Online) {
		LogUtil.si(getClass(), "force_online ="+m_Force_Online);
		this.m_Force_Online = m_Force_Online;
	}
	
	
}
