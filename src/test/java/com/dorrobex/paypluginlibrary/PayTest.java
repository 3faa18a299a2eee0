package com.dorrobex.paypluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import gateway.PayGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	private HttpServer gateway;
	private final Host host = new Host();

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the system choose a free port, which url() reads back.
		gateway = PayGateway.start(0, "KEY");
	}

	@After
	public void stopGateway() {
		// A delay of 0 closes the server without waiting for exchanges that are still open.
		gateway.stop(0);
	}

	private void pay(String channel, String url, String key) throws Exception {
		// The arguments use relaxed JSON with single quotes; the order is merOrderId M1, msgId 7,
		// amount 100.
		host.module.jsmethod_pay(host.call("{payChannel:'" + channel + "', urlStr:'" + url
				+ "', MD5Key:'" + key + "', merOrderId:'M1', msgId:'7', totalAmount:'100'}"));
	}

	private String url() {
		return "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
	}

	@Test
	public void paysWithTheGatewaysAnswerOnEachChannel() throws Exception {
		pay("wxPay", url(), "KEY");
		host.waitFor(() -> !ShadowLog.getLogsForTag("UnifyPayPlugin").isEmpty());
		assertEquals("payChannel=01 payData={\"msgType\":\"wx.unifiedOrder\",\"merOrderId\":\"M1\","
				+ "\"totalAmount\":\"100\"}", ShadowLog.getLogsForTag("UnifyPayPlugin").get(0).msg);

		pay("cloudPay", url(), "KEY");
		host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(CloudQuickPayActivity.class.getName(), started.getComponent().getClassName());
		// For a uac.appOrder request the gateway builds tn from merOrderId plus msgId, which gives
		// M1 + 7 = "M17".
		assertEquals("M17", started.getStringExtra("tn"));
	}

	@Test
	public void answersNetworkAndGatewayErrors() throws Exception {
		// An empty URL is expected to fail before reaching the gateway, with code 1002.
		pay("wxPay", "", "KEY");
		host.waitFor(() -> !host.answers.isEmpty());
		JSONObject err = host.last().getJSONObject("err");
		assertEquals(1002, err.getInt("code"));
		assertEquals("network connect error", err.getString("msg"));

		// With the wrong key the gateway replies INVALID_SIGN, and the test expects code 2003 with
		// BAD_SIGN in the message.
		pay("aliPay", url(), "WRONG");
		host.waitFor(() -> host.answers.size() == 2);
		err = host.last().getJSONObject("err");
		assertEquals(2003, err.getInt("code"));
		assertEquals(host.activity.getString(R.string.get_prepayid_fail, PayGateway.BAD_SIGN),
				err.getString("msg"));

		// A reply that is HTTP 200 but not JSON must also give 2003.
		gateway.createContext("/busy", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("busy".getBytes());
			exchange.close();
		});
		pay("wxPay", url() + "busy", "KEY");
		host.waitFor(() -> host.answers.size() == 3);
		assertEquals(2003, host.last().getJSONObject("err").getInt("code"));
	}

	@Test
	public void posFastPayAsksForThePhoneStateFirst() throws Exception {
		// Without READ_PHONE_STATE, the test expects posFastPay to request it and stop, with no
		// dialog and no answer.
		pay("posFastPay", url(), "KEY");
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(host.answers.isEmpty());
	}
}
