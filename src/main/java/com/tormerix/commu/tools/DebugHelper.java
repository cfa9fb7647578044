/*
 * Debug output that prints only while LogUtil.ifShowLog is set: log lines go to the Android log,
 * byte dumps to standard output.
 */
package com.tormerix.commu.tools;

import android.util.Log;

import com.tormerix.log.LogUtil;

public final class DebugHelper {
    public static void d(String tag, String msg) {
    	if(LogUtil.ifShowLog){
    		Log.d(tag, msg);
    	}
    }
	
	public static void dumpHex(byte[] data){
		if(LogUtil.ifShowLog){
			dumpHex(null, data);
		}
	}
	
	public static void dumpHex(String msg, byte[] data){
		if(!LogUtil.ifShowLog)return;
		int datalen = data.length;
		if(null == msg)msg = "";
		System.out.printf("-------------------------- " + msg + "(len:%d) --------------------------\n", datalen);
		// Prints 16 bytes per row, each row led by its hex offset; 20 bytes give rows 0x00000000
		// and 0x00000010, the second holding 4 bytes.
		for (int i = 0; i < data.length; ++i) {
			if (i % 16 == 0) 
			{
				if(i != 0)
				{
					System.out.println();
				}
				System.out.printf("0x%08X    ", i);
			}
			System.out.printf("%02X ", data[i]);
		}
		
		System.out.println("");
	}
}
