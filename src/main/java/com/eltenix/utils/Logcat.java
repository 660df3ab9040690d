/*
 * Writes debug lines under the "Audio" tag through LogUtils.LOGD.
 */
package com.eltenix.utils;

import com.eltenix.common.LogUtils;

public class Logcat {
	private static final String TAG = "Audio";

	public static void d(String msg) {
		LogUtils.LOGD(TAG, msg);
	}
}
