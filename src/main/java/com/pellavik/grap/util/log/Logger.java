/*
 * Forwards info and error messages, with their tag, to Android's Log.
 */
package com.pellavik.grap.util.log;

import android.util.Log;

public class Logger {

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
