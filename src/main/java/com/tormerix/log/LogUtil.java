/*
 * Static logging front end over android.util.Log, plus a store of IC data lines that can be sent
 * to the printer. The overloads without a Fragment, and the s-prefixed ones, run the message
 * through MaskLog before log, which writes nothing unless ifShowLog is true, picks a tag, and
 * emits a header line with process name, level and time followed by the message line. All switches
 * are public static fields shared by every caller.
 */
package com.tormerix.log;

import android.app.Fragment;
import android.util.Log;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.models.TextPrintLine;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志工具类
 * 
 */
public class LogUtil {

	/**
	 * Shown in the first bracket of every header line; setProcess changes it for all later lines
	 * from every caller.
	 */
	private static String process = "basewinsdk";

	// 是否打印所有log信息
	public static boolean ifShowLog = false;

	// 是否开启cards日志--open(默认)
	public static boolean LOG_CARDS = true;
	// 是否开启8583日志--close(默认)
	public static boolean LOG_8583 = false;
	// 是否开启公共日志--open(默认)
	public static boolean LOG_INIT = true;
	// 是否开启打印日志---close(默认)
	public static boolean LOG_PRINT = false;
	// 是否开启PBOC日志--open(默认)
	public static boolean LOG_PBOC = true;
	// 是否开启通信日志--open(默认)
	public static boolean LOG_COMMU = true;

	/**
	 * 设置项目名字，用于日志查看
	 * 
	 * @param msg
	 *            项目名
	 */
	public static void setProcess(String msg) {
		process = msg;
	}

