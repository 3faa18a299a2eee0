/*
 * Builds the signed JSON order bodies for the payment gateway and checks the phone-state
 * permission. Every channel getter ends in getAliPayParm, which passes buildRequest alternating
 * names and values. The WeChat and UnionPay forms pass null for mobile and merchantUserId, so
 * those two fields are left out. buildRequest sorts the fields by name, adds a timestamp and
 * signType, signs them with the MD5 key, and serializes everything with the sign included.
 */
package com.dorrobex.paypluginlibrary;

import android.Manifest;
import android.content.pm.PackageManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Permission check and the signed order request bodies that UZUnnifyPayMoudle posts to urlStr.
 */
public class BaseUnnifyPayModule extends UZModule {

	public BaseUnnifyPayModule(UZWebView webView) {
		super(webView);
	}

	/** True when READ_PHONE_STATE is granted; otherwise asks the page's activity for it. */
	protected boolean openPermission() {
		String permission = Manifest.permission.READ_PHONE_STATE;
		if (context().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// The request only brings up the system prompt, and its result reaches the activity's
		// onRequestPermissionsResult with request code 1, so a false return means the caller must
		// stop for now.
		context().requestPermissions(new String[] { permission }, 1);
		return false;
	}

	protected String getWeiXinParams(String tid, String merOrderId, String mid, String msgId,
			String totalAmount, String MD5Key, String secureTransaction, String srcReserve,
			String msgType, String msgSrc, String notifyUrl) {
		// Passing null leaves mobile and merchantUserId out of both the JSON and the signed text.
		return getAliPayParm(tid, merOrderId, mid, msgId, totalAmount, MD5Key, secureTransaction,
				srcReserve, msgType, null, null, msgSrc, notifyUrl);
	}

	protected String getUnionPayParm(String tid, String merOrderId, String mid, String msgId,
			String totalAmount, String MD5Key, String secureTransaction, String srcReserve,
			String msgType, String msgSrc, String notifyUrl) {
		// The UnionPay body is the same as the WeChat one.
		return getWeiXinParams(tid, merOrderId, mid, msgId, totalAmount, MD5Key,
				secureTransaction, srcReserve, msgType, msgSrc, notifyUrl);
	}

	protected String getAliPayParm(String tid, String merOrderId, String mid, String msgId,
			String totalAmount, String MD5Key, String secureTransaction, String srcReserve,
			String msgType, String mobile, String merchantUserId, String msgSrc, String notifyUrl) {
		return buildRequest(MD5Key, "tid", tid, "merOrderId", merOrderId, "mid", mid, "msgId", msgId,
				"totalAmount", totalAmount, "secureTransaction", secureTransaction, "srcReserve",
				srcReserve, "msgType", msgType, "mobile", mobile, "merchantUserId", merchantUserId,
				"msgSrc", msgSrc, "notifyUrl", notifyUrl);
	}

	protected String getAllPayParm(String tid, String merOrderId, String mid, String msgId,
			String totalAmount, String MD5Key, String secureTransaction, String srcReserve,
			String msgType, String mobile, String merchantUserId, String msgSrc, String notifyUrl) {
		return getAliPayParm(tid, merOrderId, mid, msgId, totalAmount, MD5Key, secureTransaction,
				srcReserve, msgType, mobile, merchantUserId, msgSrc, notifyUrl);
	}

	/**
	 * The fields as JSON with requestTimestamp, signType MD5 and sign: the upper-case hex MD5 of
	 * the non-empty fields sorted by name as name=value joined by &amp;, followed by the key.
	 */
	private String buildRequest(String key, String... namesAndValues) {
		// A TreeMap gives the case-sensitive key order that the sign depends on: merOrderId sorts
		// before merchantUserId because 'O' comes before 'c'.
		Map<String, String> fields = new TreeMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// A null value drops the field altogether, while an empty string stays in the JSON; a
			// repeated name keeps its last value.
			if (namesAndValues[i + 1] != null) {
				fields.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		// The timestamp is part of the signed text, so two calls with the same order give
		// different signs.
		fields.put("requestTimestamp",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		fields.put("signType", "MD5");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Empty values are left out of the signed text only, so with mid=M and msgId=7 the
			// text reads "mid=M&msgId=7" no matter how many empty fields there are.
			if (field.getValue().length() > 0) {
				signed.append(signed.length() > 0 ? "&" : "").append(field.getKey()).append('=')
						.append(field.getValue());
			}
		}
		try {
			// The key is appended with no separator, so the example becomes "mid=M&msgId=7KEY"
			// before hashing.
			byte[] md5 = MessageDigest.getInstance("MD5")
					.digest(signed.append(key).toString().getBytes(StandardCharsets.UTF_8));
			// The digest is read as a positive number, and %032X pads it to 32 upper-case hex
			// digits, so a digest that starts with a zero byte still yields a full-length sign.
			fields.put("sign", String.format("%032X", new BigInteger(1, md5)));
			return new JSONObject(fields).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
