package com.dalvovik.wallpapers;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
	@Test
	public void thePageAppLoadsDefinesEachFunctionAppCalls() throws Exception {
		App app = MetaDataTest.start();
		String url = app.appView.getUrl();
		try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()));
				Scanner page = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			String html = page.next();
			for (String name : new String[] {"do_list_page", "do_news_page", "do_downloads_page", "check_voltarian_meta",
					"initiate_bug_report", "new_meta_data", "error_notice", "do_local_image_page_by_filename",
					"gained_focus"}) {
				assertTrue(name, html.contains("function " + name + "("));
			}
		}
	}
}
