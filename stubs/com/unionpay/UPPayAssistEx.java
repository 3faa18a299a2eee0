package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the UnionPay control: starts the payment for result with tn and mode; the payer's
 * answer comes back to the activity's onActivityResult as the extra "pay_result".
 */
public class UPPayAssistEx {

	public static final int REQUEST_CODE = 10;

	public static void startPay(Activity activity, String spId, String sysProvider, String tn,
			String mode) {
		Intent intent = new Intent("com.unionpay.PAY").putExtra("tn", tn).putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
