/*
 * Manages one shared instance that sets up and hands out the POS device modules: beeper, device
 * info, LED, PIN pad, printer, PBOC, scanner, GPS, serial port and battery. A caller first obtains
 * the instance through getInstence, then runs init (or initForNoSP, which sets up fewer modules).
 * Those methods log firmware and app versions, fill GlobalTransData, create each module that is
 * still null and finally set bInitDevice. Each getter then checks the version hook and
 * bInitDevice, returns the cached module if there is one, and otherwise builds it on demand, so
 * all modules are created at most once until they are released or replaced.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.battery.BatteryBind;
import com.tormerix.define.Property;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.bw.jni.LoadParam;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the module objects in private fields on the single instance, so every caller of the
 * getters receives the same module objects.
 */
public class ServiceManager extends BaseService{

	/**
	 * Stays empty until init or initForNoSP reads selector 5 from the accessory manager; if that
	 * read throws, it keeps its old value.
	 */
	public String SDK_VERSION ="";
	
	private static final String TAG = ServiceManager.class.getSimpleName();
	/**
	 * Created lazily by getInstence; the private constructor means this is the only way to get an
	 * instance.
	 */
	private static ServiceManager instence;

	/**
	 * Private so that instances can only come from getInstence.
	 */
	private ServiceManager() {
		super();
	}

	/**
	 * @explain 单例方法
	 * @return
	 */
	@JavascriptInterface
	public static ServiceManager getInstence() {
		// The first call builds the instance, and every later call returns that same object.
		if (instence == null) {
			instence = new ServiceManager();
		}
		return instence;
	}
	
