/*
 * Static helpers used across the app. They encode a bitmap to PNG bytes and decode bytes back,
 * check elapsed time, gate operations on ServiceManager's SDK_VERSION, throw on a missing API and
 * rewrite one serial-number prefix. Both version gates compare only the integer after the first
 * underscore of each version string.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTools {
	public static byte[] getBytes(Bitmap bitmap) {
		LogUtil.si(AppTools.class,"Convert from bitmap to byte array");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is recycled right after encoding, so callers must not use it after this call.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		bitmap.recycle();
		byte[] bytes = out.toByteArray();
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtil.si(AppTools.class,"Convert from bitmap to byte array over");
		return bytes;
	}

	public static Bitmap getBitmap(byte[] data) {

		// Returns null for null input. decodeByteArray also yields null when the bytes are not a
		// decodable image.
		if (null != data) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			return bitmap;
		} else {
			return null;
		}
	}

	public static boolean isTimeout(long begTime, int timeout) {

		// A negative timeout never expires. Otherwise expiry needs strictly more than timeout ms
		// elapsed, with no margin, unlike the serial reader's 20 ms.
		if (timeout < 0) {
			return false;
		}

		if ((System.currentTimeMillis() - begTime) > timeout) {
			return true;
		}

		return false;
	}


	/**
	 * 校验sdk版本：SDK版本中下划线后的版本号须大于传入版本下划线后的版本号
	 * @param version
	 * @throws Exception
	 */
	public static void validateSdkVersion(String version) throws Exception{
		LogUtil.si(KeyTools.class,"validateSdkVersion");
		// A null version, or one lacking either '.' or '_', skips the check. A device SDK_VERSION
		// lacking them always throws.
		if (version == null || (!version.contains(".")) || (!version.contains("_"))){
			return;
		}else{

			// 设备SDK版本
			if (ServiceManager.getInstence().SDK_VERSION == null || (!ServiceManager.getInstence().SDK_VERSION.contains(".")) || (!ServiceManager.getInstence().SDK_VERSION.contains("_"))){
				throw new Exception("It is not allowed to perform this operation on a lower than "+ version +" version.");
			}else {

				// 传进来的值部分
				String[] targetVersionParts = version.split("_");
				// The segment after the first underscore goes to parseInt, which throws
				// NumberFormatException if it is not a plain integer.
				String[] deviceVersionParts = ServiceManager.getInstence().SDK_VERSION.split("_");
				targetVersionParts[0].split(".");
				deviceVersionParts[0].split(".");

				// 传进来的版本串下划线后的版本号
				int targetVersionCode = Integer.parseInt(targetVersionParts[1]);


				// 以下是校验版本是否满足要求


				if (Integer.parseInt(deviceVersionParts[1]) <= targetVersionCode){
					// The device code must be strictly greater. Target "1.0_5" passes on device
					// "1.2_6" but throws on "1.2_5".
					throw new Exception("It is not allowed to perform this operation on a lower than "+ version +" version");
				}else {
					return;
				}
			}
		}
	}

	/**
	 * 校验sdk版本：SDK版本中下划线后的版本号不得小于传入版本下划线后的版本号
	 * @param version
	 * @throws Exception
	 */
	public static void validateSdkVersionL(String version) throws Exception{
		LogUtil.si(KeyTools.class,"validateSdkVersionL");
		if (version == null || (!version.contains(".")) || (!version.contains("_"))){
			return;
		}else{

			// 设备SDK版本
			if (ServiceManager.getInstence().SDK_VERSION == null || (!ServiceManager.getInstence().SDK_VERSION.contains(".")) || (!ServiceManager.getInstence().SDK_VERSION.contains("_"))){
				throw new Exception("It's not allowed to be below "+ version +" this operation is performed on the version");
			}else {

				// 传进来的值部分
				String[] targetVersionParts = version.split("_");
				String[] deviceVersionParts = ServiceManager.getInstence().SDK_VERSION.split("_");
				targetVersionParts[0].split(".");
				deviceVersionParts[0].split(".");

				// 传进来的版本串下划线后的版本号
				int targetVersionCode = Integer.parseInt(targetVersionParts[1]);


				// 以下是校验版本是否满足要求


				if (Integer.parseInt(deviceVersionParts[1]) < targetVersionCode){
					// Unlike validateSdkVersion, an equal code passes. Target "1.0_5" is allowed
					// on device "1.2_5", while "1.2_4" throws.
					throw new Exception("It's not allowed to be below "+ version +" this operation is performed on the version");
				}else {
					return;
				}
			}
		}
	}

	//检验api是否存在
	public static void validateApiIsExist(boolean isExist) throws Exception{
		// A false flag becomes an exception, so callers can guard an operation with one call.
		if (!isExist){
			throw new Exception("The device has not been opened，wrong operation!");
		}
	}

	public static String getFixedDeviceSn(String deviceSn){
		LogUtil.si(AppTools.class,"getFixedDeviceSn = "+deviceSn);
		String fixedSn = deviceSn;
		// deviceSn must be non-null, since startsWith is called on it. replace swaps every
		// occurrence of the 16-digit string, so "0000150400001504AB" becomes "00001504AB". Serials
		// without that prefix are returned unchanged.
		if(deviceSn.startsWith("0000150400001504")){
			LogUtil.se(AppTools.class,"You need to process the serial number!");
			fixedSn = deviceSn.replace("0000150400001504","00001504");
		}
		LogUtil.si(AppTools.class,"fixedSn = "+fixedSn);
		return fixedSn;
	}

}
