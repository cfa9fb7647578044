/*
 * Keeps one shared set of terminal capability flags, found at runtime by probing the platform SDK
 * through reflection and by loading a native library. Callers get the object from getInstance,
 * call init once with a Context, and then read the flags through getters or the public fields.
 * Before init, every flag keeps its declared default, except nopci, which the constructor reads
 * from a system property. init also writes one system property and records the external files
 * directory as appPath. BeepFreq and BeepTime are static, so their setters change values shared
 * across the process.
 */
package com.tormerix.define;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.File;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.servicemanager.PosServiceManager;

public class Property {
	private static Property instance;

	/**
	 * init only logs isLibExist and isPrintLibExist; they change only through their setters.
	 */
	private boolean isLibExist = false;				// 是否存在library[so]
	private boolean isPrintLibExist = false;		// 及否存在打印[so]
	private boolean isCardReaderExist = false;		// 是否存在PosCardReaderManager
	private boolean isPersistApiExist = false;		// 安全类接口
	private boolean ifGetSpNumApiExist = false;		// 获取Sp数目的接口
	/**
	 * Starts true, but init replaces it with whether the native kernel library loads.
	 */
	private boolean ifSupportOverseaCards = true;	// 国际卡认证
	public boolean ifEmvParamSetBySdk = true;		// 由sdk统一设置emv公钥
	public boolean ifSupportEncPinVerify = false;	// 是否支持脱机密文PIN验证
	public boolean ifSupportCardType = false;		// 读卡类型
	public boolean ifSupportSetAidCapability = false;	// 是否支持设置设置aid参数capability
	public boolean ifSupportSetAidExCapability = false;	// 是否支持设置设置aid参数excapability
	public boolean ifSupportSetContactlessAmtNULL = false;	// 是否支持设置ICC是否发送金额(0x9F02)为空、其记录错误标识(0x95)不为空
	/**
	 * Stays 1 unless init reads a count from PosServiceManager; any failure there sets it back to
	 * 1.
	 */
	public int spNum = 1;							// Sp数目
	public boolean nopci = false;
	/**
	 * Defaults to true, and init never changes it; only its setter or a direct write to the field
	 * does.
	 */
	public boolean ifForceSupportPinByPass = true;  //是否强制支持Pin PinBypass 逻辑
	public boolean eDataMode					= false;

	private static final String NO_PCI = "ro.nopci";// 隐藏PCI相关功能前缀

	private String appPath = "";

	private int contatctlessLedDisplay = 0;//接触式非接统一做版本标记

	private boolean ifSupportPrintOptimization = false;//优化后的打印机制

	private Property() {
		// Only the exact text "true" turns nopci on; a property value of "TRUE" or "1" leaves it
		// false, because equals is case sensitive.
		nopci = AppUtil.getProp(NO_PCI, "false").equals("true");
	}

	/**
	 * Static, so calling setBeepFreq on any Property changes the value every reader sees.
	 */
	public static int BeepFreq = 2000;

	public static int BeepTime = 100;

	public void setBeepFreq(int beepFreq) {
		BeepFreq = beepFreq;
	}

	public void setBeepTime(int beepTime) {
		BeepTime = beepTime;
	}

