/*
 * Sends call answers to the page as JSON. The short forms send {status:true} or {msg:...} and keep
 * the callback, while the Map forms leave deletion to the caller.
 */
package com.dorrobex.paypluginlibrary.utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Answers the page through its UZModuleContext; the boolean is the callback's delete flag.
 */
public class MouleUtil {

	public static void succes(UZModuleContext ctx) {
		ctx.success(field("status", true), false);
	}

	public static void succes(UZModuleContext ctx, Map<String, Object> ret, boolean delete) {
		ctx.success(new JSONObject(ret), delete);
	}

	public static void error(UZModuleContext ctx, String msg) {
		// An error answer carries no ret object, only the err object.
		ctx.error(null, field("msg", msg), false);
	}

	public static void error(UZModuleContext ctx, Map<String, Object> err, boolean delete) {
		ctx.error(null, new JSONObject(err), delete);
	}

	private static JSONObject field(String name, Object value) {
		// JSONObject.put declares the checked JSONException, so it is rethrown unchecked and
		// callers need no try block.
		try {
			return new JSONObject().put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
