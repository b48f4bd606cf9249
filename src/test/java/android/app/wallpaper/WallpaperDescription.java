/*
 * Stands in for the host: Robolectric 4.18.1's android-all 15 lacks this class, without which
 * WallpaperManager.getInstance throws NoClassDefFoundError. A placeholder; nothing creates it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
	/**
	 * The constructor is private and empty, so nothing outside the class can create one.
	 */
	private WallpaperDescription() {
	}
}
