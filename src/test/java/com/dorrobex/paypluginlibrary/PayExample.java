package com.dorrobex.paypluginlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the app engine and its page, Android and the payer around the real module.
 * It calls jsmethod_init, then jsmethod_ + the property "method" with the JSON arguments of
 * "args"; pays a started CloudQuickPayActivity with the UnionPay "payResult"; opens the return
 * link "link"; then prints every answer the page got. mvn test leaves it out; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.module.jsmethod_init(host.call("{}"));
		String method = System.getProperty("method");
		// Without -Dmethod, only init runs.
		if (method != null) {
			// Only public methods taking exactly one UZModuleContext are found; any other name
			// throws NoSuchMethodException.
			UZUnnifyPayMoudle.class.getMethod("jsmethod_" + method, UZModuleContext.class)
					.invoke(host.module, host.call(System.getProperty("args", "{}")));
		}
		Dialog prepay = ShadowDialog.getLatestDialog();
		if (prepay != null) {
			// The prepay dialog closes when the order request is done, so waiting on it lets any
			// started activity appear.
			host.waitFor(() -> !prepay.isShowing());
		}
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		// Only a UnionPay payment is answered here; other started activities are left alone.
		if (started != null && started.getComponent().getClassName()
				.equals(CloudQuickPayActivity.class.getName())) {
			ShadowActivity cloud = shadowOf(Robolectric.buildActivity(CloudQuickPayActivity.class,
					started).setup().get());
			// The payer's answer goes back to the payment intent that the cloud activity started.
			// It defaults to cancel.
			cloud.receiveResult(cloud.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("pay_result", System.getProperty("payResult", "cancel")));
		}
		String link = System.getProperty("link");
		if (link != null) {
			// create() alone delivers the link as the ACTION_VIEW data.
			Robolectric.buildActivity(AlipayMiniProgramCallbackActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
		}
		for (JSONObject answer : host.answers) {
			System.out.println("page got " + answer);
		}
	}
}
