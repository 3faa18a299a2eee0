/*
 * Follows a payment through the two activities that give results back to the page.
 * CloudQuickPayActivity is built from the intent the module started, starts the UnionPay control,
 * and relays its pay_result. AlipayMiniProgramCallbackActivity is opened by a return link and
 * relays a message mapped from errCode.
 */
package com.dorrobex.paypluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ResultActivitiesTest {

	private final Host host = new Host();

	@Test
	public void cloudQuickPayRelaysThePayResultAndPaysANewTn() throws Exception {
		host.module.jsmethod_payWithData(host.call("{channel:'cloudPay', appPayRequest:'{\"tn\":\"T1\"}'}"));
		ActivityController<CloudQuickPayActivity> controller = Robolectric.buildActivity(
				CloudQuickPayActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup();
		ShadowActivity cloud = shadowOf(controller.get());
		Intent pay = cloud.getNextStartedActivityForResult().intent;
		assertEquals("T1", pay.getStringExtra("tn"));
		// The test expects mode "00" to be sent with every tn.
		assertEquals("00", pay.getStringExtra("mode"));

		// A new intent with another tn must start a second payment on the same activity.
		controller.newIntent(new Intent().putExtra("tn", "T2"));
		assertEquals("T2", cloud.getNextStartedActivityForResult().intent.getStringExtra("tn"));

		// The result goes to the latest page call, and the activity must then finish.
		cloud.receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
		assertEquals("cancel", host.last().getJSONObject("ret").getString("resultMsg"));
		assertTrue(controller.get().isFinishing());
	}

	private Activity openReturnLink(String link) {
		return Robolectric.buildActivity(AlipayMiniProgramCallbackActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
	}

	@Test
	public void miniProgramReturnSendsTheMappedMessage() throws Exception {
		host.module.jsmethod_payWithData(host.call("{channel:'aliMiniPay', appPayRequest:'x'}"));

		Activity back = openReturnLink("paypluginreturn://pay?errCode=1000&errStr=cancel");
		// errCode 1000 must map to a fixed Chinese text.
		assertEquals("用户取消支付", host.last().getJSONObject("ret").getString("resultMsg"));
		assertTrue(back.isFinishing());

		openReturnLink("paypluginreturn://pay?errCode=42");
		// An unmapped code such as 42 leaves resultMsg null or absent; isNull accepts either.
		assertTrue(host.last().getJSONObject("ret").isNull("resultMsg"));
	}
}
