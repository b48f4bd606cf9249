/*
 * Stands in for the host's download service, which Robolectric lacks: serves
 * content://downloads/all_downloads/ID, what DownloadManager.openDownloadedFile opens, from the file
 * that a test has given as that download's result.
 */
package com.dalvovik.wallpapers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered under the authority downloads by DownloadTest's setUp.
 */
public class DownloadService extends ContentProvider {
	/**
	 * The tests fill this map, keyed by download id. It is static so the provider instance and the
	 * test share it.
	 */
	static final Map<Long, File> downloaded = new HashMap<Long, File>();

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// parseId reads the id from the last path segment. The file is always opened read-only,
		// whatever mode is asked for.
		return ParcelFileDescriptor.open(downloaded.get(ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Nothing is served but files: queries, types, inserts, deletes and updates all give null
		// or zero.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
