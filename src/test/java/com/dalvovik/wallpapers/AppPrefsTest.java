/*
 * Robolectric tests of the AppPrefs settings screen, each run against a fully set-up AppPrefs
 * activity built in the field. The change helper feeds a value to a row's change listener and then
 * drains the main looper. The tap helper clicks a row through the list the screen shows and
 * returns the intent that click started. The tests first check which rows exist, and how the
 * username and storage-location values add and remove rows. They then check where the link rows
 * lead, including the clockwork row's way back into App.
 */
package com.dalvovik.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
	/**
	 * JUnit makes a new test instance per test method, so each test gets its own freshly built
	 * screen.
	 */
	private final AppPrefs prefs = Robolectric.buildActivity(AppPrefs.class).setup().get();

	private void change(String key, String value) {
		Preference p = prefs.findPreference(key);
		// Calling the listener directly does not store the value the way a click would. The test
		// only checks that the listener accepts the value and how the screen reacts to it.
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
		// Runs any work the listener posted to the main thread, so the rows have been swapped
		// before the caller asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// taps the row as a person would, through the list that the screen shows
	private Intent tap(String key) {
		ListAdapter rows = prefs.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Compares by identity, so the row must be the very Preference object the screen holds
			// under that key.
			if (rows.getItem(i) == prefs.findPreference(key)) {
				// Clicks position i of the list view, passing i as the row id too, just as a tap
				// would; the screen's own click handling then starts any activity.
				prefs.getListView().performItemClick(null, i, i);
				// Takes the intent of the next started activity, or null if the click started
				// none.
				return shadowOf(prefs).getNextStartedActivity();
			}
		}
		// fail throws, so the return after it only satisfies the compiler.
		fail("no row " + key);
		return null;
	}

	@Test
	public void screenHoldsTheSettingsAndSwapsRowsWithUsernameAndStorageLocation() {
		for (String key : new String[] {"username", "password", "storage-location", "sort-order"}) {
			assertNotNull(key, prefs.findPreference(key));
		}
		// The title carries the version name as its suffix.
		assertTrue(prefs.getTitle().toString().endsWith(" v1.0-1"));
		assertNotNull(prefs.findPreference("signup-link"));
		assertNotNull(prefs.findPreference("clockwork-link"));
		// With no username set, the signup and clockwork rows show and renewal is absent;
		// custom-location stays hidden until storage-location selects it.
		assertNull(prefs.findPreference("renewal-link"));
		assertNull(prefs.findPreference("custom-location"));

		change("username", "bob");
		assertNull(prefs.findPreference("signup-link"));
		assertNull(prefs.findPreference("clockwork-link"));
		assertNotNull(prefs.findPreference("renewal-link"));
		// An empty username counts as no user and brings the signup row back.
		change("username", "");
		assertNotNull(prefs.findPreference("signup-link"));
		assertNull(prefs.findPreference("renewal-link"));

		change("storage-location", "custom-location");
		assertNotNull(prefs.findPreference("custom-location"));
		change("storage-location", "sdcard");
		assertNull(prefs.findPreference("custom-location"));
	}

	@Test
	public void linkRowsOpenTheirPagesAndClockworkReturnsToTheImage() {
		Intent signup = tap("signup-link");
		assertEquals(Intent.ACTION_VIEW, signup.getAction());
		assertEquals("https://secure.wallpaperclub.example/andsignup.shtml?android", signup.getDataString());

		Intent back = tap("clockwork-link");
		assertEquals(App.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Starting App with the intent from the clockwork row puts the test where that row's tap
		// leads.
		App app = Robolectric.buildActivity(App.class, back).setup().get();
		// The first focus gain passes the image id clockwork1 to the page's gained_focus. The
		// second passes an empty string, so the id is handed over only once.
		app.onWindowFocusChanged(true);
		assertEquals("javascript:gained_focus(\"clockwork1\")", shadowOf(app.appView).getLastLoadedUrl());
		app.onWindowFocusChanged(true);
		assertEquals("javascript:gained_focus(\"\")", shadowOf(app.appView).getLastLoadedUrl());

		change("username", "bob");
		Intent renewal = tap("renewal-link");
		assertEquals(Intent.ACTION_VIEW, renewal.getAction());
		assertEquals("https://secure.wallpaperclub.example/restricted/andrenewal.shtml?android", renewal.getDataString());
	}
}