	/**
	 * @explain 初始化方法，用于初始化设备服务
	 * @param c
	 */
	@JavascriptInterface
	public void init(@NonNull Context c) {

		// Stored first because the package lookup, Property, GlobalTransData and every module
		// constructor below read androidContext.
		androidContext = c;
		LanguageUtils.getInstanse().init(c);	//初始化语言包管理

		// Logging is opened here and closed by closeLog at the end of init, so the version lines
		// below are written during initialisation.
		LogUtil.openAllLog();		// 初始化log:open log
		// 获取sp 版本
		try {
			// All accessory-manager reads share one try block, so the first one that throws skips
			// every remaining version log, SDK_VERSION and apVersion; the catch ignores it and
			// init carries on.
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));
			// 获取AP 版本

			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));
			// 获取DSN版本
			
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));
			
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));
			// 获取HW版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));
			//获取KERNEL版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));
			//获取MP版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));
			//获取PSN版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));
			//获取SDK版本			
			SDK_VERSION =PosAccessoryManager.getDefault().getVersion(5);
			// SDK_VERSION was set just above from selector 5 and is logged here in both languages.
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SDK版本：" + SDK_VERSION);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SDK version：" + SDK_VERSION);
			// apVersion is the string value for selector 3 directly followed by the one for
			// selector 5, with no separator; it is set only when every earlier read in this block
			// succeeded.
			GlobalTransData.getInstance().apVersion = PosAccessoryManager.getDefault().getVersion(3)+PosAccessoryManager.getDefault().getVersion(5);
			
			//获取SDK版本
	        LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"SDK版本：2.0.37.20200403");
	        LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"SDK version：2.0.37.20200403");
			
		} catch (Exception e) {
			// 版本信息获取失败时忽略
		}
		//获取SDK版本
		GlobalTransData.getInstance().sdkVersion = "2.0.37.20200403";
		//获取APK版本信息
		try {
			// If the package name cannot be resolved, the three app fields in GlobalTransData are
			// not written here and the stack trace is printed; the rest of init still runs.
			PackageInfo packageInfo = androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			GlobalTransData.getInstance().appVersion = packageInfo.versionName;
			GlobalTransData.getInstance().appName = packageInfo.applicationInfo.loadLabel(androidContext.getPackageManager()).toString();
			GlobalTransData.getInstance().appPackageName = packageInfo.packageName;
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App版本："+GlobalTransData.getInstance().appVersion);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App version："+GlobalTransData.getInstance().appVersion);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App名称："+GlobalTransData.getInstance().appName);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App name："+GlobalTransData.getInstance().appName);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App包名："+GlobalTransData.getInstance().appPackageName);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App package name："+GlobalTransData.getInstance().appPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			// The catch only prints the trace, so a missing package does not stop device setup.
			e.printStackTrace();
		}
		
		// Device properties are loaded before the modules are built; getPboc and getPinpad later
		// read Property.getInstance().nopci.
		Property.getInstance().init(androidContext);			//初始化设备信息
		
		// Verification and data collection are set up before the modules, in the same order as in
		// initForNoSP.
		DataVerify.getInstance().init();
		DataCollecter.init();
		
		
		// The global data is initialised after the version and app fields above have been filled
		// in.
		GlobalTransData.getInstance().init(androidContext);	//初始化全局变量
		
		// Each module is built only while its field is still null, so calling init again keeps the
		// existing objects instead of replacing them.
		if (beep == null) {
			beep = new BeeperBinder(androidContext);
		}
		if (deviceinfo == null) {
			deviceinfo = new DeviceInfoBinder(androidContext);
		}
		if (led == null) {
			led = new LEDBinder(androidContext);
		}
		if (pinpad == null) {
			pinpad = new PinpadBinder(androidContext);
		}
		if (printer == null) {
			printer = new PrinterBinder(androidContext);
		}
		if (pboc == null) {
			pboc = new PBOCBinder(androidContext);
		}
		
		
		if (scan == null) {
			scan = new ScanBinder(androidContext);
		}
		// GPS construction is the only one wrapped in a try; on failure gps stays null and getGPS
		// will try again later without catching the exception.
		if (gps == null) {
			try {
				gps = new GPSBinder(androidContext);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.si(this.getClass(), LogUtil.LOG_INIT,e.getMessage());
			}
		}


		if (serialPort == null) {
			serialPort = new SerialPortBinder(androidContext);
		}
		// The battery module is built here only when Build.MODEL contains the checked model
		// string; on other models getBattery still builds it on demand.
		LogUtil.si(this.getClass(),"Build.MODEL:"+Build.MODEL);
		if (Build.MODEL.contains("P8000")) {			
			if (battery == null) {
				battery = new BatteryBind(androidContext);
			}
		}

		// Set only after every module constructor above has returned; if one of them throws, this
		// flag stays false and all getters keep refusing.
		bInitDevice = true;

		// The native parameter file move runs only in init, not in initForNoSP.
		LoadParam.MoveParaFile();

		// Closes the logging that was opened at the start of this method.
		LogUtil.closeLog();
	}


	/**
	 * @explain 初始化方法，不初始化设备信息、密码键盘、打印和PBOC模块
	 */
	@JavascriptInterface
	public void initForNoSP(@NonNull Context c) {

		// Same steps as init, but Property is not initialised, and the PIN pad, printer, PBOC and
		// battery modules are not built here; getPinpad, getPrinter and getPboc create them on
		// first request.
		androidContext = c;
		LanguageUtils.getInstanse().init(c);	//初始化语言包管理

		// Uses openLog instead of the openAllLog call that init makes.
		LogUtil.openLog();		// 初始化log:open log
		// 获取sp 版本
		try {
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));
			// 获取AP 版本

			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));
			// 获取DSN版本
			
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));
			
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));
			// 获取HW版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));
			//获取KERNEL版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));
			//获取MP版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));
			//获取PSN版本
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));
			//获取SDK版本			
			SDK_VERSION =PosAccessoryManager.getDefault().getVersion(5);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SDK版本：" + SDK_VERSION);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"VERSION_TYPE_SDK version：" + SDK_VERSION);
			GlobalTransData.getInstance().apVersion = PosAccessoryManager.getDefault().getVersion(3)+PosAccessoryManager.getDefault().getVersion(5);
			
			//获取SDK版本
	        LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"SDK版本：2.0.37.20200403");
	        LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"SDK version：2.0.37.20200403");
			
		} catch (Exception e) {
			// 版本信息获取失败时忽略
		}
		
		//获取SDK版本
		GlobalTransData.getInstance().sdkVersion = "2.0.37.20200403";
		//获取APK版本信息
		try {
			PackageInfo packageInfo = androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			GlobalTransData.getInstance().appVersion = packageInfo.versionName;
			GlobalTransData.getInstance().appName = packageInfo.applicationInfo.loadLabel(androidContext.getPackageManager()).toString();
			GlobalTransData.getInstance().appPackageName = packageInfo.packageName;
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App版本："+GlobalTransData.getInstance().appVersion);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App version："+GlobalTransData.getInstance().appVersion);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App名称："+GlobalTransData.getInstance().appName);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App name："+GlobalTransData.getInstance().appName);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App包名："+GlobalTransData.getInstance().appPackageName);
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"App package name："+GlobalTransData.getInstance().appPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		
		// LoadParam.MoveParaFile is not called on this path.
		DataVerify.getInstance().init();
		DataCollecter.init();
		
		GlobalTransData.getInstance().init(androidContext);	//初始化全局变量
		
		// Only modules still null are built, so modules left over from an earlier init call are
		// kept.
		if (beep == null) {
			beep = new BeeperBinder(androidContext);
		}
		if (deviceinfo == null) {
			deviceinfo = new DeviceInfoBinder(androidContext);
		}
		if (led == null) {
			led = new LEDBinder(androidContext);
		}
		
		if (scan == null) {
			scan = new ScanBinder(androidContext);
		}
		if (gps == null) {
			try {
				gps = new GPSBinder(androidContext);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.si(this.getClass(), LogUtil.LOG_INIT,e.getMessage());
			}
		}

		
		if (serialPort == null) {
			serialPort = new SerialPortBinder(androidContext);
		}
		// After this, getters for modules skipped above will build them lazily instead of throwing
		// the not-initialised error.
		bInitDevice = true;
		LogUtil.closeLog();
	}

	/**
	 * 获取蜂鸣器模块
	 * @return BeeperBinder，蜂鸣器对象
	 * @throws Exception, Service异常
	 * @explain 获取蜂鸣器模块
	 */
	@JavascriptInterface
	public BeeperBinder getBeeper() throws Exception {

		// Each getter runs checks in the same order: version hook, then the init flag, then the
		// cached field. A caller that has not run init or initForNoSP gets an
		// AidlServiceException, even when the module already exists.
		if(!ifVersionPerfect()) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"getBeeper 版本异常");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"getBeeper version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// A module created by init is returned here; the constructor below runs only for a module
		// that init skipped or that was released.
		if (beep != null) {
			return beep;
		}
		beep = new BeeperBinder(androidContext);

		return beep;
	}

	/**
	 * 获取设备信息模块
	 * @return DeviceInfoBinder，设备信息对象
	 * @throws Exception, Service异常
	 * @explain 获取设备信息模块
	 */
	@JavascriptInterface
	public DeviceInfoBinder getDeviceinfo() throws Exception {

		// Follows the same check-then-cache order as getBeeper.
		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getDeviceinfo 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getDeviceinfo version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		if (deviceinfo != null) {
			return deviceinfo;
		}
		deviceinfo = new DeviceInfoBinder(androidContext);

		return deviceinfo;
	}

	/**
	 * 获取指示灯模块
	 * @return LEDBinder，指示灯模块对象
	 * @throws Exception, Service异常
	 * @explain 获取指示灯模块
	 */
	@JavascriptInterface
	public LEDBinder getLed() throws Exception {

		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getLed 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getLed version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		if (led != null) {
			return led;
		}
		led = new LEDBinder(androidContext);

		return led;
	}

	/**
	 * 获取pboc模块
	 * @return PBOCBinder，PBOC对象
	 * @throws Exception, Service异常
	 * @explain 获取pboc模块
	 */
	@JavascriptInterface
	public PBOCBinder getPboc() throws Exception {

		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPboc 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPboc version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// Refuses on devices marked nopci before the cache is looked at, so even a PBOC module
		// built by init is not handed out there.
		if (Property.getInstance().nopci) {
			throw new AidlServiceException( "this is no pci device,can not use this function!");
		}
		if (pboc != null) {
			return pboc;
		}
		pboc = new PBOCBinder(androidContext);

		return pboc;
	}

	/**
	 * 获取密码键盘模块
	 * @return PinpadBinder，密码键盘对象
	 * @throws Exception, Service异常
	 * @explain 获取密码键盘模块
	 */
	@JavascriptInterface
	public PinpadBinder getPinpad() throws Exception {

		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPinpad 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPinpad version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// The same nopci refusal as in getPboc comes before the cached PIN pad is returned.
		if (Property.getInstance().nopci) {
			throw new AidlServiceException( "this is no pci device,can not use this function!");
		}
		if (pinpad != null) {
			return pinpad;
		}
		pinpad = new PinpadBinder(androidContext);

		return pinpad;
	}

	/**
	 * @explain 获取打印模块
	 * @return
	 * @throws Exception 
	 */
	@JavascriptInterface
	public PrinterBinder getPrinter() throws Exception {

		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// A printer freed by releasePrinter is null here, so the next call builds a new one.
		if (printer != null) {
			return printer;
		}
		printer = new PrinterBinder(androidContext);

		return printer;
	}

	/**
	 * @explain 释放打印模块
	 * @throws Exception 
	 */
	public void releasePrinter() throws Exception {
		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// Does nothing when no printer exists; otherwise it releases the printer and clears the
		// field so getPrinter rebuilds it later.
		if (printer != null) {
			printer.release();
			printer=null;
		}
	}

	/**
	 * 获取扫码模块
	 * @return ScanBinder，扫码模块对象
	 * @throws Exception, Service异常
	 * @explain 获取扫码模块
	 */
	@JavascriptInterface
	public ScanBinder getScan() throws Exception {

		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getScan 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getScan version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		if (scan != null) {
			return scan;
		}
		scan = new ScanBinder(androidContext);

		return scan;
	}


	/**
	 * 
	 * 获取GPS模块
	 * @return GPS模块对象
	 * @explain 获取GPS模块
	 */
	@JavascriptInterface
	public GPSBinder getGPS() throws Exception {

		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getGPS 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getGPS version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// Unlike init, the constructor here is not wrapped in a try, so a GPS construction failure
		// reaches the caller.
		if (gps != null) {
			return gps;
		}
		gps = new GPSBinder(androidContext);

		return gps;
	}
	/**
	 * 获取电池模块
	 * @return BatteryBind，电池对象
	 * @throws Exception, Service异常
	 * @explain 获取电池模块
	 */
	public BatteryBind getBattery() throws Exception {

		LogUtil.si(this.getClass(), "getBattery");
		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getBattery 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getBattery version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// Built on demand on any model, even though init creates the battery module only for the
		// matching model.
		if (battery != null) {
			return battery;
		}
		battery = new BatteryBind(androidContext);

		return battery;
	}

	/**
	 * 获取串口
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	public SerialPortBinder getSerialPort () throws Exception {

		if(!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getSerialPort 版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getSerialPort version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(bInitDevice ==false) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		// Returns the cached port or builds and stores a new one, the same pattern as the other
		// getters.
		if (serialPort != null)
			return serialPort;
		else {
			serialPort = new SerialPortBinder(androidContext);
			return serialPort;
		}
	}

	/**
	 * Returns true unconditionally, so the version branch in every getter and in releasePrinter is
	 * never taken.
	 */
	private boolean ifVersionPerfect() throws Exception {
		return true;
	}

	/**
	 * Starts at 0 and changes only through setVerifyFlag.
	 */
	private int VerifyFlag = 0; 
	public void verifyData(String sHint) {
	}

	public void verifyPrint(String sHint) {
	}

	public void verifySelf(String sHint) {
	}

	public int getVerifyFlag() {
		return VerifyFlag;
	}

	public void setVerifyFlag(int verifyFlag) {
		// Only 0 and 1 are stored; any other value, for example 2, is ignored and the previous
		// flag stays in place.
		if (verifyFlag == 0 || verifyFlag == 1) {
			VerifyFlag = verifyFlag;
		}
	}

	private byte[] getVersionCodes(@NonNull  String sReleaseVersion) throws Exception {
		// Turns a dotted version string into three bytes. "1.2.3" gives {1, 2, 3}, and parts after
		// the third are ignored.
		byte byRet[] = new byte[3];
		LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getVersionCodes:" + sReleaseVersion);
		LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getVersionCodes:version.split().length" + sReleaseVersion.split("\\.").length);

		String[] sVersionArray = sReleaseVersion.split("\\.");

		LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getVersionCodes:versionArrayStrings.length" + sVersionArray.length);
		// Fewer than three parts, for example "1.2", throws AidlServiceException before any
		// parsing.
		if (sVersionArray.length < 3 ) {
			throw new AidlServiceException("Version number is abnormal");
		}
		for(int i=0;i<sVersionArray.length;i++){
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"获取版本号字符串数组"+i+": "+sVersionArray[i]);
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"Gets an array of version number strings"+i+": "+sVersionArray[i]);
		}
		// Byte.parseByte throws NumberFormatException for a part that is not numeric or that lies
		// outside -128..127, so "1.200.3" fails on its second part.
		byRet[0] = Byte.parseByte(sVersionArray[0]);
		byRet[1] = Byte.parseByte(sVersionArray[1]);
		byRet[2] = Byte.parseByte(sVersionArray[2]);
		for(int i=0;i<byRet.length;i++){
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"获取版本号byte数组" +i+": "+ byRet[i]);
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"Gets the version number byte array"+i+": "+ byRet[i]);
		}

		return byRet;
	}

	private void synchSpTime() throws Exception {
		LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"获取SP时间");
		LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"Acquisition of SP time");
		// Reads deviceinfo directly with no null check, so the device-info module must already
		// exist before this runs.
		byte[] spTime = deviceinfo.getSpTime();
		LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"获取SP时间:"+BCDHelper.hex2DebugHexString(spTime, spTime.length));
		LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"Acquisition of SP time:"+BCDHelper.hex2DebugHexString(spTime, spTime.length));
		// The 14-digit yyyyMMddHHmmss string packs into 7 BCD bytes, two digits per byte: century,
		// year, month, day, hour, minute, second.
		String sCurTime= new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"获取系统时间:"+sCurTime);
		LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"Acquisition system time:"+sCurTime);
		// The comparison below matches SP bytes 0–4 against BCD bytes 1–5 (two-digit year through
		// minute), so a difference only in seconds triggers no update.
		byte[] sCurBCD = BCDHelper.stringToBcd(sCurTime,sCurTime.length());

		//判断时间是否相同
		if (!BCDHelper.memcmp(spTime,0,sCurBCD,1,5)) {
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"sp时间与系统时间不匹配，同步！");
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,"Sp time does not match system time，synchronizing！");
			// Only the first five bytes of spTime are overwritten; any later bytes keep what the
			// SP returned before the buffer is written back.
			System.arraycopy(sCurBCD, 1,spTime,0,5);
			deviceinfo.setSpTime(spTime);
		}
	}


	/**
	 * Rebuilds every module unconditionally with androidContext (GPS uses c), replacing any
	 * objects held before, except the battery. It leaves bInitDevice and androidContext unchanged
	 * and calls onSucc even when GPS construction failed.
	 */
	@JavascriptInterface
	public void forceinit(@NonNull Context c, @NonNull OnInitListener callback) {
		beep = new BeeperBinder(androidContext);
		deviceinfo = new DeviceInfoBinder(androidContext);
		led = new LEDBinder(androidContext);
		pinpad = new PinpadBinder(androidContext);
		printer = new PrinterBinder(androidContext);
		pboc = new PBOCBinder(androidContext);
		scan = new ScanBinder(androidContext);
		try {
			// A GPS failure is logged and leaves gps at its previous value, because the assignment
			// never happens.
			gps = new GPSBinder(c);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.si(this.getClass(), LogUtil.LOG_INIT,e.getMessage());
		}
		serialPort = new SerialPortBinder(androidContext);
		// Called only after all constructors other than GPS have returned; an exception from any
		// of them skips the callback.
		callback.onSucc();
	}
	/**
	 * These fields are shared by init, initForNoSP, forceinit and the getters; null means the
	 * module has not been built yet or was released.
	 */
	private BeeperBinder beep = null;
	private DeviceInfoBinder deviceinfo = null;
	private LEDBinder led = null;
	private PBOCBinder pboc = null;
	private PinpadBinder pinpad = null;
	private PrinterBinder printer = null;
	private ScanBinder scan = null;
	private GPSBinder gps = null;
	private SerialPortBinder serialPort = null;

	/**
	 * Set by init only on the matching model, or by getBattery on any model; forceinit leaves it
	 * as it is.
	 */
	private BatteryBind battery = null;
	/**
	 * Gate checked by every getter and by releasePrinter; only the last step of init or
	 * initForNoSP sets it, and nothing in this class clears it.
	 */
	private boolean bInitDevice = false;
}
