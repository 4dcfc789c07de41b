/*
 * Static gate over android.util.Log. Every call is dropped until setEnabled(true), and the error,
 * info and warning forms prefix the message with their level name.
 */
package com.solrodex.sgp.log;

import android.util.Log;

/*
 * 有効な時だけ表示するようにした、ロガー。
 * 
 */
public class Logger {
	private static String logTag = Logger.class.getSimpleName();
	/**
	 * Off by default, so nothing is logged until a caller enables it.
	 */
	private static boolean enabled = false;
	public static void setEnabled(Boolean e) { enabled = e; }
	public static boolean isEnabled() { return enabled; }
	
	public static void debug(String tag, String str) {
		if (enabled) {
			Log.d(tag, str);
		}
	}

	public static void error(String tag, String str) {
		if (enabled) {
			Log.e(tag, "error: " + str);
		}
	}

	public static void info(String tag, String str) {
		if (enabled) {
			Log.i(tag, "info: " + str);
		}
	}

	public static void warning(String tag, String str) {
		if (enabled) {
			Log.w(tag, "warning: " + str);
		}
	}
}
