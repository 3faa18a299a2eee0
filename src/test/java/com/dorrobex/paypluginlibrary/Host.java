package com.dorrobex.paypluginlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app engine's part for the tests and the example: the page's activity, a UZWebView on it,
 * the real module, and every answer the page's callbacks get, in order, as {ret} or {err}.
 */
class Host {

	/**
	 * setup() takes the activity through create, start and resume, as a page's activity would be.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final UZUnnifyPayMoudle module = new UZUnnifyPayMoudle(new UZWebView(activity));
	final List<JSONObject> answers = new ArrayList<JSONObject>();

	/** One call from the page with these arguments. */
	UZModuleContext call(String args) throws JSONException {
		// An answer with a non-null err is recorded as {err}, otherwise as {ret}. The order of
		// calls is kept.
		return new UZModuleContext(new JSONObject(args), (ret, err) -> {
			try {
				answers.add(new JSONObject().put(err == null ? "ret" : "err", err == null ? ret : err));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	JSONObject last() {
		return answers.get(answers.size() - 1);
	}

	/** Runs the main looper until done, for up to ten seconds. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 200 times 50 ms, which is ten seconds. On timeout it returns
		// quietly and leaves the failure to the caller's assertions.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Runs what background work posted to the main thread, which is where the module
			// answers the page.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
