package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its method
 * signatures, and SDK 35 lacks it, so WallpaperManager could not even be initialised under the
 * host. Its presence lets the signatures resolve; nothing on SDK 35 creates one.
 */
public final class WallpaperDescription {
}
