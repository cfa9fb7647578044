/*
 * Keeps a live snapshot of battery readings: the constructor registers a receiver for
 * battery-change broadcasts, each broadcast overwrites the level, scale, status, voltage and
 * temperature fields, and getBatteryLevel turns level and scale into a percentage.
 */
package com.tormerix.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormerix.base.application.BaseService;

public class BatteryBind extends BaseService {

	/** 当前电量 */
	private int intLevel = 100;
	/** 总电量 */
	private int intScale = 100;
	/** 当前电量状态 */
	private int status;
	/** 电池的伏 */
	private int voltage;
	/** 电池的温度 */
	private int temperature;

	public BatteryBind(Context androidContext) {
		super();
		this.androidContext = androidContext;
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		androidContext.registerReceiver(mReceiver, intentFilter);
	}

	private void close() {
		androidContext.unregisterReceiver(mReceiver);
	}

	/**
	 * Field initializers run before the constructor body, so this receiver already exists when
	 * init registers it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				intLevel = intent.getIntExtra("level", 100);
				intScale = intent.getIntExtra("scale", 100);
				status = intent.getIntExtra("status", 0);
				voltage = intent.getIntExtra("voltage", 0);
				temperature = intent.getIntExtra("temperature", 0);
			}
		}
	};

	/**
	 * 返回当前电量百分比
	 * 
	 * @return 当前电量百分比
	 */
	public int getBatteryLevel() {
		// Multiplying before dividing keeps integer division from truncating the fraction to zero:
		// level 45 of scale 50 gives 4500 / 50 = 90.
		return (intLevel * 100) / intScale;
	}

	@Override
	public String toString() {
		return "intLevel:" + intLevel + "," + "intScale:" + intScale + ","
				+ "status:" + status + "," + "voltage:" + voltage + ","
				+ "temperature:" + temperature;
	}
}
