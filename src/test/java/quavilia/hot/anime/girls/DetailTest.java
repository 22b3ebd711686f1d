/*
 * Covers the full-image screen: setting the wallpaper from the visible part of the zoomable image,
 * pinch and double-tap zoom, saving to the public Pictures folder behind a runtime permission,
 * failure handling when the image fetch fails, and toggling a favorite with its activity result.
 * Most tests start from openDetail, which opens wp058 from the main grid and waits for
 * DetailFragment.dataLoaded. The checks then read Robolectric shadows (wallpaper, toasts,
 * broadcasts, permissions) and the static DisplayConfig geometry the view writes as it zooms.
 * Background work is awaited with waitFor on fragment flags such as wallpaperInProgress and
 * favoriteInProgress.
 */
package quavilia.hot.anime.girls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.core.CdnRequestFactory;
import app.core.DisplayConfig;
import app.core.WallpaperDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class DetailTest extends AppTestBase {

    /**
     * wp058, the third cell of the first page, opened from the grid.
     */
    public DetailActivity openDetail() throws Exception {
        TabActivity main = launchMain();
        // The first page runs wp060, wp059, wp058, so position 2 is wp058.
        DetailActivity detail = open(main, main.latestFragment, 2, DetailActivity.class);
        waitFor("the image", () -> DetailFragment.dataLoaded);
        assertEquals("wp058", detail.detailFragment.filename);
        return detail;
    }

    public static Bitmap wallpaper() {
        // Returns the system wallpaper the shadow recorded, which is null until one is set.
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    public void setWallpaper(DetailFragment fragment, Bitmap before) throws Exception {
        fragment.rootView.findViewById(R.id.detail_wallpaper_layout).performClick();
        // The comparison is by reference, so a second wallpaper counts as new even if it has the
        // same size as the first.
        waitFor("the wallpaper", () -> wallpaper() != null && wallpaper() != before);
    }

    @Test
    public void wallpaperIsTheShownPartOfTheImage() throws Exception {
        // Read before the image is opened, because opening it adds one rating on the server.
        int ratings = server.ratings("wp058");
        DetailActivity detail = openDetail();
        DetailFragment fragment = detail.detailFragment;
        setWallpaper(fragment, null);
        // at scale 1 the whole 720 px wide image shows, cropped to the screen's shape
        Bitmap whole = wallpaper();
        // Tolerances of 12 px allow for rounding in the crop.
        assertEquals(720, whole.getWidth(), 12);
        // The height follows the screen's shape: width divided by aspectRatio.
        assertEquals(whole.getWidth() / DisplayConfig.aspectRatio, whole.getHeight(), 12);
        waitFor("the toast", () -> "Set Wallpaper Success".equals(ShadowToast.getTextOfLatestToast()));

        fragment.imageView.zoomTo(2.0f, DisplayConfig.baseWidth / 2, DisplayConfig.baseHeight / 2);
        setWallpaper(fragment, whole);
        Bitmap zoomed = wallpaper();
        // At scale 2 the image is drawn 2 × maxWidth wide and the screen shows baseWidth of it,
        // which maps back to 720 × baseWidth / (2 × maxWidth) source pixels, for example 360 when
        // baseWidth equals maxWidth.
        assertEquals(720 * DisplayConfig.baseWidth / (2 * DisplayConfig.maxWidth), zoomed.getWidth(), 12);
        assertEquals(zoomed.getWidth() / DisplayConfig.aspectRatio, zoomed.getHeight(), 12);
        // one rating per opened image
        assertEquals(ratings + 1, server.ratings("wp058"));

        // The back button finishes the activity.
        fragment.rootView.findViewById(R.id.detail_back_layout).performClick();
        assertTrue(detail.isFinishing());
    }

    /**
     * Builds one event with a pointer for each (x, y) pair, with ids 0, 1 and so on; an odd
     * trailing value is dropped by the halving. The trailing obtain arguments set meta and button
     * state to 0, both precisions to 1, and device, edge flags, source and flags to 0.
     */
    public static MotionEvent touch(long down, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two presses of 50 ms each, 150 ms apart, which is within the platform's usual double-tap
     * timeout.
     */
    public static void doubleTap(ZoomableDraweeView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x, y));
        view.onTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void pinchAndDoubleTapZoom() throws Exception {
        ZoomableDraweeView view = openDetail().detailFragment.imageView;
        float x = DisplayConfig.baseWidth / 2, y = DisplayConfig.baseHeight / 2;
        assertEquals(1.0f, DisplayConfig.scale, 0.001f);
        long t = SystemClock.uptimeMillis();
        // The fingers start 80 px apart and then spread to 120 px, a 1.5 ratio that the scale must
        // follow.
        view.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x - 40, y));
        // The pointer index is shifted into the action so the down belongs to the second finger.
        view.onTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 40, y, x + 40, y));
        view.onTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, x - 60, y, x + 60, y));
        assertEquals(1.5f, DisplayConfig.scale, 0.001f);
        // The drawn width scales from maxWidth, which is the drawn width at scale 1.
        assertEquals(1.5f * DisplayConfig.maxWidth, DisplayConfig.drawRect.width(), 0.5f);
        view.onTouchEvent(touch(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 60, y, x + 60, y));
        view.onTouchEvent(touch(t, t + 40, MotionEvent.ACTION_UP, x - 60, y));
        // a double tap on a zoomed image zooms out, the next one in
        doubleTap(view, x, y);
        assertEquals(1.0f, DisplayConfig.scale, 0.001f);
        doubleTap(view, x, y);
        assertEquals(2.0f, DisplayConfig.scale, 0.001f);
        // At 2x the drawn rect covers the whole screen width.
        assertTrue(DisplayConfig.drawRect.left <= 0 && DisplayConfig.drawRect.right >= DisplayConfig.baseWidth);
    }

    @Test
    public void saveAsksForThePermissionAndCopiesTheImage() throws Exception {
        DetailActivity detail = openDetail();
        DetailFragment fragment = detail.detailFragment;
        // With no mounted storage, the click shows the toast before any permission is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        fragment.rootView.findViewById(R.id.detail_save_layout).performClick();
        assertEquals(detail.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fragment.rootView.findViewById(R.id.detail_save_layout).performClick();
        // The click requests the permission with request code 1, which the results below answer.
        assertEquals(1, shadowOf(detail).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        detail.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(detail.getString(R.string.toast_save_permission_required), ShadowToast.getTextOfLatestToast());

        Application app = RuntimeEnvironment.getApplication();
        // The grant is recorded on the application's shadow as well as passed in the result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The saved file is named after the filename plus .jpg in Pictures.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wp058.jpg");
        waitFor("the saved file", () -> detail.getString(R.string.saving_image_success).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The full 720 × 1280 image is saved, not the crop used for the wallpaper.
        assertEquals(720, saved.getWidth());
        assertEquals(1280, saved.getHeight());
        Bitmap served;
        // Fetches the same image straight from the server and compares one pixel, allowing 8 per
        // channel.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/full/wp058.jpg").openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        int expected = served.getPixel(10, 10), actual = saved.getPixel(10, 10);
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
        // The newest broadcast asks the media scanner to index the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void aFailedFetchEndsTheWallpaperAndTheSave() throws Exception {
        DetailActivity detail = openDetail();
        DetailFragment fragment = detail.detailFragment;
        // Builds the same URL and cache key the detail view used, so the test can watch that
        // image's disk-cache entry.
        String url = GUtil.getInstance(detail).detailUrl(detail, "wp058", DisplayConfig.currentServer);
        CacheKey key = CdnRequestFactory.getInstance(detail.getPackageName()).getEncodedCacheKey(ImageRequest.fromUri(url), null);
        waitFor("the disk cache", () -> DetailFragment.getCachedFile(key) != null);
        // With the caches emptied and wp058 reset on the server, the next wallpaper or save has to
        // fetch again, and that fetch fails.
        Fresco.getImagePipeline().clearCaches();
        waitFor("an empty cache", () -> DetailFragment.getCachedFile(key) == null);
        server.resetNames.add("wp058");

        fragment.rootView.findViewById(R.id.detail_wallpaper_layout).performClick();
        // Both the progress flag and the dialog must clear, or the failure left the screen stuck.
        waitFor("the wallpaper to end", () -> !fragment.wallpaperInProgress && !fragment.loadingDialog.isShowing());
        assertNull(wallpaper());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fragment.rootView.findViewById(R.id.detail_save_layout).performClick();
        waitFor("the save to fail", () -> detail.getString(R.string.saving_image_failed).equals(ShadowToast.getTextOfLatestToast()) && !fragment.loadingDialog.isShowing());
        // A failed save must leave no file behind.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wp058.jpg").exists());
    }

    @Test
    public void favoriteFlipsTheRowAndTheResult() throws Exception {
        TabActivity main = launchMain();
        // Any stored non-empty value marks a favorite; getFavorite returns an empty string when
        // there is none.
        database().setFavorite("wp058", "100");
        shadowOf(main).clickMenuItem(R.id.menu_favorites);
        FavoritesActivity favorites = startNext(main, FavoritesActivity.class);
        FavoritesFragment grid = FavoritesFragment.instance;
        waitFor("the favorites", () -> grid.adapter != null && "wp058".equals(first(grid)));
        ActivityController<DetailActivity> controller = openController(favorites, grid, 0, DetailActivity.class);
        // a recreated screen holds the one fragment, and the result goes to it
        controller.recreate();
        DetailActivity detail = controller.get();
        DetailFragment fragment = detail.detailFragment;
        // Recreation must not add a second detail fragment, and the result path relies on the one
        // found by id.
        assertEquals(1, detail.getSupportFragmentManager().getFragments().size());
        assertSame(fragment, detail.getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
        waitFor("the image and the favorite", () -> DetailFragment.dataLoaded && fragment.favoriteButton.isSelected());
        assertTrue(fragment.wasFavorite);

        // The button flips at once; the database write and the result follow from the worker.
        fragment.rootView.findViewById(R.id.detail_favorite_layout).performClick();
        assertFalse(fragment.favoriteButton.isSelected());
        // A removal answers with 10 and a re-add with 11, and position 0 is the grid cell the
        // screen was opened from.
        waitFor("the removal", () -> shadowOf(detail).getResultCode() == 10);
        assertEquals("", database().getFavorite("wp058"));
        assertEquals(0, shadowOf(detail).getResultIntent().getIntExtra("position", -1));

        // A second click is made only after the previous worker finishes.
        waitFor("the worker", () -> !fragment.favoriteInProgress);
        fragment.rootView.findViewById(R.id.detail_favorite_layout).performClick();
        assertTrue(fragment.favoriteButton.isSelected());
        waitFor("the favorite again", () -> shadowOf(detail).getResultCode() == 11);
        // A re-add stores a 13-digit value.
        assertTrue(database().getFavorite("wp058").matches("\\d{13}"));

        // leaving before the write ends
        waitFor("the worker", () -> !fragment.favoriteInProgress);
        // The click and the teardown run while the test holds the WallpaperDatabase class monitor;
        // the removal is expected to land once the lock is released, after the screen is
        // destroyed.
        synchronized (WallpaperDatabase.class) {
            fragment.rootView.findViewById(R.id.detail_favorite_layout).performClick();
            controller.pause().stop().destroy();
        }
        waitFor("the write after leaving", () -> !fragment.favoriteInProgress);
        assertEquals("", database().getFavorite("wp058"));
    }
}
