/*
 * STAND-IN for android.app.wallpaper.WallpaperDescription, an Android 16 (API 36) class that the
 * host's android-all 35 lacks. Robolectric 4.18.1's ShadowWallpaperManager names it in method
 * signatures, so without it WallpaperManager cannot load under the host (NoClassDefFoundError).
 * Nothing calls a member of it on SDK 35: the class only has to exist.
 */
package android.app.wallpaper;

/**
 * Has no members, unlike Android's class.
 */
public final class WallpaperDescription {
}
