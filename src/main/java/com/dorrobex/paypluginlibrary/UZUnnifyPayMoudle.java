/*
 * Exposes payment calls to a web page. jsmethod_init registers a result listener on the
 * UnifyPayPlugin singleton. jsmethod_pay posts the order fields to a server and pays with the
 * returned appPayRequest, while jsmethod_payWithData pays with an appPayRequest the page already
 * holds. The static resultModuleContext keeps the context of the latest pay call and is shared
 * with both activities in this package, so results go to whichever call came last. The server
 * round trip runs in GetPrepayIdTask, and failures reach the page through errorCallback with code
 * 1002 or 2003.
 */
package com.dorrobex.paypluginlibrary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorrobex.paypluginlibrary.utils.LogUtil;
import com.dorrobex.paypluginlibrary.utils.MouleUtil;
import com.chinaums.pppay.R;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UZUnnifyPayMoudle extends BaseUnnifyPayModule {

	public UZUnnifyPayMoudle(UZWebView webView) {
		super(webView);
	}

	/**
	 * Null until the first pay call, then overwritten by every jsmethod_pay and
	 * jsmethod_payWithData call.
	 */
	public static UZModuleContext resultModuleContext = null;

	// 公共参数
	private String payChannel = "";
	private String merOrderId = "";
	private String mid = "";
	private String tid = "";
	private JSONObject goods = null;
	private String totalAmount = "";

	// aliPayParm,allPayParm
	private String merchantUserId = "";
	private String mobile = "";

	// wxPayParm,aliPayParm,unionPayParm

	private String msgSrc = "";

	// 获取预支付交易会话标识URL
	private String urlStr = "";
	// MD5密钥，安全检验码，由数字和字母组成的字符串
	private String MD5Key = "";
	private String notifyUrl = "";
	private String srcReserve = "";
	// 交易信息类型
	private String msgtype = "qmf.order";

	private boolean secureTransaction = false;

	private String msgId = "";

	/**
	 * Results of sendPayRequest reach the page only through this listener, so init has to run
	 * before the pay methods for those results to be reported.
	 */
	public void jsmethod_init(final UZModuleContext uzModuleContext) {

		// 微信、支付宝支付结果回调
		UnifyPayPlugin.getInstance(context()).setListener(
				new UnifyPayListener() {

					@Override
					public void onResult(String resultCode, String resultMessage) {
						LogUtil.logi("pay result -" + resultCode + "---"
								+ resultMessage);
						if (resultModuleContext != null) {
							HashMap<String, Object> par = new HashMap<String, Object>();
							// Only resultCode is sent to the page; resultMessage is only logged.
							par.put("resultMsg", resultCode);
							MouleUtil.succes(resultModuleContext, par, false);
						}
					}
				});

		// Answers the init call at once, before any payment happens.
		MouleUtil.succes(uzModuleContext);
	}

	/**
	 * Channel selector shared by doInBackground and onPostExecute: 0 posFastPay, 1 wxPay, 2
	 * aliPay, 3 cloudPay. It starts at 3 and is not reset; an unknown payChannel is answered with
	 * an error before it is read.
	 */
	private int typetag = 3;

	public void jsmethod_pay(final UZModuleContext uzModuleContext) {

		// Set before the channel is checked, so even a channel error leaves the shared context
		// pointing at this call.
		resultModuleContext = uzModuleContext;

		payChannel = uzModuleContext.optString("payChannel");
		merOrderId = uzModuleContext.optString("merOrderId");
		mid = uzModuleContext.optString("mid");
		tid = uzModuleContext.optString("tid");
		goods = uzModuleContext.optJSONObject("goods");
		totalAmount = uzModuleContext.optString("totalAmount");
		merchantUserId = uzModuleContext.optString("merchantUserId");
		mobile = uzModuleContext.optString("mobile");
		msgSrc = uzModuleContext.optString("msgSrc");
		urlStr = uzModuleContext.optString("urlStr");
		MD5Key = uzModuleContext.optString("MD5Key");
		notifyUrl = uzModuleContext.optString("notifyUrl");
		srcReserve = uzModuleContext.optString("srcReserve");
		secureTransaction = uzModuleContext
				.optBoolean("secureTransaction", false);
		msgId = uzModuleContext.optString("msgId");

		switch (payChannel) {
		case "posFastPay":// 银商闪付

			// When openPermission returns false, the call returns without answering the page or
			// starting the task.
			if (!openPermission()) {// 判断权限
				return;
			}

			// msgtype is a field that persists between calls, so each branch must set it again.
			msgtype = "qmf.order";
			typetag = 0;

			break;
		case "cloudPay":// 银联云闪付

			msgtype = "uac.appOrder";
			typetag = 3;
			break;
		case "aliPay":// 支付宝支付
			msgtype = "trade.precreate";
			typetag = 2;
			break;
		case "wxPay":// 微信支付
			msgtype = "wx.unifiedOrder";
			typetag = 1;
			break;
		default:
			MouleUtil.error(uzModuleContext, "channel error");
			return;
		}

		// A new task is created for each call because an AsyncTask instance can only be executed
		// once.
		new GetPrepayIdTask().execute();

	}

	/**
	 * Skips the server step and passes appPayRequest unchanged. The "aliMiniPay" channel exists
	 * only here.
	 */
	public void jsmethod_payWithData(UZModuleContext uzModuleContext) {

		String channel = uzModuleContext.optString("channel");
		String appPayRequest = uzModuleContext.optString("appPayRequest");

		resultModuleContext = uzModuleContext;

		if(TextUtils.equals(channel, "wxPay")) {
			payWX(appPayRequest);
		} else if (TextUtils.equals(channel, "aliPay")) {
			payAliPay(appPayRequest);
		} else if (TextUtils.equals(channel, "cloudPay")) {
			payCloudQuickPay(appPayRequest);
		} else if (TextUtils.equals(channel, "posFastPay")) {
			payUMSPay(appPayRequest);
		} else if (TextUtils.equals(channel, "aliMiniPay")) {
			payAliPayMiniPro(appPayRequest);
		} else {
			MouleUtil.error(uzModuleContext, "channel error");
		}
	}

	private void payWX(String parms) {
		// Each pay helper differs only in the payChannel code it sends to UnifyPayPlugin.
		UnifyPayRequest msg = new UnifyPayRequest();
		msg.payChannel = "01";
		msg.payData = parms;

		UnifyPayPlugin.getInstance(context()).sendPayRequest(msg);
	}

	private void payAliPay(String parms) {
		UnifyPayRequest msg = new UnifyPayRequest();
		msg.payChannel = "02";
		msg.payData = parms;
		UnifyPayPlugin.getInstance(context()).sendPayRequest(msg);
	}

	private void payUMSPay(String parms) {
		UnifyPayRequest msg = new UnifyPayRequest();
		msg.payChannel = "03";
		msg.payData = parms;
		UnifyPayPlugin.getInstance(context()).sendPayRequest(msg);
	}

	private void payCloudQuickPay(String appPayRequest) {
		// "空" is kept when the JSON fails to parse or lacks "tn", and the activity is still
		// launched with it.
		String tn = "空";
		try {
			JSONObject jsonObject = new JSONObject(appPayRequest);
			tn = jsonObject.getString("tn");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Intent intent = new Intent(context(), CloudQuickPayActivity.class);
		intent.putExtra("tn", tn);
		startActivity(intent);
	}

	private void payAliPayMiniPro(String appPayRequest) {
		UnifyPayRequest msg = new UnifyPayRequest();
		msg.payChannel = "04";
		msg.payData = appPayRequest;
		UnifyPayPlugin.getInstance(context()).sendPayRequest(msg);
	}

	private class GetPrepayIdTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog;

		public GetPrepayIdTask() {
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog is dismissed in
			// onPostExecute.
			dialog = ProgressDialog.show(context(),
					context().getString(R.string.app_tip),
					context().getString(R.string.getting_prepayid));
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				context().getPackageManager()
						.getApplicationInfo(context().getPackageName(),
								PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (dialog != null) {
				dialog.dismiss();
			}

			// A null result covers an empty URL, a non-200 status, an exception or an empty body.
			// Code 1002 matches the "网络连接错误" entry in AlipayMiniProgramCallbackActivity's table.
			if (result == null) {
				errorCallback(resultModuleContext, 1002,
						"network connect error");
			} else {
				LogUtil.logi("onPostExecute-->" + result);
				try {
					JSONObject json = new JSONObject(result);
					// Throws JSONException if errCode is missing; the catch below then answers
					// code 2003.
					if (json.getString("errCode").equalsIgnoreCase("SUCCESS")) {
						LogUtil.logi("appPayRequest=" + json.getString("appPayRequest"));

						// If errCode is SUCCESS but appPayRequest is null, no payment starts and
						// the page gets no answer.
						if (!json.isNull("appPayRequest")) {
							if (typetag == 0) {

								payUMSPay(json.getString("appPayRequest"));

							} else if (typetag == 1) {

								payWX(json.getString("appPayRequest"));

							} else if (typetag == 2) {

								payAliPay(json.getString("appPayRequest"));

							} else if (typetag == 3) {

								payCloudQuickPay(json.getString("appPayRequest"));
							}
						}

					} else {
						// Fills the get_prepayid_fail format with the server's errMsg and reports
						// it as code 2003.
						String msg = String.format(
								context().getString(R.string.get_prepayid_fail),
								json.getString("errMsg"));
						errorCallback(resultModuleContext, 2003, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(resultModuleContext, 2003, String.format(
							context().getString(R.string.get_prepayid_fail), e.getMessage()));
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The outer fields are read here on the background thread, so the request uses their
			// values at run time, not at execute time.
			String url = urlStr;
			String entity = null;

			LogUtil.logi("typetag:" + typetag);

			// For example, aliPay sets typetag to 2, which picks getAliPayParm; that builder also
			// takes mobile and merchantUserId, while the wxPay and cloudPay builders omit both.
			if (typetag == 1) {
				entity = getWeiXinParams(tid, merOrderId, mid, msgId,
						totalAmount, MD5Key, String.valueOf(secureTransaction),
						srcReserve, msgtype, msgSrc, notifyUrl);

			} else if (typetag == 3) {
				entity = getUnionPayParm(tid, merOrderId, mid, msgId,
						totalAmount, MD5Key, String.valueOf(secureTransaction),
						srcReserve, msgtype, msgSrc, notifyUrl);

			} else if (typetag == 2) {

				entity = getAliPayParm(tid, merOrderId, mid, msgId,
						totalAmount, MD5Key, String.valueOf(secureTransaction),
						srcReserve, msgtype, mobile, merchantUserId, msgSrc,
						notifyUrl);
			} else if (typetag == 0) {

				entity = getAllPayParm(tid, merOrderId, mid, msgId,
						totalAmount, MD5Key, String.valueOf(secureTransaction),
						srcReserve, msgtype, mobile, merchantUserId, msgSrc,
						notifyUrl);
			}

			LogUtil.logi("doInBackground, url = " + url);
			LogUtil.logi("doInBackground, entity = " + entity);

			byte[] buf = httpPost(url, entity);
			String content = null;

			// An empty body is treated the same as a failed request and yields a null result.
			if (buf != null && buf.length != 0) {
				// The bytes are decoded with the platform default charset.
				content = new String(buf);
				LogUtil.logi("doInBackground, content = " + content);
			}

			return content;

		}
	}

	/**
	 * 创建并执行请求
	 */
	public static byte[] httpPost(String url, String xmlstring) {

		// Returns null for a missing or empty URL before any client is built.
		if (url == null || url.length() == 0) {
			Log.e("SDK_Sample.Util", "httpPost, url is null");
			return null;
		}

		// A fresh client is built for each call, and its connection manager is shut down in
		// finally, so no connection outlives the call.
		HttpClient httpClient = createHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response = null;

		try {
			httpPost.setEntity(new StringEntity(xmlstring, "utf-8"));
			httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");

			response = httpClient.execute(httpPost);
			// Any status other than 200, including other 2xx codes, returns null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("SDK_Sample.Util", "httpGet fail, status code = "
						+ response.getStatusLine().getStatusCode());
				return null;
			}

			return EntityUtils.toByteArray(response.getEntity());

		} catch (Exception e) {
			Log.e("SDK_Sample.Util", "httpPost exception, e = " + e.getMessage());
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * 创建支持 http 与 https 的 HttpClient，https 使用系统证书校验
	 */
	private static HttpClient createHttpClient() {
		HttpClient ret = null;

		try {
			// HTTPS uses the system socket factory. If building the registry throws, the catch
			// falls back to a default client.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			ret = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			ret = new DefaultHttpClient();
		}

		return ret;
	}

	/**
	 * 错误回调信息给页面去处理
	 */
	private void errorCallback(UZModuleContext uzModuleContext, int errorCode,
			String msg) {
		// When no pay call has set the context, the error is dropped silently.
		if (uzModuleContext != null) {
			HashMap<String, Object> par = new HashMap<String, Object>();
			par.put("code", errorCode);
			par.put("msg", msg);
			MouleUtil.error(uzModuleContext, par, false);
		}
	}

}
