/*
 * Handles an incoming intent whose data URI carries errCode and errStr query parameters. It maps
 * errCode to a message through a fixed code table and reports that message to the page through
 * UZUnnifyPayMoudle.resultModuleContext. It then finishes without showing any layout. onCreate
 * must fill the table before showMsg runs.
 */
package com.dorrobex.paypluginlibrary;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.dorrobex.paypluginlibrary.utils.MouleUtil;

import java.util.HashMap;

public class AlipayMiniProgramCallbackActivity extends Activity {

    TextView tv;

    /**
     * Keys are four-digit result codes. The table is filled once per activity instance in
     * onCreate.
     */
    HashMap<String, String> payResultCode = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before showMsg, otherwise every lookup in getResultMsg returns null.
        initPayResultCode();

        showMsg();

        finish();

    }

    private void initPayResultCode() {
        payResultCode.put("0000", "支付请求发送成功。商户订单是否成功支付应该以商户后台收到支付结果。");
        payResultCode.put("1000", "用户取消支付");
        payResultCode.put("1001", "参数错误");
        payResultCode.put("1002", "网络连接错误");
        payResultCode.put("1003", "支付客户端未安装");
        payResultCode.put("2001", "订单处理中，支付结果未知(有可能已经支付成功)，请通过后台接口查询订单状态");
        payResultCode.put("2002", "订单号重复");
        payResultCode.put("2003", "订单支付失败");
        payResultCode.put("9999", "其他支付错误");

    }

    /**
     * Trims the code so that " 1000 " matches "1000". A null or empty code skips the trim, and the
     * lookup then returns null.
     */
    private String getResultMsg(String code) {

        if (!TextUtils.isEmpty(code)) {
            code = code.trim();
        }

        String msg = payResultCode.get(code);

        // The page receives the raw lookup, so an unknown or missing code is reported as a null
        // resultMsg. The fallback text below only changes the returned string.
        if (UZUnnifyPayMoudle.resultModuleContext != null) {

            HashMap<String, Object> par = new HashMap<String, Object>();
            par.put("resultMsg", msg);
            MouleUtil.succes(UZUnnifyPayMoudle.resultModuleContext, par, false);
        }

        if (TextUtils.isEmpty(msg)) {
            msg = "状态不存在";
        }
        return msg;
    }

    private void showMsg() {

        try {
            if (getIntent() != null) {
                Uri uri = getIntent().getData();

                uri.toString();
                // For example, a URI ending in ?errCode=1000 makes getResultMsg return "用户取消支付".
                String errCode = uri.getQueryParameter("errCode");
                String errStr = uri.getQueryParameter("errStr");

                // The getResultMsg call made while building this string is what reports the result
                // to the page.
                String str ="支付结果 ===》 errCode = " + errCode + " ------ errStr = " + errStr + "\n 支付状态 ---> "+ getResultMsg(errCode) ;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
