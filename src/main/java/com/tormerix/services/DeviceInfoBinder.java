/*
 * Answers device-information queries from WebView JavaScript. Each @JavascriptInterface method
 * returns a Build field, returns a fixed value, or calls the POS accessory manager, which can also
 * read and set the date and time. Besides the context given to the constructor, no state is kept,
 * and every call fetches PosAccessoryManager.getDefault() again.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * 提供设备信息相关服务
 */
public class DeviceInfoBinder extends BaseService {
	public DeviceInfoBinder(@NonNull Context context) {
		androidContext = context;
	}

	/**
	 * 获取设备序列号
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	@SuppressLint("NewApi")
	public String getSN() throws Exception {
		// Calls getVersion(7) twice, once for the log line and again for the returned value, so
		// the two come from separate reads.
		LogUtil.si(getClass(),"getSN :"+PosAccessoryManager.getDefault().getVersion(7)) ;
		return PosAccessoryManager.getDefault().getVersion(7) ;
	}

	/**
	 * 获取设备厂商名称
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	public String getVName() throws Exception {
		return Build.MANUFACTURER ;
	}

	@JavascriptInterface
	public String getKSN() throws Exception {
		// Reads getVersion(8) from the accessory manager, the same source as getSN with a
		// different selector.
		return PosAccessoryManager.getDefault().getVersion(8);
	}

	/**
	 * 获取设备型号
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	public String getDeviceType() throws Exception {
		return Build.MODEL;
	}


	/**
	 * 设置系统时间
	 * @param thedate	- packet of date time
	 */
	@JavascriptInterface
	public void setSpTime(@NonNull byte[] thedate) throws Exception {
		// Passes the byte array to setDateTime unchanged, so its layout is whatever the accessory
		// manager expects. getSpTime returns the array from getDateTime as is.
		PosAccessoryManager.getDefault().setDateTime(thedate);
	}


	/**
	 * 获取系统时间
	 * @return
	 */
	@JavascriptInterface
	public byte[] getSpTime() throws Exception {
		return PosAccessoryManager.getDefault().getDateTime();

	}


	/**
	 * 获取操作系统版本信息
	 * @return
	 */
	@JavascriptInterface
	public String getSystemVersion()  {
		return PosAccessoryManager.getDefault().getVersion(3);

	}

	/**
	 * 获取SP版本号
	 * @return
	 */
	@JavascriptInterface
	public String getSystemSpVersion()  {
		// Makes the same getVersion(1) call as getSpVersion, so both return the same value.
		return PosAccessoryManager.getDefault().getVersion(1);

	}
	
	/*****************************************************************************
	 *
	 * 方法   : getSpVersion
	 * 功能 : 获取SP版本号
	 * @return
	 *
	 *****************************************************************************/
	@JavascriptInterface
	public String getSpVersion()  {
		return PosAccessoryManager.getDefault().getVersion(1);

	}
	
	/*****************************************************************************
	 *
	 * 方法   : getSDKVersion
	 * 功能 : 获取SDK版本号
	 * @return
	 *****************************************************************************/
	@JavascriptInterface
	public String getSDKVersion()throws Exception {
		// A fixed string, not read from the device or the accessory manager.
		return "2.0.37.20200403";
	}
	
	/**
	 * 获取设备供应商标识
	 * @return
	 * @throws Exception
	 * @deprecated
	 */
	@Deprecated
	@JavascriptInterface
	public String getVID() throws Exception {
		// Returns null on every call.
		return null;
	}

}
