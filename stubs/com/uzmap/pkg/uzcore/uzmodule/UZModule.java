package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

/** Stand-in for the app engine's module base class: a module of the page shown in a UZWebView. */
public class UZModule {

	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Activity context() {
		return webView.getActivity();
	}

	public void startActivity(Intent intent) {
		context().startActivity(intent);
	}
}
