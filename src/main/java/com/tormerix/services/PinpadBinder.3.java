package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

@SuppressWarnings("unused")
/**
 * TMK -> TPK TAK TEK TDK
 * 
 */
public class PinpadBinder extends BaseService {
	private SpFunctions spdev = new SpFunctions();
	
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	
	@JavascriptInterface
	public boolean loadTDKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
		LogUtil.si(getClass(), "loadTDKeyByArea");
		validateNull(keyValue, "keyValue");
		
		// Hex input must pack into whole bytes; an odd length is rejected before the range checks.
		if(keyValue.length()%2 > 0)
		{
			throw new Exception("The length of keyValue cannot be divisible by 2");
		}
		
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		

		
		// The area's TMK must be in place first because the new key is loaded under slot 62, where
		// the TMK was written.
		if (LoadTmkSM4OfArea(area, mkid))
		{
			
			if(checkValue != null)
			{
				// Check value present: the load passes flag 1 and the packed check bytes so the
				// device can verify the key.
				byte[] k1 = BCDHelper.stringToBcd(keyValue, keyValue.length());
				byte[] checkValueByte = BCDHelper.stringToBcd(checkValue, checkValue.length());
				if(LoadKeySM4(2, 62, 6, 62, k1.length, k1, 1,checkValueByte))
				{
					// Ownership is recorded before saving, and the key is saved only after the
					// device accepted it.
					addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
					return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
				}
				
			}
			else
			{
				byte[] k1 = BCDHelper.stringToBcd(keyValue, keyValue.length());
				// No check value: flag 0 and an empty 5-byte buffer.
				if(LoadKeySM4(2, 62, 6, 62, k1.length, k1, 0, new byte[5]))
				{
					addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
					return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
				}
			}
			return false;
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * 加载序列号密钥
	 * @param sNKey 序列号密钥
	 */
	public boolean loadSnKey(@NonNull String sNKey) throws Exception{
		// Whole 16-byte blocks of hex are required, so the key is 16, 32 or 48 characters and so
		// on.
		if(sNKey == null || sNKey.length()%16 != 0){
			LogUtil.se(getClass(), "序列号密钥格式错误！");
			LogUtil.se(getClass(), "Key format error of serial number!");
			throw new Exception("Key format error of serial number!");
		}
		byte[] k1 = BCDHelper.stringToBcd(sNKey, sNKey.length());
		if(LoadKeySM4(0, 0, 6, 64, k1.length, k1,0, new byte[5])){
			LogUtil.si(getClass(), "序列号密钥载入成功！");
			LogUtil.si(getClass(), "Serial number key loaded successfully!");
			// The write-result report is only sent when the SDK version check passes; any
			// exception here is swallowed so a successful load still returns true.
			try {
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1,0);
			} catch (Exception e) {
			}
			// The key is also kept in local storage at index 1, type 16, after the device accepts
			// it.
			KeyTools.SaveKey(1, 16, sNKey);
		}else{
			LogUtil.se(getClass(), "序列号密钥载入失败！");
			LogUtil.se(getClass(), "Serial number key load failed!");
			return false;
		}
		return true;
	}
	
	/**
	 * 获取加密后的唯一标识
	 * @param snVal 机器的SN号
	 * @param data 参与计算的数据
	 */
	public String getEncryptedUniqueCode(@NonNull String snVal, @NonNull String data) throws Exception{
		if( null == snVal || null == data ){
			LogUtil.se(getClass(), "getEncryptedUniqueCode数据不对");
			LogUtil.se(getClass(), "getEncryptedUniqueCode data is not correct");
			throw new Exception("getEncryptedUniqueCode data is not correct");
		}
		byte[] key = null;
		if(loadSnk()){
			// The serial number is normalised before it is joined with the data, so the same
			// device always feeds the same prefix.
			snVal = AppTools.getFixedDeviceSn(snVal);
			try {
				key = macSM4(snVal + data);
				LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(key, key.length));
				LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(key, key.length));
				// The MAC bytes are ASCII hex characters, so building a String from them gives
				// readable text.
				return new String(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			throw new Exception("Load the sn key error");
		}

		// Reached only when the MAC step threw; the caller gets null rather than an exception.
		return null;
	}
	
