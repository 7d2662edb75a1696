/*
 * Thin wrappers over android.util.Log that print only when RvetAPI.isNeedLog is true and LEVEL is
 * at or below the level of the call. Since LEVEL is VERBOSE, every level passes and isNeedLog
 * alone decides.
 */
package com.jalrovan.rvetb.utils;

import android.util.Log;

import com.jalrovan.rvetb.network.RvetAPI;

/**
 * 日志输出类
 * 是否输出由 RvetAPI.isNeedLog 控制
 */
public class LogUtil {
	public static final int VERBOSE = 1;// 只供开发调试使用，非发行版本中，应禁止调用此日志打印器，参数android:debuggable="false"

	public static final int DEBUG = 2;// 调试级别的日志打印，只供开发调试使用，非发行版本中，应禁止调用此日志打印器

	public static final int INFO = 3;// 提示级别的日志打印，用于日常需要记录的信息的打印，如系统流程、业务流程等

	public static final int WARN = 4;// 警告级别的日志打印，用于潜在问题的提示

	public static final int ERROR = 5;// 错误级别的日志打印，用于捕获的错误信息，关键流程的错误打印

	/**
	 * Being above ERROR, setting LEVEL to this value silences all five methods.
	 */
	public static final int NOTHING = 6;	

	/**
	 * Raising it to WARN, for example, would drop v, d and i and keep w and e.
	 */
	public static final int LEVEL = VERBOSE;

	public static void v(String tag, String msg) {
		if (RvetAPI.isNeedLog&&LEVEL <= VERBOSE) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (RvetAPI.isNeedLog&&LEVEL <= DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (RvetAPI.isNeedLog&&LEVEL <= INFO) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (RvetAPI.isNeedLog&&LEVEL <= WARN) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (RvetAPI.isNeedLog&&LEVEL <= ERROR) {
			Log.e(tag, msg);
		}
	}

}
