package com.chinaums.pppay.unify;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the unified-pay SDK. No wallet app is here: a request is logged with its channel
 * and data, then answered unpaid with "1003" (payment client not installed).
 */
public class UnifyPayPlugin {

	private static UnifyPayPlugin instance;
	private UnifyPayListener listener;

	public static synchronized UnifyPayPlugin getInstance(Context context) {
		if (instance == null) {
			instance = new UnifyPayPlugin();
		}
		return instance;
	}

	public void setListener(UnifyPayListener listener) {
		this.listener = listener;
	}

	public void sendPayRequest(UnifyPayRequest request) {
		Log.i("UnifyPayPlugin", "payChannel=" + request.payChannel + " payData=" + request.payData);
		if (listener != null) {
			listener.onResult("1003", "payment client not installed");
		}
	}
}
