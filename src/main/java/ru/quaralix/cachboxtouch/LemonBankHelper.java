/*
 * Runs card payments through a POS service-manager SDK. init stores the context, starts the SDK
 * services under the shared lock, writes terminal and EMV parameters via initEnvParams, then
 * signals native code that setup is done. startReadCard turns a decimal amount string into minor
 * units and starts an SDK transfer whose listener gets the context saved by init, so init must run
 * first. instance and init both refresh the shared smPboc binder.
 */
package ru.quaralix.cachboxtouch;

import android.content.Context;
import android.content.Intent;

import com.tormerix.define.Property;
import com.tormerix.services.PBOCBinder;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.nio.charset.Charset;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.quaralix.common.GhLogger;

public class LemonBankHelper
{
	private static final int MAXAMTNUM = 12;

	private static LemonBankHelper smInstance;//singleton
	/**
	 * Guards singleton creation, the smPboc refresh in instance, and the whole of init.
	 */
	private static Lock smLocker = initMutex();
	private static Context smContext;
	public static PBOCBinder smPboc;

	// multi-threading lock initialization
	private static Lock initMutex()
	{
		Lock lock = new ReentrantLock();
		return lock;
	}

	public static LemonBankHelper instance()
	{
		smLocker.lock();
		if (smInstance == null)
		{
			smInstance = new LemonBankHelper();
		}
		LemonBankHelper instanceCopy = smInstance;
		// Each call re-fetches the binder; a failure is swallowed and smPboc keeps its previous
		// value.
		try
		{
			smPboc = ServiceManager.getInstence().getPboc();
		}
		catch (Exception ex)
		{}
		smLocker.unlock();
		return instanceCopy;
	}

	public static void initEnvParams()
	{
		// Any exception aborts the remaining steps and is only logged, so a failure midway leaves
		// parameters partly applied.
		try
		{
			PosEmvParam param = ServiceManager.getInstence().getPboc().getPosTermPara();
			GhLogger.log("lbc", "initEnvParams " + param.toString());

			// 设置交易货币代码
			byte[] currCode = new byte[] { 0x06, 0x43 };// RUB=0643
			System.arraycopy(currCode, 0, param.TransCurrCode, 0, 2);
			System.arraycopy(currCode, 0, param.ReferCurrCode, 0, 2);
			// 国别编码
			currCode = new byte[] { 0x06, 0x43 };// RUS=0643
			System.arraycopy(currCode, 0, param.CountryCode, 0, 2);
			System.arraycopy(new byte[] { (byte) 0xE0, (byte) 0xF8, (byte) 0xC8 }, 0, param.Capability, 0, 3);
			byte[] merchNameByte = "tkp-sber".getBytes(Charset.forName("UTF-8"));
			System.arraycopy(merchNameByte, 0, param.MerchName, 0, merchNameByte.length);
			param.TerminalType = 34;
			
			ServiceManager.getInstence().getPboc().setPosTermPara(param);
			param = ServiceManager.getInstence().getPboc().getPosTermPara();


			PosTermInfo info = ServiceManager.getInstence().getPboc().getPosTermInfo();
			info.bForcedOnline = 1;	// 1 免密免签
			ServiceManager.getInstence().getPboc().setPosTermInfo(info);

	
			// Stored terminal parameter files are deleted before every AID and CA entry from
			// CUPParam is loaded again.
			LoadParamManage.getInstance().DeleteAllTerParamFile();
		
			// add all CAPK and AID
			for (int i = 0; i < CUPParam.aid_data.length; i++)
			{
				ServiceManager.getInstence().getPboc().updateAID(0x00, CUPParam.aid_data[i]);
			}
			for (int i = 0; i < CUPParam.ca_data.length; i++)
			{
				ServiceManager.getInstence().getPboc().updateRID(0x00, CUPParam.ca_data[i]);
			}
		}
		catch (Exception ex)
		{
			GhLogger.log("lbc", "initEnvParams " + ex.toString());
		}
	}

