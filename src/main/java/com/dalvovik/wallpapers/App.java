/*
 * Hosts a web page in a WebView and exposes this activity to its scripts as the object "f", so
 * page code calls the Java methods here for logging, settings, cookies, downloads, wallpaper
 * setting, sharing and metadata queries. Downloads go through the system DownloadManager:
 * download() and downloadMetaDB() enqueue requests and record their queue ids in fields, and the
 * completion receiver registered in onCreate matches each finished id against those fields.
 * Depending on the match, it copies the file into place and then installs the metadata database,
 * sets the wallpaper, or tells the page to show the image. Results reach the page only through
 * sendJavascript calls that name page functions. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.dalvovik.wallpapers;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.apache.cordova.DroidGap;
import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

/*
 * This class serves as the body of the application.  There is some direct in-view javascript but the
 * main direction is from MyAppFunctions's functions--which can be run from Javascript.  Note that
 * this class must implement the methods required by MyAppFunctions.
 *
 */

public class App extends DroidGap implements MyAppFunctions {

	public static final String baseTAG = "DB";
	private static final String TAG = baseTAG + ":App           ";
	private static final String JSTAG = baseTAG + ":javascript    ";
	/**
	 * Sentinel queue id meaning "nothing pending". setThisQid, metaQid and the duplicate slots
	 * start at it and are reset to it once handled. It works only as long as
	 * DownloadManager.enqueue never returns this same value.
	 */
	private static final long blankQid = -81824L;

	/**
	 * Public and static, so it can be written from anywhere. onWindowFocusChanged hands it to the
	 * page and then clears it, so each value is delivered once.
	 */
	public static String goto_id = ""; // see onWindowFocusChanged() below

	private CookieManager CM;
	private SharedPreferences SP;
	private DownloadManager DM;
	private WallpaperManager WM;
	private MetaDataReader MD;
	private Handler handler;
	/**
	 * Queue id of the single download that should become the wallpaper when it completes. Only one
	 * is tracked, so a later setWhenDone download replaces it, and the earlier one is then only
	 * viewed.
	 */
	private long setThisQid = blankQid;
	/**
	 * Queue id of the pending metadata download. The receiver uses it to send that completion down
	 * the database-install path and resets it afterwards, so only the most recent metadata request
	 * is recognised.
	 */
	private long metaQid = blankQid;
	/**
	 * Last three completion ids handled, newest first. Example: after ids 7, 8 and 9 complete, it
	 * holds {9, 8, 7}, so a repeated 8 is dropped, but a repeated 6 would be processed again
	 * because it has already been shifted out.
	 */
	private long fuckingDups[] = {blankQid, blankQid, blankQid};

	// download QID -> destination file
	private Hashtable <String, Uri> qidDest = new Hashtable<String,Uri>();

	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver download_receiver;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate()");
		super.onCreate(savedInstanceState);

		// The UI is the packaged page; its scripts call back into this class through the "f"
		// interface added below.
		super.loadUrl("file:///android_asset/www/index.html");
		final WebView webview = appView;
		webview.setVerticalScrollBarEnabled(true);
		webview.setVerticalScrollbarOverlay(true);

		// a ref to this as "f" inside of the window whose only function is converting Javascript calls to Java calls
		webview.addJavascriptInterface(this, "f");

		WebSettings s = webview.getSettings();
		// Every load goes to the source instead of a cached copy.
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setSupportZoom(false);
		s.setUserAgentString("com.dalvovik.wallpapers/App.java");

		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		CM = CookieManager.getInstance();
		WM = WallpaperManager.getInstance(this);
		DM = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		MD = new MetaDataReader(this);
		handler = new Handler();

		// Receives every download-complete broadcast while registered. For ids not enqueued by
		// download(), qidDest has no entry and dest is null.
		download_receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

					// the completion event may arrive more than once for the same download; skip recent duplicates

					long qid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

					// Checked before any work, so a repeated completion neither copies the file
					// twice nor sets the wallpaper twice.
					if ((fuckingDups[0] == qid) || (fuckingDups[1] == qid) || (fuckingDups[2] == qid)) {
						return;
					}
					// Shifts the history down one slot; the oldest id falls off the end.
					fuckingDups[2] = fuckingDups[1];
					fuckingDups[1] = fuckingDups[0];
					fuckingDups[0] = qid;