	/**
	 * 使用序列号密钥对数据进行加密
	 */
	public String encryptDataBySnKey(@NonNull String data) throws Exception{
		// Byte length of the packed hex, rounded up: 7 hex characters need 4 bytes. The result is
		// not passed on.
		byte[] outEnc = new byte[data.length()/2+ data.length()%2];
		byte[] dataByte = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData["+dataByte.length+"] :" + BCDHelper.hex2DebugHexString(dataByte, dataByte.length));
		byte[] rspEnc = new byte[dataByte.length];
		// Slot 64 is the index loadSnKey writes the serial-number key to, so this only works after
		// that key is loaded.
		int encRet = spdev.PedDes(64, dataByte.length,  dataByte, rspEnc,1);
		LogUtil.si(getClass(), "加密返回值为 " + encRet);
		LogUtil.si(getClass(), "The encrypted return value is " + encRet);
        // The return code is logged but not checked; a failed call still returns the hex of the
        // output buffer.
        String a = BCDHelper.bcdToString(rspEnc,0,rspEnc.length);
        return a;
	}

	/**
	 * 计算MAC
	 * @param data 需要计算MAC的数据
	 */
	private byte[] macSM4(String data) throws Exception {
		LogUtil.si(getClass(), "唯一标识计算数据 " + data);
		LogUtil.si(getClass(), "Unique identification of calculated data  " + data);
		byte[] dataByte = data.getBytes();
		return macSM4(dataByte);
	}

