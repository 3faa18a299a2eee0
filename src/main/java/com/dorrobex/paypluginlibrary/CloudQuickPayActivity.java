/*
 * Pays with a transaction number passed as the "tn" extra by calling UPPayAssistEx.startPay, which
 * later answers through onActivityResult. There the "pay_result" extra is sent to the page through
 * UZUnnifyPayMoudle.resultModuleContext, and the activity finishes either way.
 */
package com.dorrobex.paypluginlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

import com.dorrobex.paypluginlibrary.utils.MouleUtil;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;

public class CloudQuickPayActivity extends Activity {
	
	String tn = "";
	/**
	 * A reused instance gets the new intent here; setIntent makes initToPay pay its tn.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		initToPay();
	}

	private void initToPay() {
		tn = getIntent().getStringExtra("tn");
		
		cloudQuickPay(tn);
	}
	
	private void cloudQuickPay(String tn) {
		UPPayAssistEx.startPay(this, null, null, tn, "00");
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Runs before super.onCreate so the title bar is removed before any content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initToPay();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// With no result data, the activity closes without telling the page anything.
		if(data == null){
			finish();
		} else {
		    String str = data.getExtras().getString("pay_result");
		    // The callback is skipped when no pay call has set the shared context.
		    if(UZUnnifyPayMoudle.resultModuleContext != null) {
		    	HashMap<String, Object> par = new HashMap<String, Object>();
				par.put("resultMsg", str);
				MouleUtil.succes(UZUnnifyPayMoudle.resultModuleContext, par, false);
			}
		    finish();
		}
	}

}
