package android.app.wallpaper;

/**
 * Android 16's class, named in the signatures of Robolectric 4.18.1's ShadowWallpaperManager: without it
 * the shadow cannot be loaded on SDK 35 (NoClassDefFoundError), and WallpaperManager cannot be used in a
 * test. Only its name is needed; nothing in an SDK 35 run creates one.
 */
public final class WallpaperDescription {
}
