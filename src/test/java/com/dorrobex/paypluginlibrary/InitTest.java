package com.dorrobex.paypluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

	@Test
	public void initRelaysTheSdkAnswerToTheLatestPayCall() throws Exception {
		Host host = new Host();
		host.module.jsmethod_init(host.call("{}"));
		assertTrue(host.last().getJSONObject("ret").getBoolean("status"));

		host.module.jsmethod_payWithData(host.call("{channel:'wxPay', appPayRequest:'{\"a\":1}'}"));

		assertEquals("payChannel=01 payData={\"a\":1}",
				ShadowLog.getLogsForTag("UnifyPayPlugin").get(0).msg);
		assertEquals("1003", host.last().getJSONObject("ret").getString("resultMsg"));
	}
}
