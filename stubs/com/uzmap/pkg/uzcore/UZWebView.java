package com.uzmap.pkg.uzcore;

import android.app.Activity;

/** Stand-in for the app engine's web view: here it only holds the page's activity. */
public class UZWebView {

	private final Activity activity;

	public UZWebView(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
}
