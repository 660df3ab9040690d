/*
 * Wraps android.util.Log so every message shares one fixed tag, with the caller's tag put in front
 * of the text; each method maps to one log level.
 */
package com.eltenix.common;

import android.util.Log;

public class LogUtils{
	
	private static final String LOGTAG = "ElteNix";
	
	public static void LOGV(String tag, String msg){
		Log.v(LOGTAG, tag + ": " + msg);
	}
	public static void LOGD(String tag, String msg){
		Log.d(LOGTAG, tag + ": " + msg);
	}
	public static void LOGI(String tag, String msg){
		Log.i(LOGTAG, tag + ": " + msg);
	}
	public static void LOGW(String tag, String msg){
		Log.w(LOGTAG, tag + ": " + msg);
	}
	public static void LOGE(String tag, String msg){
		Log.e(LOGTAG, tag + ": " + msg);
	}
}
