/*
 * Drives the terminal beeper through the POS accessory manager. It offers a single beep to WebView
 * JavaScript and a repeated beep that runs on its own thread. The constructor caches the manager
 * and records its SP version in the shared GlobalTransData singleton. setSuccBeep only stores
 * values in the Property singleton.
 */
package com.tormerix.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder extends BaseService {

	private PosAccessoryManager mPosAccessoryManager;
	public BeeperBinder(@NonNull Context context ) {
		LogUtil.si(getClass(), "获取BeeperBinder");
		LogUtil.si(getClass(), "Get BeeperBinder");
		androidContext = context;
		mPosAccessoryManager = PosAccessoryManager.getDefault();
		// Writes process-wide state, so each new BeeperBinder overwrites the spVersion stored by
		// an earlier one.
		GlobalTransData.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion();
		LogUtil.si(getClass(), "spVersion = " + GlobalTransData.getInstance().spVersion);
	}



	/**设置成功提示音
	 * @param ontime 蜂鸣时长
	 * @param frequency 蜂鸣频率
	 */
	public void	setSuccBeep(int ontime, int frequency) {
		// Nothing sounds here; the values stay in Property until other code reads them back.
		Property.getInstance().setBeepFreq(frequency);
		Property.getInstance().setBeepTime(ontime);
	}
	/**蜂鸣一次
	 * @param ontime 蜂鸣器响的时长
	 * @param frequency 蜂鸣器的频率
	 * @param voluemes 音量，仅做参数校验
	 */
	@JavascriptInterface
	public void beep (int ontime, int frequency,int voluemes) throws Exception {
		LogUtil.si(getClass(), "beep");
		validateMinNumber(ontime, "time", 0);
		validateMinNumber(frequency, "frequency", 0);
		validateMinNumber(voluemes, "voice", 0);
		mPosAccessoryManager.setBeep(true, frequency, ontime);

	}
	/**
	 * 在后台线程中按次数蜂鸣。
	 * ontime 代表每次蜂鸣器响的时长。
	 * offtime 代表每次蜂鸣响过之后，到下次开始响的间隔时间（毫秒）。
	 * number 代表开启蜂鸣的次数。
	 * frequency 代表蜂鸣器的频率。
	 * v 音量，仅做参数校验。
	 */
	
	public void	beep (int ontime, int offtime, int number, int frequency, int v) throws Exception {
		LogUtil.si(getClass(), "beep");
		validateMinNumber(ontime, "ontime", 0);
		validateMinNumber(offtime, "offtime", 0);
		validateMinNumber(number, "number", 0);
		validateMinNumber(frequency, "frequency", 0);
		validateMinNumber(v, "voice", 0);
		// The caller returns at once. Exceptions from setBeep or from an interrupted sleep are
		// printed on this thread and never reach the caller.
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					for (int i = 0; i < number; i++) {
						mPosAccessoryManager.setBeep(true, frequency, ontime);
						// Sleeps only between beeps, not after the last one: number 3 gives beep,
						// wait, beep, wait, beep, and number 0 gives no beep at all.
						if (i < number - 1) {
							Thread.sleep(offtime);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}


}
