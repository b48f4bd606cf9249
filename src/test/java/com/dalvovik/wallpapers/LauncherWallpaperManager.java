/*
 * Stands in for the host: a launcher's wallpaper size, which Robolectric's WallpaperManager leaves at
 * 0x0 with no way to set it. Everything else stays Robolectric's.
 */
package com.dalvovik.wallpapers;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class LauncherWallpaperManager extends ShadowWallpaperManager {
	/**
	 * Static and 0 until a test sets them; the overridden getters below return them as they are.
	 */
	static int width, height;

	@Implementation
	protected int getDesiredMinimumWidth() {
		return width;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return height;
	}
}