	private byte[] macSM4(byte[] data) throws Exception {

		LogUtil.si(getClass(),"唯一标识计算数据bytes " + BCDHelper.bcdToString(data, 0, data.length));
		LogUtil.si(getClass(),"The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data, 0, data.length));


		// 按16字节分块，逐块异或
		int nTm = (data.length + 16 - 1) / 16;
		int srcLoc = 0;
		byte[] TM = null;
		for (int i = 0; i < nTm; i++) {
			byte[] t = new byte[16];
			if (i != nTm - 1)// 非最后一块
			{
				System.arraycopy(data, srcLoc, t, 0, 16);
				srcLoc += 16;
			} else {
				// The last block is zero-padded to 16 bytes; this also covers an exact multiple of
				// 16, where the copy length is 16.
				System.arraycopy(data, srcLoc, t, 0, data.length - srcLoc);
			}
			if (i != 0)
				TM = PSAM.XOR(TM, t);
			else
				TM = t;
		}
		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(TM));

		// The XOR of all blocks is hex-encoded into 32 ASCII bytes; the first 16 are encrypted
		// under the serial-number key, XORed with the last 16, then encrypted again.
		byte[] b16 = PSAM.bytes2HexString(PSAM.subByte(TM, 0, 16)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(b16));
		String b17 = PSAM.bytes2HexString(PSAM.subByte(b16, 0, 16));
		LogUtil.si(getClass(), "TM3:" + b17);
		String b18 = encryptDataBySnKey(b17);

		LogUtil.si(getClass(), "TM4--das:" + b18);
		byte[] b18a = PSAM.hexString2Bytes(b18);

		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(b18a));
		String a = encryptDataBySnKey(PSAM.bytes2HexString(PSAM.XOR(b18a, PSAM.subByte(b16, 16, 32))));
		LogUtil.si(getClass(), "TM5:" + a);
		// Only the first 8 ASCII characters of the final hex string are returned, so the result is
		// 8 printable bytes, not raw cipher output.
		return PSAM.subByte(a.getBytes(), 0, 8);
	}

	/**
	 * 加载区域TLK
	 * 
	 * @param area
	 *            区域号（1-60）
	 */
	private boolean LoadTlkOfArea(int area) throws Exception {
		LogUtil.si(getClass(), "LoadTlkOfArea [area] = " + area);

		// Area 0 returns false before validation, which would otherwise throw.
		if (area == 0)
			return false;

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);

		// The TLK is stored per area at type 1 and is loaded into slot 61 in the clear.
		String tlk = KeyTools.GetKeyString(area, 1);
		LogUtil.si(getClass(), area + "区域TLK = " + (tlk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TLK = " + (tlk != null ? "***" : null));
		if (tlk != null) {
			byte[] k1 = BCDHelper.stringToBcd(tlk, tlk.length());
			if (LoadKey(0, 0, 2, 61, k1.length, k1, 0, new byte[5]))
				return true;
		}

		return false;
	}

	private boolean LoadTlkSM4OfArea(int area) throws Exception {
		LogUtil.si(getClass(), "LoadTlkOfArea [area] = " + area);

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);

		String tlk = KeyTools.GetKeyString(area, 1);
		LogUtil.si(getClass(), area + "区域TLK = " + (tlk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TLK = " + (tlk != null ? "***" : null));
		if (tlk != null) {
			byte[] k1 = BCDHelper.stringToBcd(tlk, tlk.length());
			if (LoadKeySM4(0, 0, 2, 61, k1.length, k1,0, new byte[5]))
				return true;
		}

		return false;
	}

	/**
	 * 加载区域主密钥(TMK)
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTmkOfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		String tmk = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);

		LogUtil.si(getClass(), area + "区域TMK = " + (tmk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TMK = " + (tmk != null ? "***" : null));
		if (tmk != null) {
			// A "havetlk" prefix marks a TMK stored encrypted under the area TLK, written as
			// fields joined by "&".
			if (tmk.startsWith("havetlk")) // 有TLK
			{
				// The TLK must be in slot 61 before the TMK can be decrypted from it; its result
				// is not checked, so a missing TLK shows up as a failed TMK load.
				LoadTlkOfArea(area); // 先导入TLK再解密TMK

				String[] tmklist = tmk.split("&");
				LogUtil.si(getClass(), "tmklist.length = " + tmklist.length);
				LogUtil.si(getClass(), "tmklist.toString = " + tmklist.toString());

				// Three fields: the second is the encrypted TMK and the third its check value.
				if (tmklist.length == 3) // 新生成TMK，需要解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");
					LogUtil.si(getClass(), "tmklist[2] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					byte[] k2 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());

					if (LoadKey(2, 61, 2, 62, k1.length, k1, 1, k2))
						return true;
				} else if (tmklist.length == 2) // 兼容性处理，TMK不用解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());

					if (LoadKey(2, 61, 2, 62, k1.length, k1, 0, new byte[5]))
						return true;
				} else
					return false;
			} else // TMK没有经过TLK加密
			{
				// Without the prefix the whole string is the TMK, loaded directly into slot 62.
				byte[] k1 = BCDHelper.stringToBcd(tmk, tmk.length());
				if (LoadKey(0, 0, 2, 62, k1.length, k1, 0, new byte[5]))
					return true;
			}
		}

		return false;
	}

	private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTmkSM4OfArea [area] = " + area + " [mkid] = " + mkid);

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		String tmk = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);

		LogUtil.si(getClass(), area + "区域TMK = " + (tmk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TMK = " + (tmk != null ? "***" : null));
		if (tmk != null) {
			if (tmk.startsWith("havetlk")) // 有TLK
			{
				LoadTlkSM4OfArea(area); // 先导入TLK再解密TMK

				String[] tmklist = tmk.split("&");
				LogUtil.si(getClass(), "tmklist.length = " + tmklist.length);
				LogUtil.si(getClass(), "tmklist.toString = " + tmklist.toString());

				if (tmklist.length == 3) // 新生成TMK，需要解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");
					LogUtil.si(getClass(), "tmklist[2] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					byte[] k2 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());

					if (LoadKeySM4(2, 61, 2, 62, k1.length, k1, 1, k2))
						return true;
				} else if (tmklist.length == 2) // 兼容性处理，TMK不用解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());

					if (LoadKeySM4(2, 61, 2, 62, k1.length, k1, 0, new byte[5]))
						return true;
				} else
					return false;
			} else // TMK没有经过TLK加密
			{
				byte[] k1 = BCDHelper.stringToBcd(tmk, tmk.length());
				if (LoadKeySM4(0, 0, 2, 62, k1.length, k1, 0, new byte[5]))
					return true;
			}
		}

		return false;
	}

	/**
	 * 加载区域工作密钥
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTakOfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		if (!LoadTmkOfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tak = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
		// A missing TAK string throws NullPointerException here after the TMK was already loaded.
		byte[] k1 = BCDHelper.stringToBcd(tak, tak.length());

		LogUtil.si(getClass(), "TAK = ***");
		// The same bytes are also written to slot 63 as type 5; the result of that write is
		// ignored and only the type-4 load decides the return.
		LoadKey(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKey(2, 62, 4, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

		if (!LoadTmkSM4OfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tak = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
		byte[] k1 = BCDHelper.stringToBcd(tak, tak.length());

		LogUtil.si(getClass(), "TAK = ***");
		LoadKeySM4(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKeySM4(2, 62, 4, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * 加载区域工作密钥
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		if (!LoadTmkOfArea(area, mkid)) {
			// Tells the EMV core the online PIN step failed before throwing, so a pending PIN
			// request does not wait.
			PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
			throw new Exception("Failed to load TMK");
		}
		
		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");
		
		String tpk = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
		byte[] k1 = BCDHelper.stringToBcd(tpk, tpk.length());

		LogUtil.si(getClass(), "TPK = ***");
		LoadKey(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKey(2, 62, 3, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTpkSM4OfArea [area] = " + area + " [mkid] = " + mkid);

		if (!LoadTmkSM4OfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tpk = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
		byte[] k1 = BCDHelper.stringToBcd(tpk, tpk.length());

		LogUtil.si(getClass(), "TPK = ***");
		LoadKeySM4(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKeySM4(2, 62, 3, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * 加载区域工作密钥
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTekOfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		if (!LoadTmkOfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}
		
		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");
		
		String tek = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
		byte[] k1 = BCDHelper.stringToBcd(tek, tek.length());

		LogUtil.si(getClass(), "TEK = ***");
		LoadKey(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKey(2, 62, 6, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

		if(!LoadTmkSM4OfArea(area, mkid)){
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tek = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
		byte[] k1 = BCDHelper.stringToBcd(tek, tek.length());

		LogUtil.si(getClass(), "TEK = ***");
		LoadKeySM4(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKeySM4(2, 62, 6, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * 加载TLK
	 * 
	 * @param index
	 *            密钥索引
	 * @param key
	 *            TLK
	 */
	private boolean loadTlk(int index, @NonNull String key) throws Exception {
		LogUtil.si(getClass(), "loadTlk");
		// A null key returns false instead of reaching validateNull.
		if (key == null) {
			return false;
		}
		validateNull(key, "key");

		byte[] k1 = BCDHelper.stringToBcd(key, key.length());

		LogUtil.si(getClass(), "AIDLtlk索引为:" + index);
		LogUtil.si(getClass(), "AIDLtlk index is:" + index);
		LogUtil.si(getClass(), "AIDLtlk为:***");
		LogUtil.si(getClass(), "AIDLtlk is:***");
		LogUtil.si(getClass(), "AIDLtlkbyte为:***");
		LogUtil.si(getClass(), "AIDLtlkbyte is:***");
		// The TLK is written as a master key into slot 61, the slot the area loaders decrypt TMKs
		// from.
		int ret = this.spdev.PedWriteTMK(k1, 61, k1.length);
		if (ret != 0) {
			LogUtil.si(getClass(), "载入主密钥失败 " + ret);
			LogUtil.si(getClass(), "Failed to load the main key " + ret);
			try {
				// Write results are reported to the security manager as 2 on failure and 0 on
				// success; errors from that report are ignored.
				mPosSecManager.SysSetWriteKeyResult(2);
			} catch (Exception e) {
			}
			return false;
		}

		// The key is saved locally and to the upload file only after the device write succeeds.
		KeyTools.SaveKey(index, 1, key);
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 1);// 存储到文件

		sTlk();
		return true;
	}
	
}
