package com.tormerix.widgets;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display metrics of the device, read once at application start (BaseApplication.onCreate).
 */
public class ViewSet {
	public static int screenWidth;
	public static int screenHeight;
	public static float density;

	/**
	 * The fields stay 0 until this runs. They are not updated on rotation or a configuration
	 * change unless it is called again.
	 */
	public static void getScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
	}
}
