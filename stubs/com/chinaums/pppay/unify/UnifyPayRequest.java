package com.chinaums.pppay.unify;

/** Stand-in for the unified-pay SDK's request: the channel ("01" WeChat, "02" Alipay, ...) and its data. */
public class UnifyPayRequest {
	public String payChannel;
	public String payData;
}
