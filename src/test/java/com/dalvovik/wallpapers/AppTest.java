package com.dalvovik.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void startLoadsThePageAndHandsItTheBridge() {
		App app = Robolectric.buildActivity(App.class).setup().get();
		assertEquals("file:///android_asset/www/index.html", shadowOf(app.appView).getLastLoadedUrl());
		assertSame(app, shadowOf(app.appView).getJavascriptInterface("f"));
	}
}
