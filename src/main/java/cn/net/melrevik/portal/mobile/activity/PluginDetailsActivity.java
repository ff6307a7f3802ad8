/*
 * Hosts a WebView that loads the starting Intent's data URL and exposes this activity to the
 * page's JavaScript as "portal". A page call to upLoadPic is moved onto the UI thread and handed
 * to UpLoadPicUtils. Activity results are forwarded to it as well, so the steps it starts can
 * continue, and callBack returns the uploaded picture's URL to the page.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.net.melrevik.portal.mobile.util.UpLoadPicUtils;

/**
 * Shows a plugin page, given by the starting Intent's URL, in a WebView. The page asks for a
 * picture through window.portal.upLoadPic(scale, url, callBack); the uploaded picture's URL is
 * handed back to its JavaScript function callBack.
 */
public class PluginDetailsActivity extends Activity {

	private WebView webView;

	private UpLoadPicUtils upLoadPicUtils;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the JavaScript interface is added, so it already exists whenever the page
		// calls upLoadPic.
		upLoadPicUtils = new UpLoadPicUtils(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "portal");
		setContentView(webView);
		webView.loadUrl(getIntent().getDataString());
	}

	/** Called by the page, off the UI thread. */
	@JavascriptInterface
	public void upLoadPic(final float scale, final String url, final String callBack) {
		// The JavaScript bridge thread must not touch views, so building and showing the dialog is
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				upLoadPicUtils.showAlertView(scale, url, callBack);
			}
		});
	}

	public void callBack(String callBack, String picUrl) {
		webView.loadUrl("javascript:" + callBack + "('" + picUrl + "')");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded without checking requestCode, so UpLoadPicUtils receives all
		// of them.
		upLoadPicUtils.onActivityResult(requestCode, resultCode, data);
	}
}