	/**
	 * Runs each probe in its own try block, so one missing API only clears its own flag, and then
	 * logs the results. It can be called again; each call repeats every probe and overwrites the
	 * probed flags.
	 */
	public void init(@NonNull Context context) {
		if (instance == null) {
			instance = new Property();
		}

		/*
		 * 判断是否存在$persist$的安全类接口， true包含，false不包含
		 */
		try {
			// is existed interface
			Class.forName("com.pos.sdk.security.PosSecurityManager")
					.getMethod("PedSetKeyEntry", String.class, byte[].class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在persist安全类接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "persist security class interface exist");
			// Set only when both the class and a PedSetKeyEntry(String, byte[]) method resolve.
			isPersistApiExist = true;
		} catch (ClassNotFoundException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosSecurityManager类");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosSecurityManager class");
			isPersistApiExist = false;
		} catch (NoSuchMethodException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PedSetKeyEntry方法");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PedSetKeyEntry method");
			isPersistApiExist = false;
		} catch (SecurityException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
			isPersistApiExist = false;
		}

		/*
		 * 判断是否存在PosCardReaderManager类
		 */
		try {
			// is existed interface
			Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在PosCardReaderManager类");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "PosCardReaderManager exist");
			// The version checks below sit inside the same try, so an Exception thrown by either
			// of them also lands in the catch and turns this flag back to false.
			isCardReaderExist = true;

			/*
			 * 检查sdk是否有效
			 */
			if (Build.VERSION.SDK_INT < 22) // 4.4 19;5.0 21;5.1
				// 22;M 23;N 24;O 26
			{
				// API levels below 22 use validateSdkVersion, and levels 22 or above use
				// validateSdkVersionL, each with its own required version string.
				LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT < 22");
				AppTools.validateSdkVersion("2.0.38_20171204");
			}
			else {
				LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT >= 22");
				AppTools.validateSdkVersionL("2.1.36_20171110");
			}

		} catch (Exception e) {
			isCardReaderExist = false;
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosCardReaderManager类");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosCardReaderManager class");

		}

		/*
		 * 判断是否存在获取Sp数目的接口
		 */
		try {
			// This only sets ifGetSpNumApiExist. spNum itself comes from the separate
			// getNumberOfSp call further down.
			Class.forName("com.pos.sdk.servicemanager.PosServiceManager")
					.getMethod("getNumberOfSp");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "getNumberOfSp interface exist");
			ifGetSpNumApiExist = true;
		} catch (ClassNotFoundException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosServiceManager class");
			ifGetSpNumApiExist = false;
		} catch (NoSuchMethodException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumberOfSp method");
			ifGetSpNumApiExist = false;
		} catch (SecurityException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
			ifGetSpNumApiExist = false;
		}

		/*
		 * 判断是否存在setProperty接口
		 */
		try {
			Class.forName("com.pos.sdk.accessory.PosAccessoryManager").getMethod("setProperty",
					String.class, String.class);

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在setProperty安全类接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a setProperty security class interface");
			// Both branches write the same key and value, so the property is set whether or not
			// setProperty is found.
			String version_info = "sys.pos.main_sdk_version";
			String version_name = "2.0.37.20200403";
			/* 区分分支 */
			AppUtil.setProp(version_info, version_name);// brach-1
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在setProperty安全接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no setProperty security interface");
			/* 区分分支 */
			String version_info = "sys.pos.main_sdk_version";
			String version_name = "2.0.37.20200403";
			AppUtil.setProp(version_info, version_name);// brach-2
		}

		/*
		 * 判断是否存在BW_POS_Kernel_v1.0，以此来判断是否支持国际卡
		 */
		try {
			// The catch takes Throwable because a missing library raises UnsatisfiedLinkError, an
			// Error that catch Exception would not stop.
			System.loadLibrary("BW_POS_Kernel_v1.0");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在BW_POS_Kernel_v1.0");
			ifSupportOverseaCards = true;
		} catch (Throwable e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在BW_POS_Kernel_v1.0");
			ifSupportOverseaCards = false;
		}

		/*
		 * 判断是否存在获取SP数目的接口
		 */
		try {
			// Repeats the lookup from above, but here the call itself runs; an Exception from
			// getDefault or getNumberOfSp also resets spNum to 1.
			Class.forName("com.pos.sdk.servicemanager.PosServiceManager")
					.getMethod("getNumberOfSp");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在getNumberOfSp安全类接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a getNumberOfSp class interface");
			// 获取Sp数目
			spNum = PosServiceManager.getDefault().getNumberOfSp();
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在getNumberOfSp安全接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumberOfSp interface");
			spNum = 1;
		}

		/*
		 * 判断是否存在脱机密文PIN验证
		 */
		try {
			Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager").getMethod(
					"EmvGetIccRsaPinKey", PedRsaPinKey.class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在EmvGetIccRsaPinKey脱机密文PIN接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a EmvGetIccRsaPinKey class interface");
			// True only when PosEmvCoreManager has an EmvGetIccRsaPinKey method taking a
			// PedRsaPinKey.
			ifSupportEncPinVerify = true;
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在EmvGetIccRsaPinKey脱机密文PIN接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no EmvGetIccRsaPinKey interface");
			ifSupportEncPinVerify = false;
		}

		/*
		 * 是否支持设置aid参数--capability
		 */
		try {
			// getField finds only public fields, so a non-public Capability field still counts as
			// missing.
			Class.forName("com.pos.sdk.emvcore.PosEmvAppList").getField("Capability");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field Capability");
			ifSupportSetAidCapability = true;
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field Capability");
			ifSupportSetAidCapability = false;
		}

		/*
		 * 是否支持设置aid参数--excapability
		 */
		try {
			Class.forName("com.pos.sdk.emvcore.PosEmvAppList").getField("ExCapability");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field ExCapability");
			ifSupportSetAidExCapability = true;
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field ExCapability");
			ifSupportSetAidExCapability = false;
		}


		// Until init reaches this line, or if external storage is unavailable, appPath stays the empty string.
		File externalFilesDir = context.getExternalFilesDir("");
		if (externalFilesDir != null) {
			appPath = externalFilesDir.getPath();
		}

		/* log输出 */
		LogUtil.si(getClass(), "isLibExist:" + isLibExist);
		LogUtil.si(getClass(), "isPrintLibExist:" + isPrintLibExist);
		LogUtil.si(getClass(), "isCardReaderExist:" + isCardReaderExist);
		LogUtil.si(getClass(), "isPersistApiExist:" + isPersistApiExist);
		LogUtil.si(getClass(), "ifGetSpNumApiExist:" + ifGetSpNumApiExist);
		LogUtil.si(getClass(), "ifSupportOverseaCards:" + ifSupportOverseaCards);
		LogUtil.si(getClass(), "ifEmvParamSetBySdk:" + ifEmvParamSetBySdk);
		LogUtil.si(getClass(), "ifSupportEncPinVerify:" + ifSupportEncPinVerify);
		LogUtil.si(getClass(), "spNum:" + spNum);
		LogUtil.si(getClass(), "nopci:" + nopci);
		LogUtil.si(getClass(), "ifSupportCardType:" + ifSupportCardType);
		LogUtil.si(getClass(), "ifSupportSetAidCapability:" + ifSupportSetAidCapability);
		LogUtil.si(getClass(), "ifSupportSetAidExCapability:" + ifSupportSetAidExCapability);
		LogUtil.si(getClass(), "appPath:" + appPath);
	}

	/**
	 * Creates the instance on the first call; init on that instance then fills the flags.
	 */
	public static Property getInstance() {
		if (instance == null) {
			instance = new Property();
		}
		return instance;
	}

	public void setIsLibExist(boolean inputIsLibExist) {
		this.isLibExist = inputIsLibExist;
	}

	public boolean getIsLibExist() {
		return this.isLibExist;
	}

	public boolean isPrintLibExist() {
		return isPrintLibExist;
	}

	public void setPrintLibExist(boolean isPrintLibExist) {
		this.isPrintLibExist = isPrintLibExist;
	}

	public boolean isCardReaderExist() {
		return isCardReaderExist;
	}


	public void setCardReaderExist(boolean isCardReaderExist) {
		this.isCardReaderExist = isCardReaderExist;
	}


	public boolean isPersistApiExist() {
		return isPersistApiExist;
	}


	public void setPersistApiExist(boolean isPersistApiExist) {
		this.isPersistApiExist = isPersistApiExist;
	}


	public boolean isGetSpNumApiExist() {
		return ifGetSpNumApiExist;
	}


	public void setGetSpNumApiExist(boolean ifGetSpNumApiExist) {
		this.ifGetSpNumApiExist = ifGetSpNumApiExist;
	}

	public boolean isIfSupportOverseaCards() {
		return ifSupportOverseaCards;
	}


	public void setIfSupportOverseaCards(boolean ifSupportOverseaCards) {
		this.ifSupportOverseaCards = ifSupportOverseaCards;
	}


	/**
	 * Shares its name with the public field; Java allows this, and both give the same value.
	 */
	public boolean ifSupportSetAidCapability() {
		return ifSupportSetAidCapability;
	}


	public boolean ifSupportSetAidExCapability() {
		return ifSupportSetAidExCapability;
	}

	public boolean isIfForceSupportPinByPass() {
		return ifForceSupportPinByPass;
	}

	public void setIfForceSupportPinByPass(boolean ifForceSupportPinByPass) {
		this.ifForceSupportPinByPass = ifForceSupportPinByPass;
	}

	public void setPinPadEDataMode(boolean isEDataMode) {
		eDataMode = isEDataMode;
	}

	public boolean getPinPadEDataMode() {
		return eDataMode;
	}

	/**
	 * No getter exists here, so readers use the public field directly; it stays false until this
	 * runs.
	 */
	public void setIfSupportSetContactlessAmtNULL(boolean ifSupport) {
		ifSupportSetContactlessAmtNULL = ifSupport;
	}

	public String getAppPath() {
		return appPath;
	}

    /**
     * Stores a plain int with a default of 0; this class gives the values no meaning.
     */
    public void setContatctlessLedDisplayType(int type) {
        this.contatctlessLedDisplay = type;
    }

    public int getContatctlessLedDisplayType() {
        return contatctlessLedDisplay;
    }
	public boolean ifSupportPrintOptimization() {
		return  ifSupportPrintOptimization;
	}
}
