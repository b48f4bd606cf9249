/*
 * Robolectric tests of how App queues downloads through DownloadManager and what it does when one
 * completes. complete stands in for the download service: it gives a request a status and a result
 * file, makes that file readable through DownloadService, broadcasts ACTION_DOWNLOAD_COMPLETE and
 * drains the main looper. App then reads the result and installs metadata, shows the image, sets
 * it as wallpaper, or reports an error. LauncherWallpaperManager supplies the launcher size that
 * App crops to, and wallpaperCrop reads back the crop the shadow recorded.
 */
package com.dalvovik.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherWallpaperManager.class)
public class DownloadTest {
	private final App app = MetaDataTest.start();
	private final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	/**
	 * A 200x100 PNG written before each test; it serves as the result of every wallpaper download.
	 */
	private File image;

	@Before
	public void setUp() throws Exception {
		// Serves DownloadManager's content URIs from DownloadService, so openDownloadedFile can
		// read the file a test gives.
		Robolectric.setupContentProvider(DownloadService.class, "downloads");
		image = new File(app.getCacheDir(), "served.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", image);
	}

	private String lastJs() {
		return shadowOf(app.appView).getLastLoadedUrl();
	}

	private long lastQueued() {
		Cursor queued = dm.query(new DownloadManager.Query());
		long id = 0;
		while (queued.moveToNext()) {
			// Takes the largest id among all queued downloads, which is the newest; with none
			// queued it returns 0.
			id = Math.max(id, queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
		}
		return id;
	}

	// the download service finishes download id with this status and file, and says so
	private void complete(long id, int status, File result) {
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		// The destination must be set before the broadcast, because App may read it when it
		// handles the completion.
		request.setDestinationUri(Uri.fromFile(result));
		shadowOf(request).setStatus(status);
		DownloadService.downloaded.put(id, result);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The receiver's work runs only when the looper is drained, so assertions after complete
		// see its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the host's record of the bitmap set as wallpaper: its file, then where it was cropped
	private String wallpaperCrop() {
		Bitmap set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The shadow bitmap's description names the file and the crop rectangle.
		return shadowOf(set).getDescription();
	}

	@Test
	public void metaDataDownloadIsInstalledOnCompletionOrReportedOnFailure() throws Exception {
		File served = new File(app.getCacheDir(), "served.dbgz");
		Files.write(served.toPath(), MetaDataTest.metaDataWith(app, "fresh4"));
		app.downloadMetaDB();
		long id = lastQueued();
		assertEquals("https://meta-host.example/db-data.dbgz", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
		complete(id, DownloadManager.STATUS_SUCCESSFUL, served);
		// A successful metadata download is copied into the files folder and installed, and the
		// page is told through new_meta_data.
		assertTrue(new File(app.getFilesDir(), "db-data.dbgz").isFile());
		assertEquals(4, new JSONObject(app._getImageById("fresh4")).getInt("idx"));
		assertEquals("javascript:new_meta_data()", lastJs());

		app.downloadMetaDB();
		complete(lastQueued(), DownloadManager.STATUS_FAILED, served);
		// A failed download is reported to the page through error_notice.
		assertTrue(lastJs().startsWith("javascript:error_notice("));
	}

	@Test
	public void wallpaperDownloadIsQueuedWithCredentialsThenShownOrSetCroppedCentred() throws Exception {
		app.setSetting("username", "bob");
		app.setSetting("password", "pw");
		String file = app.sdcard("wallpapers/clockwork1.png");
		app.download("Clockwork", "https://wallpaper-site.example/c.png", file, false);
		long id = lastQueued();
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals("https://wallpaper-site.example/c.png", shadowOf(request).getUri().toString());
		// Downloads from the site carry the same Authorization value that authToken gives for
		// these settings.
		assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", "Basic Ym9iOnB3")));
		complete(id, DownloadManager.STATUS_SUCCESSFUL, image);
		assertTrue(new File(file).isFile());
		assertEquals("javascript:do_local_image_page_by_filename(\"" + file + "\")", lastJs());

		// a launcher wider and taller than the image: the largest centred part of the launcher's shape
		LauncherWallpaperManager.width = 400;
		LauncherWallpaperManager.height = 400;
		String set = app.sdcard("wallpapers/set.png");
		app.download("Clockwork", "https://wallpaper-site.example/c.png", set, true);
		complete(lastQueued(), DownloadManager.STATUS_SUCCESSFUL, image);
		// Crop for a 400x400 launcher: its 1:1 shape fits the 200x100 image as a 100x100 square,
		// centred at x=(200-100)/2=50, y=0.
		assertTrue(wallpaperCrop().endsWith("set.png at (50,0) with width 100 and height 100"));

		// a smaller launcher: the launcher's size from the centre; the file already there is reused
		LauncherWallpaperManager.width = 60;
		LauncherWallpaperManager.height = 40;
		long queued = lastQueued();
		app.download("Clockwork", "https://wallpaper-site.example/c.png", set, true);
		// The file already exists, so no new download is queued and the last queued id stays the
		// same.
		assertEquals(queued, lastQueued());
		// Crop for a 60x40 launcher, which fits inside the image and is taken from the centre:
		// x=(200-60)/2=70, y=(100-40)/2=30.
		assertTrue(wallpaperCrop().endsWith("set.png at (70,30) with width 60 and height 40"));
		assertEquals("60x40", app.wallpaperDimensions());

		app.download("Clockwork", "https://wallpaper-site.example/c.png", set, false);
		assertEquals(queued, lastQueued());
		// Without setting as wallpaper, an existing file is shown at once through the local image
		// page.
		assertEquals("javascript:do_local_image_page_by_filename(\"" + set + "\")", lastJs());
	}

	@Test
	public void failedAndRepeatedCompletions() throws Exception {
		String file = app.sdcard("wallpapers/x.png");
		app.download("X", "https://wallpaper-site.example/x.png", file, false);
		long id = lastQueued();
		complete(id, DownloadManager.STATUS_FAILED, image);
		assertTrue(lastJs().startsWith("javascript:error_notice("));
		// A failed download leaves no file at the destination.
		assertFalse(new File(file).exists());

		app.download("X", "https://wallpaper-site.example/x.png", file, false);
		long again = lastQueued();
		complete(again, DownloadManager.STATUS_SUCCESSFUL, image);
		assertTrue(new File(file).delete());
		// A second completion broadcast for the same id does not write the file again, so each
		// download is handled only once.
		complete(again, DownloadManager.STATUS_SUCCESSFUL, image);
		assertFalse(new File(file).exists());
	}
}
