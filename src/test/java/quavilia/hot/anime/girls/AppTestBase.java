/*
 * Gives each subclass a fresh app process image plus helpers for driving real activities. waitFor
 * polls a condition through AppStart.waitFor and turns a timeout into an AssertionError, while
 * idleFor advances the main looper so posted and delayed messages run. The grid helpers read
 * filenames straight from a fragment's adapter, and open, openController and startNext build the
 * next activity from the Intent the previous screen recorded. setUpApp has to finish before any
 * activity is built, because the activities read the statics it resets and the server it starts.
 */
package quavilia.hot.anime.girls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.core.AdConfig;
import app.core.AdLoader;
import app.core.AdManager;
import app.core.DisplayConfig;
import app.core.PrefsHelper;
import app.core.WallpaperDatabase;
import app.core.WallpaperDbHelper;
import app.core.WallpaperItem;
import stubs.AppStart;
import stubs.WallpaperServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub server for each test and clears the app's process-wide state, as a new process
 * would have it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * The stub server for the running test; tests change its config, ratings and resetNames before
     * or during a run to steer what the app receives.
     */
    public WallpaperServer server;

    @Before
    public void setUpApp() throws Exception {
        // Static fields outlive a single test, so every one the tests touch is put back to what a
        // fresh process would hold, and one test's fragments, managers or flags cannot leak into
        // the next.
        TabLatestFragment.instance = null;
        TabTopFragment.instance = null;
        TabRandomFragment.instance = null;
        FavoritesFragment.instance = null;
        DetailFragment.instance = null;
        DetailFragment.dataLoaded = false;
        GUtil.instance = null;
        WallpaperDatabase.instance = null;
        WallpaperDbHelper.instance = null;
        PrefsHelper.instance = null;
        AdManager.instance = null;
        // These are the starting values AdsTest counts from, for example backoffStep 10 rising to
        // 20 after one closed ad.
        AdManager.enabled = true;
        AdManager.admobLoaded = AdManager.facebookLoaded = AdManager.unityLoaded = AdManager.hasAd = false;
        AdManager.isShowing = false;
        AdManager.failCount = 0;
        AdManager.backoffStep = 10;
        AdManager.admobInterstitial = null;
        AdManager.facebookInterstitial = null;
        // All levels at zero put the app in adMode 0, where DetailFragment.showAd does not count
        // views.
        AdConfig.categoryLevel = AdConfig.adLevel = AdConfig.adMode = AdConfig.adPriority = 0;
        AdConfig.useAdmob = AdConfig.useFacebook = AdConfig.useUnity = 1;
        AdManager.reloadDelay = AdManager.retryDelay = 60000;
        AdLoader.amazonAppKey = "";
        // A new list is needed because CatalogTest expects exactly [0, 1] after one launch.
        DisplayConfig.selectedIds = new ArrayList<Integer>();
        DisplayConfig.currentServer = DisplayConfig.serverIndex = DisplayConfig.serverSwitches = 0;
        DisplayConfig.switchingServer = DisplayConfig.latestLoaded = DisplayConfig.topLoaded = DisplayConfig.isZoomed = false;
        // The server starts only after the state is cleared, so nothing can reach it while stale
        // statics remain.
        server = AppStart.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The text names the condition in the failure message; a false return from
        // AppStart.waitFor means the 20000 limit passed.
        if (!AppStart.waitFor(condition, 20000)) throw new AssertionError("timed out waiting for " + what);
    }

    public static void idleFor(long millis) {
        // Runs every main-looper task that falls due within the given time, including delayed ones
        // such as a 30000 ms retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The main screen with the first page of Latest loaded after the update.
     */
    public TabActivity launchMain() throws InterruptedException {
        // setup runs the activity through create, start and resume. The wait then requires an
        // adapter and wp060 at the front, the newest row once the update has run.
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        ThumbnailsGridSuperFragment latest = activity.latestFragment;
        waitFor("the first page", () -> latest.adapter != null && "wp060".equals(first(latest)));
        return activity;
    }

    public static String first(ThumbnailsGridSuperFragment fragment) {
        // Returns null for an empty adapter, so a condition can poll before data arrives instead
        // of throwing.
        return fragment.adapter.getCount() == 0 ? null : ((WallpaperItem) fragment.adapter.getItem(0)).filename;
    }

    public static ArrayList<String> shown(ThumbnailsGridSuperFragment fragment) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) names.add(((WallpaperItem) fragment.adapter.getItem(i)).filename);
        return names;
    }

    /**
     * Presses a page button and waits until the page shows first.
     */
    public static void press(ThumbnailsGridSuperFragment fragment, int button, String first) throws InterruptedException {
        fragment.rootView.findViewById(button).performClick();
        // The wait needs loading to be false as well as the expected first name.
        waitFor("page starting " + first, () -> !fragment.loading && first.equals(first(fragment)));
    }

    /**
     * Clicks a grid cell and starts the activity that the click asked for, with the same intent.
     */
    public static <T extends Activity> T open(Activity from, ThumbnailsGridSuperFragment fragment, int position, Class<T> type) {
        return openController(from, fragment, position, type).get();
    }

    public static <T extends Activity> ActivityController<T> openController(Activity from, ThumbnailsGridSuperFragment fragment, int position, Class<T> type) {
        // The row id passed is the position itself. getNextStartedActivity removes the recorded
        // Intent, so the next call sees the following start.
        fragment.gridView.performItemClick(fragment.gridView.getChildAt(position), position, position);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Used for screens started from a menu item rather than from a grid cell.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    public static WallpaperDatabase database() {
        // setUpApp nulls the database singleton, so the first call in each test creates a new
        // instance.
        return WallpaperDatabase.getInstance(RuntimeEnvironment.getApplication());
    }
}
