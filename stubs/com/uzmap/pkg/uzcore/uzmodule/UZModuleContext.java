package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the app engine's context of one call from the page: the call's arguments, and the
 * page's callback that the host gives it. After an answer with delete true, later ones are dropped.
 */
public class UZModuleContext {

	/** The page's callback: ret on success, err on error. */
	public interface Callback {
		void onAnswer(JSONObject ret, JSONObject err);
	}

	private final JSONObject args;
	private Callback callback;

	public UZModuleContext(JSONObject args, Callback callback) {
		this.args = args;
		this.callback = callback;
	}

	public String optString(String name) {
		return args.optString(name);
	}

	public JSONObject optJSONObject(String name) {
		return args.optJSONObject(name);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return args.optBoolean(name, fallback);
	}

	public void success(JSONObject ret, boolean delete) {
		answer(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		answer(ret, err, delete);
	}

	private void answer(JSONObject ret, JSONObject err, boolean delete) {
		if (callback != null) {
			callback.onAnswer(ret, err);
		}
		if (delete) {
			callback = null;
		}
	}
}
