package com.chinaums.pppay.unify;

/** Stand-in for the unified-pay SDK's result listener. */
public interface UnifyPayListener {
	void onResult(String resultCode, String resultMessage);
}
