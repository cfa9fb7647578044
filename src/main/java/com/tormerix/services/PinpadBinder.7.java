package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PinpadBinder extends BaseService {
	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

	@JavascriptInterface
	public int calMacForDukpt(int kId,int algMode,byte[] data,PosByteArray dataLen,PosByteArray mac){
		LogUtil.si(getClass(), "进入calMacForDukpt:"
				+ BCDHelper.bcdToString(data, 0, data.length));
		return mPosSecManager.PedGetMacDukpt(kId, algMode, data, dataLen, mac);
	}
	@JavascriptInterface
	public int calDesForDukpt(int keyid, int alg, byte[] desData, int len, @NonNull
	byte[] initKsn, PosByteArray ksn,PosByteArray outbuf){
		LogUtil.si(getClass(), "进入calDesForDukpt:"
				+ BCDHelper.bcdToString(initKsn, 0, initKsn.length));
		if(desData == null){
			desData = new byte[16];
		}
		return mPosSecManager.PedDukptDes(keyid, alg, desData, len, initKsn, outbuf, ksn);
	}

	@JavascriptInterface
	public int getKsnForNextTime(int keyid, PosByteArray outksn){
		LogUtil.si(getClass(), "进入getKsnForNextTime");
		return mPosSecManager.PedGetDukptKsn(keyid, outksn);
	}
	@JavascriptInterface
	public int IncreaseKsn(int keyid){
		LogUtil.si(getClass(), "进入IncreaseKsn");
		return mPosSecManager.PedDukptIncreaseKsn(keyid);
	}

	private boolean beep = true;
	@JavascriptInterface
	public void setPinpadBeep(boolean pinpadBeep){
		this.beep = pinpadBeep;
	}
	@JavascriptInterface
	public void setPinpadClickBeepAssert(@NonNull String assertName) throws IOException {
		FileOperate.copyFileToSD(this.androidContext, assertName, "/sdcard/pinpadService/raw/", "beep.wav");
		LogUtil.si(getClass(), "Click文件是否存在" + new File("/sdcard/pinpadService/raw/beep.wav").exists());
		LogUtil.si(getClass(), "Is it The Click file exists " + new File("/sdcard/pinpadService/raw/beep.wav").exists());
	}
	@JavascriptInterface
	public void setPinpadVoiceAssert(@NonNull String assertName) throws IOException {
		FileOperate.copyFileToSD(this.androidContext, assertName, "/sdcard/pinpadService/raw/", "voice.wav");
		LogUtil.si(getClass(), "Click文件是否存在" + new File("/sdcard/pinpadService/raw/voice.wav").exists());
		LogUtil.si(getClass(), "Is it The Click file exists " + new File("/sdcard/pinpadService/raw/voice.wav").exists());
	}

	private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";
	
	@JavascriptInterface
	public void GenerateRsaKeyPair(int keyIndex) throws Exception {
		validateMinNumber(keyIndex, "rsa index", 0);
		validateMaxNumber(keyIndex, "rsa index", 20);
		KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
	    SecureRandom random = new SecureRandom();
	    keygen.initialize(2048, random);
	
	    KeyPair keyPair = keygen.genKeyPair();
	    byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
	    byte[] privateKeyBytes = keyPair.getPrivate().getEncoded();

		LogUtil.si(getClass(), "rsa publickey format:" + keyPair.getPublic().getFormat() + " alg:" + keyPair.getPublic().getAlgorithm());
		LogUtil.si(getClass(), "rsa privatekey format:" + keyPair.getPrivate().getFormat() + " alg:" + keyPair.getPrivate().getAlgorithm());
		LogUtil.si(getClass(), "generate rsa publickey:" + BCDHelper.bcdToString(publicKeyBytes, 0, publicKeyBytes.length));
		LogUtil.si(getClass(), "generate rsa privatekey length:" + privateKeyBytes.length);

	    KeyTools.SaveKey(keyIndex, 18, privateKeyBytes);
	    KeyTools.SaveKey(keyIndex, 17, publicKeyBytes);
	}
	
	@JavascriptInterface
	public void removeRSAKey(int keyIndex) throws Exception {
		validateMinNumber(keyIndex, "rsa index", 0);
		validateMaxNumber(keyIndex, "rsa index", 20);
	    KeyTools.DeleteKey(keyIndex, 18);
	    KeyTools.DeleteKey(keyIndex, 17);
	}


	@JavascriptInterface
	public boolean storeCertificate(int certIndex,@NonNull byte[] certData) throws Exception {
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		validateNull(certData, "certData");
		return KeyTools.SaveKey(certIndex, 19,certData);
	}
	
	@JavascriptInterface
	public byte[] getCertificate(int certIndex) throws Exception {
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		return KeyTools.GetKeyBytes(certIndex, 19);
	}


	@JavascriptInterface
	public byte[] getRsaPublicKey(int keyIndex) {
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
			return KeyTools.GetKeyBytes(keyIndex, 17);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	private PublicKey getPublicKey(@NonNull byte[] publicKeyBytes){
		
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
		KeyFactory keyFactory;
		try {
		    keyFactory = KeyFactory.getInstance("RSA");
		    return keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (InvalidKeySpecException e) {
		    e.printStackTrace();
		}
		return null;
	}
	private PrivateKey getPrivateKey(@NonNull byte[] privateKeyBytes){
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
		KeyFactory keyFactory;
		try {
		    keyFactory = KeyFactory.getInstance("RSA");
		    return keyFactory.generatePrivate(keySpec);
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (InvalidKeySpecException e) {
		    e.printStackTrace();
		}
		return null;
	}
	@JavascriptInterface
	public void setRsaAlgPaddingMode(@NonNull String mode) throws Exception {
		validateNull(mode, "alg and padding mode");
		this.AlgPaddingMode = mode;
	}
	@JavascriptInterface
	public byte[] encrypByRsaPub(int keyIndex,@NonNull byte[] data){
		byte []encData = null;;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
			encData = encryptByRSA(getPublicKey(KeyTools.GetKeyBytes(keyIndex, 17)),data);
		}catch (Exception e){
			e.printStackTrace();
		}	    
	    return encData;
	}
	@JavascriptInterface
	public byte[] encrypByRsaPri(int keyIndex,@NonNull byte[] data){
		byte []encData = null;;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
		    encData = encryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(keyIndex, 18)), data);
		}catch (Exception e){
			e.printStackTrace();
		}
	    
	    return encData;
	}
	@JavascriptInterface
	public byte[] decryptByRsaPub(int keyIndex,@NonNull byte[] data){
		byte []encData = null;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
		    encData = decryptByRSA(getPublicKey(KeyTools.GetKeyBytes(keyIndex, 17)), data);
		}catch (Exception e){
			e.printStackTrace();
		}
	    
	    return encData;
	}
	@JavascriptInterface
	public byte[] decryptByRsaPri(int keyIndex,@NonNull byte[] data) {
		byte []encData = null;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
		    encData = decryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(keyIndex, 18)), data);
		}catch (Exception e){
			e.printStackTrace();
		}
	    
	    return encData;
	}
	
	/**
	 * RSA加密
	 * @param key
	 * @param plainBytes
	 * @return
	 */
	private byte[] encryptByRSA(@NonNull Key key, @NonNull byte[] plainBytes) {
		if(key == null || plainBytes == null){
			LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
			return null;
		}
		byte[] encryptBytes = null;
		try {
			Cipher cipher = Cipher.getInstance(AlgPaddingMode);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encryptBytes = cipher.doFinal(plainBytes, 0, plainBytes.length);
			String encStr = PosUtils.bytesToHexString(encryptBytes);
			LogUtil.si(PinpadBinder.class, "encryptByRSA:" + "plainBytes length: " + plainBytes.length
					+ "\n encryptByRSA: encryptBytes: " + encStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptBytes;
	}

	/**
	 * RSA解密
	 * @param key
	 * @param encryptBytes
	 * @return
	 */
	private byte[] decryptByRSA(@NonNull Key key, @NonNull byte[] encryptBytes) {
		if(key == null || encryptBytes == null){
			LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
			return null;
		}
		byte[] plainBytes = null;
		try {
			Cipher cipher = Cipher.getInstance(AlgPaddingMode);
			cipher.init(Cipher.DECRYPT_MODE, key);
			plainBytes = cipher.doFinal(encryptBytes, 0, encryptBytes.length);
			String encStr = PosUtils.bytesToHexString(encryptBytes);
			LogUtil.si(PinpadBinder.class, "decryptByRSA: encryptBytes: " + encStr
					+ "\n decryptByRSA: plainBytes length: " + plainBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plainBytes;
	}
	
	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedData,int area) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+" encryptedData="+BCDHelper.bcdToString(encryptedData,0,encryptedData.length)+" area="+area);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedData, "encryptedData");
		byte[] decData = decryptByRsaPri(rsaIndex, encryptedData);
		validateNull(decData, "decryptByRsaPri data");
		LogUtil.si(getClass(), "decData length="+decData.length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData,0,decData.length));
	}
	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedData,int area,int decryptedIndexStart,int decryptedIndexEnd) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+" encryptedData="+BCDHelper.bcdToString(encryptedData,0,encryptedData.length)+
				" area="+area+" decryptedIndexStart="+decryptedIndexStart+" decryptedIndexEnd="+decryptedIndexEnd);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedData, "encryptedData");
		validateMinNumber(decryptedIndexStart, "decryptedIndexStart", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", decryptedIndexStart);
		byte[] decData = new byte[decryptedIndexEnd-decryptedIndexStart];
		byte[] tmp = decryptByRsaPri(rsaIndex, encryptedData);
		validateNull(tmp, "decryptByRsaPri data");
		LogUtil.si(getClass(), "tmp length="+tmp.length);
		System.arraycopy(tmp, decryptedIndexStart, decData, 0, decData.length);
		LogUtil.si(getClass(), "decData length="+decData.length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData,0,decData.length));
	}

	private byte[] mac(@NonNull String data,int keyIndex) throws Exception {
		if(data.length() % 2 != 0){
			LogUtil.si(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is "+data.length() + "noninteger，need to be complemented");
			data = data + '0';
		}
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		return mac(bcdData,keyIndex);
	}


	private byte[] mac(@NonNull byte[] data,int keyIndex) throws Exception {
		int blockNo = (data.length+7)/8;
		int offs = 0;
		byte[] edata = null;
		byte[] byteVector = null;
		for( int i=0; i<blockNo; i++ ){
			// a short last block is zero-padded to 8 bytes
			byteVector = new byte[8];
			if( i != blockNo -1 ){
				System.arraycopy(data, offs,byteVector, 0, 8);
				offs += 8;
			}else
				System.arraycopy(data, offs,byteVector, 0, data.length-offs);
			if( i != 0 )
				byteVector = PSAM.XOR(edata, byteVector);
			edata = byteVector;
		}

		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));

		edata = PSAM.bytes2HexString(PSAM.subByte(edata, edata.length-8, edata.length)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(edata));

		String das = PSAM.bytes2HexString(PSAM.subByte(edata, 0, 8));
		LogUtil.si(getClass(), "TM3:" + das);
		LogUtil.si(getClass(), "encryptDataByindex:[index] = "+keyIndex+" [data] = " + das);

		das = encryptDataByindex(keyIndex, das);
		LogUtil.si(getClass(), "TM4--das:" + das);

		byte[] dasBytes = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(dasBytes));

		das = encryptDataByindex(keyIndex, PSAM.bytes2HexString(PSAM.XOR(dasBytes,
				PSAM.subByte(edata, 8, 16))));
		LogUtil.si(getClass(), "TM5:" + das);

		return PSAM.subByte(das.getBytes(), 0, 8);
	}
	private byte[] macSM4(@NonNull String data,int keyIndex) throws Exception {
		if(data.length() % 2 != 0){
			LogUtil.si(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is "+data.length() + "noninteger，need to be complemented");
			data = data + '0';
		}
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		return macSM4(bcdData,keyIndex);
	}

	private byte[] macSM4(@NonNull byte[] data,int keyIndex) throws Exception {
		LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(data,0,data.length));
		LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data,0,data.length));
		int blocks = (data.length + 15) / 16;
		int offs = 0;
		byte[] edata = null;
		byte[] byteVector = null;
		for( int i=0; i< blocks; i++ ){
			// a short last block is zero-padded to 16 bytes
			byteVector = new byte[16];
			if( i != blocks -1 ){
				System.arraycopy(data, offs, byteVector, 0, 16);
				offs += 16;
			}else
				System.arraycopy(data, offs, byteVector, 0, data.length-offs);
			if( i != 0 )
				byteVector = PSAM.XOR(edata, byteVector);
			edata = byteVector;
		}

		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));

		edata = PSAM.bytes2HexString(PSAM.subByte(edata, 0, 16)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(edata));

		String das = PSAM.bytes2HexString(PSAM.subByte(edata, 0, 16));
		LogUtil.si(getClass(), "TM3:" + das);

		das = encryptDataByindex(keyIndex, das);
		LogUtil.si(getClass(), "TM4--das:" + das);

		byte[] dasBytes = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(dasBytes));

		das = encryptDataByindex(keyIndex, PSAM.bytes2HexString(PSAM.XOR(dasBytes,
				PSAM.subByte(edata, 16, 32))));
		LogUtil.si(getClass(), "TM5:" + das);

		return PSAM.subByte(das.getBytes(), 0, 8);
	}

	private String encryptDataByindex(int index, @NonNull String data) throws Exception {
		if (data == null){
			throw new Exception("Data should not be null");
		}

		byte[] bcdData = new byte[data.length()/2 + data.length()%2];
		bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData["+bcdData.length+"] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
		byte[] pbOutData = new byte[bcdData.length];
		spdev.PedDes(index, bcdData.length, bcdData, pbOutData, 1);

		LogUtil.si(getClass(), "加密后的数据:"+BCDHelper.hex2DebugHexString(pbOutData, pbOutData.length));
		LogUtil.si(getClass(), "Encrypted data:"+BCDHelper.hex2DebugHexString(pbOutData, pbOutData.length));
		return BCDHelper.bcdToString(pbOutData,0,pbOutData.length);
	}

	public byte[] signBySha256WithRsa(int privateRsaKeyIndex,String data) throws Exception {
		validateMinNumber(privateRsaKeyIndex, "rsa index", 0);
		validateMaxNumber(privateRsaKeyIndex, "rsa index", 20);
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(getPrivateKey(KeyTools.GetKeyBytes(privateRsaKeyIndex, 18)));
		sig.update(data.getBytes("UTF-8"));
		byte[] signature = sig.sign();
		return signature;
	}

	public boolean verifySignBySha256WithRsa(int publicRsaKeyIndex,byte[] signature,String origData) throws Exception {
		validateMinNumber(publicRsaKeyIndex, "rsa index", 0);
		validateMaxNumber(publicRsaKeyIndex, "rsa index", 20);
		Signature sig = Signature.getInstance("SHA256withRSA");
		PublicKey pub = getPublicKey(KeyTools.GetKeyBytes(publicRsaKeyIndex, 17));
		sig.initVerify(pub);
		sig.update(origData.getBytes("UTF-8"));
		boolean verify = sig.verify(signature);
		return verify;
	}

	public boolean KeyExists(int mKeyId,int mKcvMode,int mKeyType) {
		String Kcv = null;
		switch (mKeyType) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 9:
			try {
				Kcv = KeyTools.GetKeyString(getKeyIndex(mKeyId, mKeyType,mKcvMode), mKeyType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				Kcv = KeyTools.GetKeyString(getKeyIndex(mKeyId, 2,mKcvMode), 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				Kcv = KeyTools.GetKeyString(mKeyId, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		
		default:
			break;
		}
		if (Kcv == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean KeyTlkExists(int mKeyId) {
		return KeyExists(mKeyId, 0, 1);
	}

	public boolean loadRsaPublicKey(int keyIndex,byte[] publicKey) throws Exception {
		validateMinNumber(keyIndex, "rsa index", 0);
		validateMaxNumber(keyIndex, "rsa index", 20);
		try {
			return KeyTools.SaveKey(keyIndex, 17, publicKey);
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

}
