/*
 * Stand-in for Cordova 1.x's DroidGap, which no package registry serves: an Activity that shows a
 * WebView (appView), loads pages into it and hands JavaScript to the page. Nothing more.
 */
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

public class DroidGap extends Activity {
	public WebView appView;

	public void loadUrl(String url) {
		if (appView == null) {
			appView = new WebView(this);
			appView.getSettings().setJavaScriptEnabled(true);
			setContentView(appView);
		}
		appView.loadUrl(url);
	}

	public void sendJavascript(String js) {
		appView.loadUrl("javascript:" + js);
	}
}
