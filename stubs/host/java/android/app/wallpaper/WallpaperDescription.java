// Robolectric host fix, not app code: Robolectric 4.18.1's WallpaperManager shadow names this
// Android 16 class, which the SDK 35 jar lacks, so every WallpaperManager call failed to load it.
package android.app.wallpaper;

public class WallpaperDescription {
}