					// Metadata downloads never add a qidDest entry, so dest is used only in the
					// non-metadata branch.
					Uri dest = qidDest.get(Long.toString(qid));
					Log.i(TAG, "download complete qid=" + qid + "; dest=" + dest);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(qid);
					// Looks up the finished download by id. The cursor has no rows if the system
					// no longer knows the id, which is handled by the final else.
					Cursor c = DM.query(query);

					if (c.moveToFirst()) {
						String furi = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

						// A metadata completion is recognised only by matching metaQid; every
						// other id is treated as a wallpaper download.
						if (qid == metaQid) {

							switch (status) {
							case DownloadManager.STATUS_SUCCESSFUL: {
								Log.i(TAG, "downloaded remote db-data.dbgz, copying to " + MD.DBFNAME);
								try {
									// Copies the downloaded file in 1 KB chunks to MD.DBGZFNAME,
									// stopping when read returns 0 or less. MD.installFilesDB then
									// runs on that copy, and only after both steps succeed is the
									// page told through new_meta_data().
									ParcelFileDescriptor file = DM.openDownloadedFile(qid);
									FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file);
									OutputStream out = new FileOutputStream(MD.DBGZFNAME);
									byte[] buffer = new byte[1024];
									int length;
									while ((length = in.read(buffer)) > 0) {
										out.write(buffer, 0, length);
									}
									in.close();
									out.close();
									MD.installFilesDB();
									toast("downloaded and installed a new metadb");
									sendJavascript("new_meta_data()");
								}
								catch (Exception e) {
									String E = "exception while unpacking downloaded meta data";
									Log.e(TAG, E, e);
									toast(E);
								}
								break;
							}
							case DownloadManager.STATUS_FAILED: {
								Log.d(TAG, "meta download failed");
								switch (reason) {
								// For a failed download, the reason column carries the HTTP status
								// when the server answered with an error, so 403 and 404 are
								// matched here alongside the DownloadManager error constants.
								case 403: // bad permissions
									Log.w(TAG, "403 internal error downloading metaDB, file not found");
									sendJavascript("error_notice(\"Problem downloading the current meta data file: " + "the file has bad permissions.  This is likely to be a temporary error.\");");
									break;
								case 404: // file not found
									Log.w(TAG, "404 internal error downloading metaDB, file not found");
									sendJavascript("error_notice(\"Problem downloading the current meta data file: " + "the file is missing.  This is likely to be a temporary error.\");");
									break;
								case DownloadManager.ERROR_UNKNOWN:
									Log.w(TAG, "db-data " + reason + " unknown error");
									sendJavascript("error_notice(\"The meta data download completed, but there was a so-called 'unknown error' saving the file.\");");
									break;
								case DownloadManager.ERROR_FILE_ERROR:
									Log.w(TAG, "db-data " + reason + " file error");
									sendJavascript("error_notice(\"The meta data download completed, but there was a so-called 'file error' saving the file.\");");
									break;
								case DownloadManager.ERROR_INSUFFICIENT_SPACE:
									Log.w(TAG, "db-data " + reason + " insufficient space");
									sendJavascript("error_notice(\"The meta data download completed, but there's insufficient space on your device.\");");
									break;
								case DownloadManager.ERROR_DEVICE_NOT_FOUND:
									Log.w(TAG, "db-data " + reason + " target device not found");
									sendJavascript("error_notice(\"The meta data download completed, but the storage location is missing or unavailable.\");");
									break;
								default:
									Log.w(TAG, furi + " download failed, reason code: " + reason);
									sendJavascript("error_notice(\"The download completed, but there was an unhandled error (code: DCUE" + reason + ") while copying the file to the storage location.  Be sure to mention this code number in any bug report.\");");
									break;
								}
								break;
							}
							default: {
								Log.w(TAG, "meta download finished, but there was some non success/fail status afterwards ... status=" + status);
								toast("internal error downloading " + furi);
							}
							}
							// Cleared after success, failure or any other status, so no later
							// completion is taken for metadata.
							metaQid = blankQid;

						} else {
							switch (status){
							case DownloadManager.STATUS_SUCCESSFUL: {
								Log.d(TAG, "download successful");
								// Set only after the whole copy finishes, so the wallpaper is set
								// or the image shown only from a complete file.
								boolean ok = false;
								try {
									ParcelFileDescriptor file = DM.openDownloadedFile(qid);
									FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file);
									OutputStream out = new FileOutputStream(dest.getPath());
									byte[] buffer = new byte[1024];
									int length;
									while ((length = in.read(buffer)) > 0) {
										out.write(buffer, 0, length);
									}
									in.close();
									out.close();
									ok = true;
								}
								catch (Exception e) {
									String E = "exception while unpacking downloaded wallpaper";
									Log.e(TAG, E, e);
									toast(E);
								}
								if (ok) {
									// Chooses between setting the wallpaper and showing the image
									// in the page; only the id recorded by download(..., true) is
									// set.
									if (qid == setThisQid) {
										// Cleared before the attempt, so a failed set is not
										// retried by a repeated completion.
										setThisQid = blankQid;
										if (!setWallpaper(dest)) {
											sendJavascript("error_notice(\"download completed, but file appears corrupted or missing\");");
										}
									} else {
										sendJavascript("do_local_image_page_by_filename(\"" + dest.getPath() + "\")"); // view it
									}
								}
								break;
							}
							case DownloadManager.STATUS_FAILED: {
								Log.d(TAG, "download failed");
								switch (reason) {
								// The 401 comes from the Basic credentials that download()
								// attaches, so the message points the user to the login
								// preferences.
								case 401: // authentication error
									Log.w(TAG, "401 authentication error");
									sendJavascript("error_notice(\"The wallpaper or resolution you selected is for subscribers only.  " + "Please enter your correct login credentials on the preferences page.\");");
									break;
								case 404: // file not found
									Log.w(TAG, "404 internal error downloading DB wallpapper, file not found");
									sendJavascript("error_notice(\"The link to the wallpaper or resolution you selected is broken in " + "the internal database.  Please use the bug reporting menu option and be sure to mention the image " + "name and resolution selected.\");");
									break;
								case DownloadManager.ERROR_UNKNOWN:
									Log.w(TAG, reason + " unknown error");
									sendJavascript("error_notice(\"The download completed, but there was a so-called 'unknown error' saving the file.\");");
									break;
								case DownloadManager.ERROR_FILE_ERROR:
									Log.w(TAG, reason + " file error");
									sendJavascript("error_notice(\"The download completed, but there was a so-called 'file error' saving the file.\");");
									break;
								case DownloadManager.ERROR_INSUFFICIENT_SPACE:
									Log.w(TAG, reason + " insufficient space");
									sendJavascript("error_notice(\"The download completed, but there's insufficient space in the storage location.\");");
									break;
								case DownloadManager.ERROR_DEVICE_NOT_FOUND:
									Log.w(TAG, reason + " target device not found");
									sendJavascript("error_notice(\"The download completed, but the storage location is missing or unavailable.\");");
									break;
								default:
									Log.w(TAG, furi + " download failed, reason code: " + reason);
									sendJavascript("error_notice(\"The download completed, but there was an unhandled error (code: DCUE" + reason + ") while copying the file to the storage location.  Be sure to mention this code number in any bug report.\");");
									break;
								}
								break;
							}
							default: {
								Log.w(TAG, "download finished, but there was some non success/fail status afterwards ... status=" + status);
								toast("internal error downloading " + furi);
							}
							}
						}
					} else {
						// Reached when the query returns no row for the id, so neither status nor
						// destination is known.
						Log.w(TAG, "download finished, but the condition (success, fail, otherwise) is completely unknown qid:" + qid);
						toast("strange internal error downloading some image or something");
					}
					c.close();
				}
			}
		}; // OnReceive() && BroadcastReceiver anon
		registerReceiver(download_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	} // onCreate()

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(download_receiver);
	}

	/*
	 * MyAppFunctions code
	 */

	public void gotoPrefs() {
		Log.i(TAG, "js request to goto prefs page");
		startActivity(new Intent(this, AppPrefs.class));
	}

	public void debug(String s) {
		Log.d(JSTAG, s);
	}

	public void info(String s) {
		Log.i(JSTAG, s);
	}

	public void warning(String s) {
		Log.w(JSTAG, s);
	}

	public void error(String s) {
		Log.e(JSTAG, s);
	}

	public void setCookie(String key, String value) {
		// Builds a cookie scoped to the site domain and root path, then stores it in the WebView's
		// cookie store, which the page's requests use.
		String theCookie = key + "=" + value + "; domain=.wallpaper-site.example; path=/";
		CM.setCookie("wallpaper-site.example", theCookie);
		Log.d(TAG, "setCookie(): " + theCookie);
	}

	public void setSetting(String key, String value) {
		SharedPreferences.Editor e = SP.edit();
		e.putString(key, value);
		// commit writes synchronously, so a getSetting call made right afterwards reads the new
		// value.
		e.commit();
		// Matches any key containing "passw" in any letter case, e.g. "password" or
		// "userPassWord"; such values are stored but not logged.
		if (!key.matches(".*?[Pp][Aa][Ss][Ss][Ww].*?")) { // keep passwords out of the log
			Log.d(TAG, "setSetting(" + key + ") \u2190 " + value);
		}
	}

	public boolean getBooleanSetting(String key) {
		// A key that was never stored reads as false.
		boolean v = SP.getBoolean(key, false);
		Log.d(TAG, "getBooleanSetting(" + key + ") \u2192 " + (v ? "[true]" : "[false]"));
	  	return v;
	 }

	public String getSetting(String key) {
		// A key that was never stored comes back as null.
		String v = SP.getString(key, null);
		if (!key.matches(".*?[Pp][Aa][Ss][Ss][Ww].*?")) { // keep passwords out of the log
			Log.d(TAG, "getSetting(" + key + ") \u2192 " + v);
		}
		return v;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Most items only ask the page to render something; the changelog and preferences open
		// native screens. True is returned for every id, including unknown ones.
		switch (item.getItemId()) {
		case R.id.reload:
			sendJavascript("do_list_page()");
			break;
		case R.id.news:
			sendJavascript("do_news_page()");
			break;
		case R.id.notes:
			HelpFile helpfile = new HelpFile(this, "ChangeLog", "changelog");
			helpfile.showDialog();
			break;
		case R.id.prefs:
			startActivity(new Intent(this, AppPrefs.class));
			break;
		case R.id.dlds:
			sendJavascript("do_downloads_page()");
			break;
		case R.id.update:
			sendJavascript("check_voltarian_meta(true)");
			break;
		case R.id.bug:
			sendJavascript("initiate_bug_report()");
			break;
		default:
			String message = "TODO: options-menu unfinished code=" + item.getItemId();
			Log.e(TAG, message);
			toast(message);
		}
		return true;
	}

	public void sendBugReport(String bugName, String bugDesc) {
		String emailTo = "DB Android Application Tickets <tickets@bugs.example>";
		// The message/rfc822 type limits the chooser to mail apps; the recipient is fixed, and the
		// subject and body come from the page.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, bugName);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, bugDesc);
		startActivity(Intent.createChooser(intent, "Select an Email App:"));
	}

	/**
	 * Uses the application context and a long duration; both the receiver and the page-facing
	 * methods report through here.
	 */
	public void toast(String message) {
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}

	public void loadUrlExternally(String uri) {
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri)));
	}

	public String localfiles(String folder) { // Java code /data/data/<package>/files/
		// Appends folder after a "/", so localfiles("") ends in a slash, which downloadMetaDB
		// relies on when it appends the file name.
		return getFilesDir().getAbsolutePath() + "/" + folder;
	}

	public String sdcard(String folder) {
		// Same joining rule as localfiles, rooted at external storage.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;
	}

	public String sdcardReady() {
		String state = Environment.getExternalStorageState();
		// Returns null when storage is mounted writable, otherwise a phrase for an error message.
		// Example: MEDIA_MOUNTED_READ_ONLY gives "marked read-only"; unmounted or removed gives
		// "missing or unavailable".
		return ( (Environment.MEDIA_MOUNTED.equals(state)) ? null : (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) ? "marked read-only" : "missing or unavailable" );
	}

	public void rescanMedia() {
		String uri = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.i(TAG, "rescanMedia() Uri: " + uri);
		// Before KitKat, a media-mounted broadcast triggers a full rescan. From KitKat on, the
		// scanner is asked directly for the storage root.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(uri)));
		} else { // the broadcast is the system's alone from KitKat on
			MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
		}
	}

	private boolean setWallpaper(Uri fileURI) {
		// The target crop is the wallpaper manager's desired minimum size.
		int[] xy = _wallpaperDimensions();
		int w = xy[0];
		int h = xy[1];
		// decodeFile returns null for a missing or undecodable file. The try below turns the
		// resulting exception into a false return, which callers treat as "corrupt or missing".
		Bitmap i = BitmapFactory.decodeFile(fileURI.getPath());
		int iw, ih;
		try { // i might be (null) from when the image's in somekind of corrupt state
			iw = i.getWidth();
			ih = i.getHeight();
		} catch (Exception e) {
			Log.d(TAG, "error finding source image sizes, guess it's not really there", e);
			return false;
		}
		Log.i(TAG, "setting wallpaper ( desired demensions: " + w + "x" + h
				+ ", image dimensions: " + iw + "x" + ih + ")");

		// Shrinks the crop to the image width while keeping its aspect ratio. Example: desired
		// 960x800 and image 640x1200 give a ratio of 0.667, so the crop becomes 640x533.
		if (iw < w) {
			double ratio = ((double) iw) / ((double) w);
			h = (int) (ratio * h);
			w = iw;
			Log.d(TAG, "reducing crop size to " + w + "x" + h);
		}

		// Runs on the width-adjusted size. In the 640x1200 example, 1200 is not below 533, so
		// nothing changes here.
		if (ih < h) {
			double ratio = ((double) ih) / ((double) h);
			w = (int) (ratio * w);
			h = ih;
			Log.d(TAG, "reducing crop size to " + w + "x" + h);
		}

		// Centres the crop, with integer division rounding down. The 640x533 crop of the 640x1200
		// image gives x = 0 and y = (1200 - 533) / 2 = 333.
		int x = (w < iw) ? ((iw - w) / 2) : 0; // crop out the centered ## pixles if image is larger than wallpaper
		int y = (h < ih) ? ((ih - h) / 2) : 0;
		if ((x > 0) || (y > 0)) {
			Log.d(TAG, "cropping image (x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ", )");
			// If the crop fails, the uncropped bitmap is kept and still set as the wallpaper.
			try {
				i = Bitmap.createBitmap(i, x, y, w, h);
			} catch (Exception e) {
				Log.e(TAG, "error cropping wallpaper with Bitmap.createBitmap(x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ", ) ignoring", e);
			}
		}
		try {
			// The boolean result tells the receiver whether to post an error and tells download()
			// whether to fall back to downloading again.
			WM.setBitmap(i);
			toast("set wallpaper successfully");
			return true;
		}
		catch (Exception e) {
			Log.e(TAG, "error setting wallpaper with WM.setBitmap()", e);
			toast("error setting wallpaper: " + e);
			return false;
		}
	}

	public String authToken() {
		// Builds the same Basic credentials header value that download() attaches, using empty
		// strings when no username or password is stored.
		Header h = BasicScheme.authenticate(new UsernamePasswordCredentials(SP.getString("username",""), SP.getString("password","")), "UTF-8", false);
		return h.getValue();
	}

	/*
	 * MetaDataReader to javascript
	 */

	public boolean checkDBMD5(String md5) { return MD.checkDBMD5(md5); }
	/**
	 * Passthroughs from the page to MetaDataReader; results are returned unchanged.
	 */
	public void installAssetDB() { MD.installAssetDB(); }
	public void installFilesDB() { MD.installFilesDB(); }

	public void downloadMetaDB() {

		// The path is used only to make sure the app files directory exists. The request sets no
		// destination, so the receiver copies the finished file from wherever DownloadManager
		// stored it.
		Uri fileURI = Uri.parse("file://" + localfiles("") + "db-data.dbgz");

		DownloadManager.Request req = new DownloadManager.Request(Uri.parse("https://meta-host.example/db-data.dbgz"));

		req.setTitle("Wallpaper Gallery");
		req.setDescription("Meta data database download.");

		File f = new File(fileURI.getPath());
		File p = f.getParentFile();
		// If the directory cannot be created, the method returns before enqueueing, so metaQid
		// keeps its previous value.
		if (!(p == null) && !p.isDirectory()) {
			Log.d(TAG, "creating directory " + p.getPath() + " if necessary");
			if (!(p.mkdirs())) {
				String e = "Unable to create internal storage directory, aborting meta data download — something is horribly wrong";
				Log.e(TAG, e);
				toast(e);
				return;
			}
		}

		long qid = DM.enqueue(req);
		metaQid = qid;
		Log.i(TAG, "queued file download of db-data.dbgz to files/ qid:" + qid);
	}

	public void download(String img, String url, String outputFilename, boolean setWhenDone) {

		Uri fileURI = Uri.parse("file://" + outputFilename); // as a full URI from root

		File f = new File(fileURI.getPath());
		File p = f.getParentFile();
		// Creates missing parent directories; failure aborts before anything is enqueued or
		// recorded.
		if (!(p == null) && !p.isDirectory()) {
			Log.d(TAG, "creating directory " + p.getPath() + " if necessary");
			if (!(p.mkdirs())) {
				String e = "Unable to create storage directory \"" + p.getPath() + "\", aborting download";
				Log.e(TAG, e);
				toast(e);
				return;
			}
		}

		File pretest = new File(outputFilename);
		// An existing file is reused instead of downloaded. For a set request, the method returns
		// only if setWallpaper succeeds; otherwise it falls through and downloads again.
		if (pretest.exists() && pretest.isFile()) { // don't re-download
			if (setWhenDone) {
				Log.i(TAG, "setting wallpaper as requested, skipping download");
				toast("already downloaded, setting wallpaper");
				if (setWallpaper(fileURI)) return; // success from the internal file; get outta here
				toast("downloaded file seems to be missing or something, downloading afterall");
				// ok, continue
			} else {
				toast("already downloaded, viewing image download instead");
				sendJavascript("do_local_image_page_by_filename(\"" + pretest.getPath() + "\")"); // view it
				return;
			}
		}

		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

		// wallpaper downloads need basic auth
		Header h = BasicScheme.authenticate(
				new UsernamePasswordCredentials(SP.getString("username",""), SP.getString("password","")),
				"UTF-8", false);
		// Attaches Basic credentials from the stored settings, so subscriber-only files can be
		// fetched; wrong credentials show up in the receiver as reason 401.
		req.addRequestHeader(h.getName(), h.getValue());

		req.setTitle("Wallpaper Gallery");
		req.setDescription(img);

		// The destination map is keyed by the decimal string of the queue id, which is the same
		// form the receiver uses for lookup.
		long qid = DM.enqueue(req);
		qidDest.put(Long.toString(qid), fileURI);

		if (setWhenDone) {
			// Set only for set requests, so a plain view download leaves any earlier pending set
			// request in place.
			setThisQid = qid;
		}

		Log.i(TAG, "queued file download of " + url + " to " + outputFilename + " qid:" + qid);
	}

	/**
	 * Returns {width, height} from the wallpaper manager's desired minimum size.
	 */
	private int[] _wallpaperDimensions() {
		final int[] xy = {0, 0};
		xy[0] = WM.getDesiredMinimumWidth();
		xy[1] = WM.getDesiredMinimumHeight();
		return xy;
	}

	/**
	 * Formats the size as "WxH", e.g. "960x800".
	 */
	public String wallpaperDimensions() { int[] xy = _wallpaperDimensions(); return xy[0] + "x" + xy[1]; }

	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused) {
			Log.d(TAG, "gained focus, goto_id: " + goto_id);
			// The id is inserted between double quotes into the script, and an empty string is
			// passed when nothing is pending.
			sendJavascript("gained_focus(\"" + goto_id + "\")");
			goto_id = "";
		}
	}

	/*
	 * MetaDataReader to javascript
	 */

	// javascript database query passthrough

	public String _getImageByIdx(String idx) { return MD.getImageByIdx(idx); }
	/**
	 * Query passthroughs from the page to MetaDataReader; each returns MD's string unchanged.
	 */
	public String _getImageById(String id) { return MD.getImageById(id); }
	public String _getImagesByTypeAndTime(String type, String time, String sortOrder, int limit) { return MD.getImagesByTypeAndTime(type, time, sortOrder, limit); }
	public String getImageLoc(String idx) { return MD.getImageLoc(idx); }
	public String _getPickleJarVersionList(String idx) { return MD.getPickleJarVersionList(idx); }
	public String _getPickleJarImageByPidxIdx(String pidx, String idx) { return MD.getPickleJarImageByPidxIdx(pidx, idx); }

	public void sendImage(String path) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dalvovik.wallpapers" + path));
		startActivity(Intent.createChooser(intent, "Send DB Image"));
	}

	public void attachImage(String path) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_ATTACH_DATA);
		// Uses the same authority-plus-path URI as sendImage, but lets the chosen app use the
		// image as data, e.g. as a contact photo.
		intent.setDataAndType(Uri.parse("content://com.dalvovik.wallpapers" + path), "image/jpeg");
		startActivity(Intent.createChooser(intent, "Attach DB Image"));
	}

	public void viewImage(String path) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Uses the same URI form, opened for viewing in an app picked from the chooser.
		intent.setDataAndType(Uri.parse("content://com.dalvovik.wallpapers" + path), "image/jpeg");
		startActivity(Intent.createChooser(intent, "View DB Image"));
	}

	public void deleteImage(String path) { // must have the actual filename
		// Takes a filesystem path rather than the content-URI path used above. The boolean
		// returned by delete is ignored, so a failed delete passes silently.
		File f = new File(path);
		f.delete();
	}
}