	/**
	 * @param ctl
	 * @param fg
	 * @param msg
	 *            Log.w()
	 */
	public static <T extends Class> void w(T ctl, Fragment fg, String msg) {
		log(ctl, fg, msg, 2);
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.w()
	 */
	public static <T extends Class> void w(T ctl, String msg) {
		sw(ctl, msg);
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.w()
	 */
	public static <T extends Class> void sw(T ctl, String msg) {
		w(ctl, null, MaskLog(msg));
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.w()
	 */
	public static <T extends Class> void sw(T ctl, boolean showMask, String msg) {
		// When showMask is false nothing is logged at all; the message is never written unmasked.
		if (showMask)
			w(ctl, null, MaskLog(msg));
	}

	private static <T extends Class> void e(T ctl, Fragment fg, String msg) {
		log(ctl, fg, msg, 3);
	}

	public static <T extends Class> void e(T ctl, String msg) {
		se(ctl, msg);
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.e()
	 */
	public static <T extends Class> void se(T ctl, String msg) {
		e(ctl, null, MaskLog(msg));
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.e()
	 */
	public static <T extends Class> void se(T ctl, boolean showMask, String msg) {
		if (showMask)
			e(ctl, null, MaskLog(msg));
	}

	public static <T extends Class> void e(T ctl, Fragment fg, Exception msg) {
		logE(ctl, fg, msg);
	}

	public static <T extends Class> void e(T ctl, Exception msg) {
		se(ctl, msg);
	}

	public static <T extends Class> void se(T ctl, Exception msg) {
		// Only the exception message is logged here, with no stack trace; the overload taking a
		// Fragment goes through logE, which adds the trace.
		e(ctl, null, MaskLog(msg.getMessage()));
	}

	public static <T extends Class> void se(T ctl, boolean showMask, Exception msg) {
		if (showMask)
			e(ctl, null, MaskLog(msg.getMessage()));
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.i()
	 */
	public static <T extends Class> void i(T ctl, Fragment fg, String msg) {
		log(ctl, fg, msg, 1);
	}

	public static <T extends Class> void i(T ctl, String msg) {
		si(ctl, msg);
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.i() and add the log to the IC data
	 */
	public static <T extends Class> void siicdata(T ctl, String msg) {
		// The raw message, before masking, is added to the IC data, and only while logging is
		// enabled.
		if (ifShowLog) {
			addIcData(msg);
		}
		i(ctl, null, MaskLog(msg));
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.i()
	 */
	public static <T extends Class> void si(T ctl, String msg) {
		i(ctl, null, MaskLog(msg));
	}

	/**
	 * @param ctl
	 * @param msg
	 *            Log.i()
	 */
	public static <T extends Class> void si(T ctl, boolean showMask, String msg) {
		if (showMask)
			i(ctl, null, MaskLog(msg));
	}

	/**
	 * @param ctl
	 *            标签
	 * @param fg
	 *            片段
	 * @param msg
	 *            打印日志的内容
	 * @param level
	 *            当前log级别(1:info 2;warning 3:error)
	 */
	private static void log(Class<?> ctl, Fragment fg, String msg, int level) {
		if (!ifShowLog)
			return;
		// A blank message becomes a fixed warning text and is forced to level 2.
		if (StringUtils.isBlank(msg)) {
			msg = "warning: log is empty.";
			level = 2;
		}
		String tag = null;
		// A fragment gives its simple class name as the tag; otherwise the fully qualified name of
		// ctl is used.
		if (null != fg) {
			tag = fg.getClass().getSimpleName();
		} else {
			tag = ctl.getName();
		}
		List<String> _logs = generateLogContent(msg, level, tag);
		// Levels up to 1 go to Log.i and from 3 up to Log.e, so 0 logs as info and 4 as error,
		// while only 2 logs as warning.
		if (level <= 1) {
			for (String string : _logs) {
				Log.i(tag, string);
			}
		} else if (level >= 3) {
			for (String string : _logs) {
				Log.e(tag, string);
			}
		} else {
			for (String string : _logs) {
				Log.w(tag, string);
			}
		}
	}

	private static void logE(Class<?> ctl, Fragment fg, Exception msg) {
		if (!ifShowLog)
			return;
		String tag = null;
		if (null != fg) {
			tag = fg.getClass().getSimpleName();
		} else {
			tag = ctl.getName();
		}
		if (null == msg) {
			List<String> _logs = generateLogContent("warning: exception is empty.", 2, tag);
			for (String string : _logs) {
				Log.w(tag, string);
			}
		} else {
			// The message goes through e and so is masked, but the stack trace below, one frame
			// per line in a single Log.e call, is not masked.
			e(ctl, msg.getMessage());
			StringBuffer _buffer = new StringBuffer();
			for (StackTraceElement _el : msg.getStackTrace()) {
				_buffer.append(_el.toString() + "\n");
			}
			Log.e(tag, _buffer.toString());
		}
	}

	// 生成日志内容
	private static List<String> generateLogContent(String msg, int level, String tag) {
		List<String> _logs = new ArrayList<String>();
		String _level = null;
		// Any level other than 1, 2 or 3 is labelled warning in the header, even though log may
		// have written it with Log.i or Log.e.
		switch (level) {
		case 1:
			_level = "info";
			break;
		case 2:
			_level = "warning";
			break;
		case 3:
			_level = "error";
			break;
		default:
			_level = "warning";
			break;
		}
		// A new SimpleDateFormat is built per call; with the default process the header reads "[
		// basewinsdk ] [ info ] [ " then the time as yyyy-MM-dd HH:mm:ss and " ]".
		String _head = new StringBuffer().append("[ " + process + " ] ").append("[ " + _level + " ] ")
				.append("[ " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ]").toString();
		_logs.add(_head);
		_logs.add("[ " + msg + " ]");
		return _logs;
	}

	public static void openLog() {
		ifShowLog = true;
	}

	public static void openAllLog() {
		ifShowLog = true;
		openLog8583();
		openLogPrint();
	}

	/**
	 * closeLog clears the two flags openAllLog sets, but leaves LOG_CARDS, LOG_INIT, LOG_PBOC and
	 * LOG_COMMU as they are.
	 */
	public static void closeLog() {
		ifShowLog = false;
		LOG_8583 = false;
		LOG_PRINT = false;
	}

	public static void openLog8583() {
		LOG_8583 = true;
	}

	public static void openLogPrint() {
		LOG_PRINT = true;
	}

	// on user builds, mask all digits when the message holds 16 or more of them (card numbers)
	private static String MaskLog(String msg) {
		String strMaskLog = msg;
		if (StringUtils.isEmpty(msg))
			return strMaskLog;
		// A message that contains "ret" as a separate word, or "results", is never masked.
		if (Pattern.compile("\\bret\\b").matcher(msg).find() || msg.contains("results")) {
			strMaskLog = msg;
			return strMaskLog;
		}

		// The property is read on every masked call, with "user" as the fallback argument; any
		// other build type leaves the message as it is.
		String str = AppUtil.getProp("ro.build.type", "user");
		if (str.equals("user")) {
			if (strMaskLog != null) {
				Pattern p = Pattern.compile("[\\d]");
				Matcher m = p.matcher(msg);
				int count = 0;
				while (m.find()) {
					count++;
				}

				// The count covers all digits in the message, not one consecutive run: "pan
				// 1234567890123456" has 16 digits and becomes "pan ****************", as does "a
				// 12345678 b 12345678", while a message with 15 digits stays visible. replaceAll
				// resets the matcher, so it rescans from the start.
				if (count >= 16) {
					strMaskLog = m.replaceAll("*");
				} else {
					strMaskLog = msg;
				}
			}
		} else {
			strMaskLog = msg;
		}
		return strMaskLog;
	}

	/**
	 * 清除IC数据
	 */
	public static void clearIcData() {
		GlobalTransData.getInstance().clearIcData();
	}

	/**
	 * 加入IC数据
	 * 
	 * @param str
	 */
	public static void addIcData(String str) {
		GlobalTransData.getInstance().addIcData(str);
	}

	/**
	 * 打印icdata里的数据
	 */
	public static void printIcData() throws Exception {
		List<String> datas = GlobalTransData.getInstance().getIcData();
		// A null or empty list returns before the printer is touched.
		if (datas == null)
			return;
		if (datas.size() <= 0)
			return;
		// The printer cache is cleared first, then one TextPrintLine is added per entry in list
		// order.
		ServiceManager.getInstence().getPrinter().cleanCache();
		for (int i = 0; i < datas.size(); i++) {
			TextPrintLine tp = new TextPrintLine(datas.get(i));
			ServiceManager.getInstence().getPrinter().addPrintLine(tp);
		}
		// All three callbacks are empty, so the method passes no print result back to its caller.
		ServiceManager.getInstence().getPrinter().beginPrint(new OnPrinterListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError(int errorCode, String msg) {
			}

		});
	}
}
