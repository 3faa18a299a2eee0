package com.dorrobex.paypluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayWithDataTest {

	private final Host host = new Host();

	private String sdkRequest() {
		// The first SDK request of the test is used; in routesEachChannel the cloudPay call logs
		// nothing, so entry 0 is the aliMiniPay request.
		return ShadowLog.getLogsForTag("UnifyPayPlugin").get(0).msg;
	}

	@Test
	public void initRelaysTheSdkAnswerToTheLatestPayCall() throws Exception {
		host.module.jsmethod_init(host.call("{}"));
		assertTrue(host.last().getJSONObject("ret").getBoolean("status"));

		host.module.jsmethod_payWithData(host.call("{channel:'wxPay', appPayRequest:'{\"a\":1}'}"));

		assertEquals("payChannel=01 payData={\"a\":1}", sdkRequest());
		assertEquals("1003", host.last().getJSONObject("ret").getString("resultMsg"));
	}

	@Test
	public void routesEachChannel() throws Exception {
		// cloudPay takes tn from the appPayRequest JSON instead of going through the SDK.
		host.module.jsmethod_payWithData(host.call("{channel:'cloudPay', appPayRequest:'{\"tn\":\"T9\"}'}"));
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(CloudQuickPayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("T9", started.getStringExtra("tn"));

		host.module.jsmethod_payWithData(host.call("{channel:'aliMiniPay', appPayRequest:'x'}"));
		// aliMiniPay goes out on SDK channel "04", with its data passed through unchanged.
		assertEquals("payChannel=04 payData=x", sdkRequest());

		// payWithData is expected to reject unionPay with "channel error".
		host.module.jsmethod_payWithData(host.call("{channel:'unionPay'}"));
		assertEquals("channel error", host.last().getJSONObject("err").getString("msg"));
	}
}