	public static void init(Context context)
	{
		smLocker.lock();
		try
		{
			smContext = context;

			GlobalTransData.getInstance().init(smContext);

			ServiceManager.getInstence().init(smContext);

			initEnvParams();

			try
			{
				smPboc = ServiceManager.getInstence().getPboc();
				smPboc.setEmvParamSetBySdk(false);
			}
			catch (Exception ex)
			{
				GhLogger.log("lbc", "init " + ex.toString());
			}
		}
		finally
		{
			// Released even if GlobalTransData or ServiceManager init throws; the exception then
			// propagates and the native initFinished call below is never reached.
			smLocker.unlock();
		}
		// the host waits for this before it starts a payment
		LemonBankHelperJavaNatives.initFinished();
	}

	public static boolean startReadCard(String sum)
	{
		try
		{
			GhLogger.log("lbc", "startReadCard_p " + sum + " " + changeAmount(sum));

			Intent intent = new Intent();

			// amount=196100 means 1961.00
			Property.getInstance().setIfForceSupportPinByPass(false);
			intent.putExtra("amount", formatAmount(sum));
			
			int cardTransSupported = 4;
			intent.putExtra("use_device", cardTransSupported);

			boolean isSupportEC = false; // flag for support cash card
			intent.putExtra("isSupportEC", isSupportEC);
			intent.putExtra("is QPBOC force online", false);
			intent.putExtra("is PBOC force online", false);

			ServiceManager.getInstence().getPboc().setEmvParamSetBySdk(false);

			// 258: transfer processing mode passed to the SDK
			ServiceManager.getInstence().getPboc()
					.startTransfer(258, intent, new OfflinePBOCListener(smContext, changeAmount(sum)));
			
			// True only means the transfer was started; the payment outcome arrives later through
			// the listener.
			return true;
		}
		catch (Exception ex)
		{
			GhLogger.log("lbc", ex.toString());
			ex.printStackTrace();
			// Any exception, including a NumberFormatException from formatAmount on non-numeric
			// input, yields false.
			return false;
		}
	}
	

	public static Integer formatAmount(String val)
	{
		return Integer.parseInt(changeAmount(val).replace(".", ""));
	}

	public static String changeAmount(String str)
	{
		String result = "";
		String temp = str.toString();
		int i = 0, len = temp.length();
		// Removes only the last dot; with none, i ends at -1 and the input is taken unchanged.
		for (i = len - 1; i >= 0; i--)
		{
			if ('.' == temp.charAt(i))
			{
				result = temp.substring(0, i) + temp.substring(i + 1);
				break;
			}
		}
		if (i < 0)
		{
			result = temp;
		}
		len = result.length();
		// strip leading zeros, keeping at least three digits
		int nCntZero = -1;
		// Never strips the zero at index len-3, so "00750" loses two zeros to become "750" and
		// "000" stays as is; e.g. "007.50" ends as "7.50", which formatAmount turns into 750.
		for (i = 0; i < len - 2; i++)
		{
			if (result.charAt(i) != '0')
			{
				break;
			}
			if (i != len - 3)
			{
				nCntZero = i;
			}
			else
			{
				break;
			}
		}

		if (nCntZero != -1)
		{
			result = result.substring(nCntZero + 1);
		}

		len = result.length();

		// Pads a single zero, so "5" becomes "05" and an empty string becomes "0".
		if (len < 3)
		{
			result = "0" + result;
		}
		// Triggered by the original input's length, dot included, and keeps the first twelve
		// characters.
		if (temp.length() > MAXAMTNUM)
		{
			result = result.substring(0, MAXAMTNUM);
		}

		// Reinserts a dot before the last two digits, giving "7.50" for "750"; two-character
		// results like "05" come back without a dot.
		result = result.length() > 2 ? (result.substring(0, result.length() - 2) + "." + result.substring(result.length() - 2)) : result;
		return result;
	}
}
