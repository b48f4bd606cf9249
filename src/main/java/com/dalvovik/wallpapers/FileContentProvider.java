/*
 * Content provider that gives out read-only file descriptors, so other apps can open image files
 * through a content URI. constructUri turns a bare path into such a URI. openFile maps the URI
 * path straight back to a file and refuses anything in the app's private data directory except
 * under files/. Only opening and type lookup work: the write operations throw and query returns
 * null.
 */
package com.dalvovik.wallpapers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileContentProvider extends ContentProvider {
  private static final String URI_PREFIX =
    "content://com.dalvovik.wallpapers";
  private static final String TAG="DB:FileContProvid";
  
  public static String constructUri(String path) {
    Uri pathUri= Uri.parse(path);
    Log.d(TAG, "constructUri(): " + pathUri.toString());
    
    if (!pathUri.isAbsolute()) {
      path=URI_PREFIX+path;
    }
    return(path);
  }
  
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
    throws FileNotFoundException {
    // The URI path is used directly as a filesystem path; the authority plays no part in choosing
    // the file.
    String path = uri.getPath();
    
    File file = new File(path);
    Log.d(TAG, "openFile(): " + file.toString());
    // of the app's private storage only files/ (where wallpapers may be kept) is shared
    if (isInside(file, new File(getContext().getApplicationInfo().dataDir))
        && !isInside(file, getContext().getFilesDir())) {
      throw new FileNotFoundException("not a shared file: " + path);
    }
    return (ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
  }

  private static boolean isInside(File file, File folder) throws FileNotFoundException {
    try {
      // Canonical paths resolve .. and symlinks. The trailing slash keeps a sibling such as
      // /data/x2 from counting as inside /data/x.
      return((file.getCanonicalPath() + "/").startsWith(folder.getCanonicalPath() + "/"));
    } catch (IOException e) {
      // The IOException is rewrapped so that openFile keeps its declared exception type.
      throw new FileNotFoundException(e.toString());
    }
  }

  @Override
  public boolean onCreate() {
    Log.d(TAG, "onCreate()");
    return(true);
  }
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Log.d(TAG, "delete(" + uri.toString() + ")");
        throw new UnsupportedOperationException("Not supported by this provider");
  }
  @Override
  public String getType(Uri uri) {
    Log.d(TAG, "getType(" + uri.toString() + ")");
    // Every URI reports this one type, whatever the file holds.
    return "image/jpg";
  }
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Log.d(TAG, "insert(" + uri.toString() + ")");
    throw new UnsupportedOperationException("Not supported by this provider");
  }
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, 
      String[] selectionArgs, String sortOrder) {
    Log.d(TAG, "query(" + uri.toString() + ")");
    return null;
  }
  @Override
  public int update(Uri uri, ContentValues values, String selection, 
      String[] selectionArgs) {
    Log.d(TAG, "update(" + uri.toString() + ")");
    throw new UnsupportedOperationException("Not supported by this provider");
  }
}
