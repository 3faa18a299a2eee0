package gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeSet;

/**
 * Stand-in for the payment gateway at urlStr: an HTTP server on 127.0.0.1 that checks the sign of
 * each POSTed order with its merchant key and answers the order's appPayRequest.
 * Run: PayGateway PORT KEY
 */
public class PayGateway {

	public static final String BAD_SIGN = "sign does not match the order";

	public static HttpServer start(int port, String key) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			String body;
			try {
				body = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
						UTF_8)), key).toString();
			} catch (JSONException e) {
				status = 400;
				body = "the order is not JSON";
			}
			byte[] bytes = body.getBytes(UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Signs as the module does: MD5 of the non-empty fields but sign, by name, then the key. */
	static JSONObject answer(JSONObject order, String key) throws JSONException {
		TreeSet<String> names = new TreeSet<String>();
		order.keys().forEachRemaining(names::add);
		StringBuilder signed = new StringBuilder();
		for (String name : names) {
			if (!name.equals("sign") && order.getString(name).length() > 0) {
				signed.append(signed.length() > 0 ? "&" : "").append(name).append('=')
						.append(order.getString(name));
			}
		}
		if (!md5(signed + key).equals(order.optString("sign"))) {
			return new JSONObject().put("errCode", "INVALID_SIGN").put("errMsg", BAD_SIGN);
		}
		JSONObject pay = new JSONObject();
		if (order.optString("msgType").equals("uac.appOrder")) {
			pay.put("tn", order.optString("merOrderId") + order.optString("msgId"));
		} else {
			for (String name : new String[] { "msgType", "merOrderId", "totalAmount" }) {
				pay.put(name, order.optString(name));
			}
		}
		return new JSONObject().put("errCode", "SUCCESS").put("appPayRequest", pay.toString());
	}

	private static String md5(String text) {
		try {
			return String.format("%032X", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("payment gateway stand-in on http://127.0.0.1:" + args[0] + "/");
	}
}
