/*
 * Robolectric tests of App's image database: lookups by index and id, filtered and sorted lists,
 * pickle-jar versions, the MD5 check, and reinstalling from the files folder or from the bundled
 * asset. start and metaDataWith are shared with BridgeTest and DownloadTest. metaDataWith builds a
 * metadata download: the installed database with one more image, gzipped. titles turns a JSON list
 * of images into their pt titles in order, so sort results can be compared as one string.
 */
package com.dalvovik.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaDataTest {

	static App start() {
		// setup runs the activity's start-up, which installs the database before any lookup.
		return Robolectric.buildActivity(App.class).setup().get();
	}

	// the installed database with one more image, gzipped as the metadata server serves it
	static byte[] metaDataWith(App app, String id) throws Exception {
		File db = new File(app.getCacheDir(), "new.db");
		// Copies the installed database, replacing any earlier copy, so the inserted row is the
		// only difference from it.
		Files.copy(app.getDatabasePath("db-data.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SQLiteDatabase dbh = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The new row has idx 4, the given id and the title New.
		dbh.execSQL("insert into images (idx, id, pt) values (4, ?, 'New')", new Object[] {id});
		dbh.close();
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(Files.readAllBytes(db.toPath()));
		}
		return gz.toByteArray();
	}

	private static String titles(String json) throws Exception {
		JSONArray a = new JSONArray(json);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			s.append(a.getJSONObject(i).getString("pt")).append(' ');
		}
		// The titles are joined by spaces, with the trailing space trimmed; an empty list gives an
		// empty string.
		return s.toString().trim();
	}

	@Test
	public void imagesByIdxAndIdCarryResolutionsAndPickleJarCount() throws Exception {
		App app = start();
		JSONObject byIdx = new JSONObject(app._getImageByIdx("1"));
		assertEquals("clockwork1", byIdx.getString("id"));
		assertEquals(1, byIdx.getInt("pjr"));
		// r lists an image's resolutions as objects whose s field is the file name.
		assertEquals(2, byIdx.getJSONArray("r").length());
		assertEquals("clockwork1-1920x1080.jpg", byIdx.getJSONArray("r").getJSONObject(0).getString("s"));
		JSONObject byId = new JSONObject(app._getImageById("aurora2"));
		assertEquals(2, byId.getInt("idx"));
		assertEquals(0, byId.getInt("pjr"));
		// Unknown indexes and ids give an empty JSON object, not null; getImageLoc gives null
		// instead.
		assertEquals("{}", app._getImageByIdx("99"));
		assertEquals("{}", app._getImageById("nothing"));
		assertEquals("https://wallpaper-site.example/content/clockwork1/", app.getImageLoc("1"));
		assertNull(app.getImageLoc("99"));
	}

	@Test
	public void listsFilterByBothLabelsSortAndLimit() throws Exception {
		App app = start();
		assertEquals("Abyss Clockwork", titles(app._getImagesByTypeAndTime("abstract", "all", "alphabetical", 10)));
		// "none" keeps the stored order, while "pseudorandom" may give either order, so both are
		// accepted.
		assertEquals("Clockwork Abyss", titles(app._getImagesByTypeAndTime("abstract", "all", "none", 10)));
		String shuffled = titles(app._getImagesByTypeAndTime("abstract", "all", "pseudorandom", 10));
		assertTrue(shuffled.equals("Abyss Clockwork") || shuffled.equals("Clockwork Abyss"));
		assertEquals("Abyss", titles(app._getImagesByTypeAndTime("abstract", "new", "alphabetical", 10)));
		// The limit applies after sorting, so 1 keeps the alphabetically first title.
		assertEquals("Abyss", titles(app._getImagesByTypeAndTime("abstract", "all", "alphabetical", 1)));
		// With no match the result is an empty JSON array.
		assertEquals("[]", app._getImagesByTypeAndTime("landscape", "old", "none", 10));
	}

	@Test
	public void pickleJarVersionsAndTheirResolutions() throws Exception {
		App app = start();
		JSONArray versions = new JSONArray(app._getPickleJarVersionList("1"));
		assertEquals(1, versions.length());
		assertEquals("clockwork1-night", versions.getJSONObject(0).getString("pjid"));
		assertEquals("clockwork1", versions.getJSONObject(0).getString("id"));
		// An image without pickle-jar versions gives an empty array; an unknown pair of indexes
		// gives an empty object.
		assertEquals("[]", app._getPickleJarVersionList("2"));
		JSONObject version = new JSONObject(app._getPickleJarImageByPidxIdx("1", "1"));
		assertEquals("clockwork1-night", version.getString("pjid"));
		assertEquals(2, version.getJSONArray("r").length());
		assertEquals("{}", app._getPickleJarImageByPidxIdx("9", "1"));
	}

	@Test
	public void checksumAndReinstallsFromFilesAndAsset() throws Exception {
		App app = start();
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(app.getDatabasePath("db-data.db").toPath()));
		StringBuilder md5 = new StringBuilder();
		for (byte b : digest) {
			// Lowercase hex with two digits per byte, matching the form checkDBMD5 accepts.
			md5.append(String.format("%02x", b));
		}
		assertTrue(app.checkDBMD5(md5.toString()));
		assertFalse(app.checkDBMD5("0123456789abcdef0123456789abcdef"));

		Files.write(new File(app.getFilesDir(), "db-data.dbgz").toPath(), metaDataWith(app, "fresh4"));
		// installFilesDB installs the gzipped download from the files folder, so the new image can
		// be found and the checksum no longer matches.
		app.installFilesDB();
		assertEquals(4, new JSONObject(app._getImageById("fresh4")).getInt("idx"));
		assertFalse(app.checkDBMD5(md5.toString()));
		// installAssetDB restores the bundled database, which drops the added image and brings the
		// original checksum back.
		app.installAssetDB();
		assertEquals("{}", app._getImageById("fresh4"));
		assertTrue(app.checkDBMD5(md5.toString()));
	}

	@Test
	public void brokenDatabaseFileIsReplacedFromTheAssetAtStart() throws Exception {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("db-data.db");
		db.getParentFile().mkdirs();
		// A file that is not a database is written at the database path before App starts; start
		// must replace it from the asset, as the lookup then shows.
		Files.write(db.toPath(), "not a database".getBytes("UTF-8"));
		App app = start();
		assertEquals("clockwork1", new JSONObject(app._getImageByIdx("1")).getString("id"));
	}
}
