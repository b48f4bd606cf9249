/*
 * Robolectric tests of App's start-up and options menu, each against a freshly built App. The
 * start-up test checks that App loads the bundled page, registers itself as the page's bridge
 * under the name f, and installs the image database. The menu test checks what each item sends to
 * the page or starts. The last test reads the page App loaded and confirms it defines every
 * JavaScript function App calls by name. lastJs reads the URL most recently loaded into the web
 * view, which is also where sendJavascript's calls end up.
 */
package com.dalvovik.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final App app = Robolectric.buildActivity(App.class).setup().get();

	private String lastJs() {
		return shadowOf(app.appView).getLastLoadedUrl();
	}

	@Test
	public void startLoadsThePageHandsItTheBridgeAndInstallsTheDatabase() {
		assertEquals("file:///android_asset/www/index.html", lastJs());
		// The page reaches App's methods through this bridge object.
		assertSame(app, shadowOf(app.appView).getJavascriptInterface("f"));
		assertTrue(app.getDatabasePath("db-data.db").isFile());
		// The installed database already answers lookups by image id right after start.
		assertTrue(app._getImageById("clockwork1").contains("\"pt\":\"Clockwork\""));
	}

	@Test
	public void optionsMenuCallsThePageOpensPrefsAndShowsTheChangeLog() throws Exception {
		Menu menu = new RoboMenu(app);
		assertTrue(app.onCreateOptionsMenu(menu));
		// Seven items in all: the five that call the page, plus prefs and notes.
		assertEquals(7, menu.size());
		int[] ids = {R.id.reload, R.id.news, R.id.dlds, R.id.update, R.id.bug};
		String[] js = {"do_list_page()", "do_news_page()", "do_downloads_page()", "check_voltarian_meta(true)",
				"initiate_bug_report()"};
		for (int i = 0; i < ids.length; i++) {
			assertNotNull(menu.findItem(ids[i]));
			shadowOf(app).clickMenuItem(ids[i]);
			// Each click must leave exactly this call as the latest load, so the items are checked
			// one after another.
			assertEquals("javascript:" + js[i], lastJs());
		}

		shadowOf(app).clickMenuItem(R.id.prefs);
		assertEquals(AppPrefs.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		shadowOf(app).clickMenuItem(R.id.notes);
		// Opening the asset throws if the changelog is not bundled; it is closed at once because
		// only its presence matters.
		app.getAssets().open("help/changelog.html").close();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("ChangeLog", shadowOf(dialog).getTitle().toString());
		WebView help = (WebView) shadowOf(dialog).getView();
		// The dialog's view is a WebView that shows the bundled changelog.
		assertEquals("file:///android_asset/help/changelog.html", shadowOf(help).getLastLoadedUrl());
	}

	@Test
	public void thePageDefinesEachFunctionAppCalls() throws Exception {
		// Strips the asset URL prefix to get the page's path inside the assets folder.
		String page = shadowOf(app.appView).getLastLoadedUrl().substring("file:///android_asset/".length());
		// A Scanner delimited by \A, the start of input, returns the whole stream as one token.
		try (InputStream in = app.getAssets().open(page); Scanner html = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			String text = html.next();
			for (String name : new String[] {"do_list_page", "do_news_page", "do_downloads_page", "check_voltarian_meta",
					"initiate_bug_report", "new_meta_data", "error_notice", "do_local_image_page_by_filename",
					"gained_focus"}) {
				// A plain text search of the page for each function definition, using the name as
				// the failure message.
				assertTrue(name, text.contains("function " + name + "("));
			}
		}
	}
}
