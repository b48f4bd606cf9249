/*
 * Robolectric tests of the methods App offers its page: settings, the site cookie and credentials,
 * device facts, starting outside apps, logging, and sharing downloaded files through
 * FileContentProvider. LauncherWallpaperManager is installed as a shadow so that
 * wallpaperDimensions reads the launcher size the test sets. chosen unwraps the intent App sends
 * through a chooser, and logOf collects Robolectric's log for one tag as priority-and-message
 * lines. Each call to chosen or getNextStartedActivity consumes one started activity, so checks
 * must follow the order of the calls that started them.
 */
package com.dalvovik.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherWallpaperManager.class)
public class BridgeTest {
	/**
	 * MetaDataTest.start builds a set-up App, so the database is installed here as well.
	 */
	private final App app = MetaDataTest.start();

	private Intent chosen() {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// App wraps the real intent in a chooser; the inner intent travels as EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String logOf(String tag) {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Writes the numeric priority straight before the message. For example, Log.DEBUG is
			// 3, so a debug line reads "3d-msg".
			s.append(item.type).append(item.msg).append('\n');
		}
		return s.toString();
	}

	@Test
	public void settingsAreKeptAndPasswordsStayOutOfTheLog() {
		app.setSetting("username", "bob");
		app.setSetting("password", "s3cret");
		assertEquals("bob", app.getSetting("username"));
		assertEquals("s3cret", app.getSetting("password"));
		assertNull(app.getSetting("nothing"));
		// A key that was never stored reads as false.
		assertFalse(app.getBooleanSetting("flag"));
		// Writes straight to the default shared preferences, which shows that getBooleanSetting
		// reads from that store.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("flag", true).commit();
		assertTrue(app.getBooleanSetting("flag"));
		// The tag must match exactly, trailing spaces included.
		String log = logOf("DB:App           ");
		assertTrue(log.contains("bob"));
		// The username is logged when set, but the password value never appears under App's tag.
		assertFalse(log.contains("s3cret"));
	}

	@Test
	public void siteSessionCookieAndCredentials() {
		app.setCookie("session", "abc");
		assertTrue(CookieManager.getInstance().getCookie("https://wallpaper-site.example/").contains("session=abc"));
		app.setSetting("username", "bob");
		app.setSetting("password", "pw");
		// The value is in HTTP Basic form, built from the username and password joined by a colon.
		assertEquals("Basic Ym9iOnB3", app.authToken());
	}

	@Test
	public void deviceFacts() {
		LauncherWallpaperManager.width = 1080;
		LauncherWallpaperManager.height = 1920;
		// The size is the launcher's width, then "x", then its height.
		assertEquals("1080x1920", app.wallpaperDimensions());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wp", app.sdcard("wp"));
		assertEquals(app.getFilesDir().getAbsolutePath() + "/wp", app.localfiles("wp"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// null means storage is usable; any other state gives a reason text instead.
		assertNull(app.sdcardReady());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals("marked read-only", app.sdcardReady());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("missing or unavailable", app.sdcardReady());
	}

	@Test
	public void outsideApps() {
		app.loadUrlExternally("https://wallpaper-site.example/news");
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://wallpaper-site.example/news", browse.getDataString());

		app.gotoPrefs();
		assertEquals(AppPrefs.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		app.sendBugReport("Crash", "It crashed.");
		Intent mail = chosen();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"DB Android Application Tickets <tickets@bugs.example>"},
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Crash", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It crashed.", mail.getStringExtra(Intent.EXTRA_TEXT));

		app.rescanMedia();
		// The rescan is run on the external storage root.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getAbsolutePath()));
	}

	@Test
	public void pageLogging() {
		app.debug("d-msg");
		app.info("i-msg");
		app.warning("w-msg");
		app.error("e-msg");
		assertEquals(Log.DEBUG + "d-msg\n" + Log.INFO + "i-msg\n" + Log.WARN + "w-msg\n" + Log.ERROR + "e-msg\n",
				logOf("DB:javascript    "));
	}

	@Test
	public void downloadedFilesAreSharedThroughTheProviderAndDeleted() throws Exception {
		File file = new File(app.sdcard("wallpapers/a.jpg"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// App shares a file under a content URI: the provider's authority followed by the file's
		// absolute path.
		Uri uri = Uri.parse("content://com.dalvovik.wallpapers" + file.getPath());

		app.sendImage(file.getPath());
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		app.attachImage(file.getPath());
		Intent attach = chosen();
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals(uri, attach.getData());
		app.viewImage(file.getPath());
		Intent view = chosen();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uri, view.getData());
		assertEquals(uri.toString(), FileContentProvider.constructUri(file.getPath()));
		// A string that is already a file URI comes back unchanged.
		assertEquals("file:///x.jpg", FileContentProvider.constructUri("file:///x.jpg"));

		ContentResolver resolver = app.getContentResolver();
		// The provider reports image/jpg for the shared file.
		assertEquals("image/jpg", resolver.getType(uri));
		ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw");
		assertEquals(1, new FileInputStream(fd.getFileDescriptor()).read());
		// Although the file was asked for with "rw", it is opened read-only, so a write through it
		// throws IOException.
		try {
			new FileOutputStream(fd.getFileDescriptor()).write(9);
			fail("written through a read-only file");
		} catch (IOException expected) {
		}
		File local = new File(app.localfiles("wallpapers/b.jpg"));
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), new byte[] {4});
		// Files in the app's own files folder are served too.
		assertEquals(4, new ParcelFileDescriptor.AutoCloseInputStream(
				resolver.openFileDescriptor(Uri.parse(FileContentProvider.constructUri(local.getPath())), "r")).read());
		try {
			// The database file is private to the app, and the provider refuses it with
			// FileNotFoundException.
			resolver.openFileDescriptor(Uri.parse(FileContentProvider.constructUri(app.getDatabasePath("db-data.db").getPath())), "r");
			fail("a private file of the app was shared");
		} catch (FileNotFoundException expected) {
		}
		// The provider accepts no changes: insert, update and delete each throw.
		Runnable[] writes = {() -> resolver.insert(uri, new ContentValues()),
				() -> resolver.update(uri, new ContentValues(), null, null), () -> resolver.delete(uri, null, null)};
		for (Runnable write : writes) {
			try {
				write.run();
				fail("a write was taken");
			} catch (UnsupportedOperationException expected) {
			}
		}

		app.deleteImage(file.getPath());
		// deleteImage removes the file from storage.
		assertFalse(file.exists());
	}
}
