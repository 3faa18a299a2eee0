/*
 * Writes info-level messages to the Android log under the tag UnifyPay.
 */
package com.dorrobex.paypluginlibrary.utils;

import android.util.Log;

public class LogUtil {

	public static void logi(String msg) {
		Log.i("UnifyPay", msg);
	}
}
