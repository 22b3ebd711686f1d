/*
 * Tests the ad manager's static state under Robolectric: the per-network loaded flags, the
 * priority that decides which network showNext uses, the handler messages that queue retries and
 * reloads, and the counter that makes image views trigger an ad. Tests read and write AdManager's
 * and AdConfig's static fields directly, so each one depends on AppTestBase.setUpApp having reset
 * them first. Time moves only through idleFor, which advances the main looper's clock, so delayed
 * handler messages fire only when a test advances it far enough.
 */
package quavilia.hot.anime.girls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.amazon.device.ads.AdRegistration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AdConfig;
import app.core.AdManager;

public class AdsTest extends AppTestBase {

    /**
     * Builds a manager on a throwaway activity, runs initAll and idles the looper 10 ms so the
     * loads can report back; if any network is not loaded the caller fails here rather than in its
     * own checks.
     */
    public static AdManager loadedManager() {
        AdManager manager = AdManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        manager.initAll();
        idleFor(10);
        assertTrue(AdManager.admobLoaded && AdManager.facebookLoaded && AdManager.unityLoaded && AdManager.hasAd);
        return manager;
    }

    @Test
    public void aSecondRunStartsInterstitialsAndBannersThatHideOnAPageTurn() throws Exception {
        // what the first run's config saved
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0)
                .edit().putInt("categoryLv", 1).putInt("ADLv", 1).commit();
        // The launch reads this server setting; the later check that AdConfig.adMode is 2 shows it
        // replaced the saved config.
        server.config.put("adMode", "2");
        TabActivity main = launchMain();
        // Launching the main screen rebinds the singleton to it, and although setUpApp sets
        // enabled to true, the launch leaves it false.
        assertTrue(AdManager.instance.activity == main);
        assertFalse(AdManager.enabled);
        assertTrue(AdManager.admobLoaded && AdManager.facebookLoaded && AdManager.unityLoaded);
        // Message 11 is the one a closed ad queues in closingAnAdRaisesTheBackoffAndQueuesTheNext;
        // here it is already pending right after launch.
        assertTrue(AdManager.instance.handler.hasMessages(11));
        // setUpApp clears AdLoader.amazonAppKey, so this key reached AdRegistration during the
        // launch.
        assertEquals("stub-amazon-key", AdRegistration.getAppKey());

        ThumbnailsGridSuperFragment latest = main.latestFragment;
        View banner = latest.rootView.findViewById(R.id.ad_layout_group);
        waitFor("the banner", () -> latest.adLoader.isReady && banner.getVisibility() == View.VISIBLE);
        assertEquals(2, AdConfig.adMode);
        // A page turn first hides the banner, then shows it again once the loader reports state 1.
        latest.rootView.findViewById(R.id.button_next_thumbnails).performClick();
        waitFor("the banner to hide", () -> banner.getVisibility() == View.GONE);
        waitFor("the banner again", () -> banner.getVisibility() == View.VISIBLE && latest.adLoader.state == 1);

        // the manager moves on to a screen that is recreated
        ActivityController<DetailActivity> detail = openController(main, latest, 0, DetailActivity.class);
        // recreate builds a new activity instance, and the manager must point at that one rather
        // than at the destroyed one.
        detail.recreate();
        assertTrue(AdManager.instance.activity == detail.get());
    }

    @Test
    public void showNextPicksTheNetworkByPriority() throws Exception {
        AdManager manager = loadedManager();
        // Each priority uses one network and clears its flag: 1 clears facebookLoaded, 2 clears
        // unityLoaded, 0 clears admobLoaded, and once all three are false hasAd drops too.
        AdConfig.adPriority = 1;
        manager.showNext();
        idleFor(10);
        assertFalse(AdManager.facebookLoaded);
        assertTrue(AdManager.admobLoaded && AdManager.unityLoaded);
        AdConfig.adPriority = 2;
        manager.showNext();
        idleFor(10);
        assertFalse(AdManager.unityLoaded);
        AdConfig.adPriority = 0;
        manager.showNext();
        idleFor(10);
        assertFalse(AdManager.admobLoaded || AdManager.hasAd);
    }

    @Test
    public void anUnreadyShowRetriesAfterThirtySeconds() throws Exception {
        AdManager manager = AdManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // Without initAll the interstitial objects stay null as setUpApp left them; unityLoaded
        // stays false. With priority 0, showNext clears admobLoaded, while hasAd stays true
        // because facebookLoaded is still set.
        AdManager.admobLoaded = AdManager.facebookLoaded = AdManager.hasAd = true;
        manager.showNext();
        assertFalse(AdManager.admobLoaded);
        assertTrue(AdManager.hasAd);
        assertTrue(manager.handler.hasMessages(1));
        // Message 1 is due 30000 ms later; idling that long runs it and sets admobLoaded again.
        idleFor(30000);
        assertTrue(AdManager.admobLoaded);

        // Priority 1 now takes the facebook slot; with admob and unity both unloaded, nothing is
        // left, so hasAd goes false and message 2 is queued instead of 1.
        AdConfig.adPriority = 1;
        AdManager.admobLoaded = false;
        manager.showNext();
        assertFalse(AdManager.hasAd);
        assertTrue(manager.handler.hasMessages(2));
    }

    @Test
    public void closingAnAdRaisesTheBackoffAndQueuesTheNext() throws Exception {
        AdManager manager = loadedManager();
        // setUpApp starts reloadDelay at 60000 and backoffStep at 10; one closed ad moves them to
        // this interval (45000) and to 20.
        AdConfig.adInterval = 45000;
        manager.showAdmob();
        idleFor(10);
        assertEquals(20, AdManager.backoffStep);
        assertEquals(45000, AdManager.reloadDelay);
        assertTrue(manager.handler.hasMessages(11));

        // With adMode 1, a closed ad queues message 21 instead of 11, and isShowing is cleared.
        AdConfig.adMode = 1;
        AdManager.isShowing = true;
        manager.handler.removeMessages(11);
        manager.showFacebook();
        idleFor(10);
        assertFalse(AdManager.isShowing);
        assertFalse(manager.handler.hasMessages(11));
        assertTrue(manager.handler.hasMessages(21));
    }

    @Test
    public void imagesCountTowardsAnAdOutsideAdModeZero() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetailFragment detail = new DetailFragment();
        // In adMode 0, set by setUpApp, showAd leaves failCount untouched.
        detail.showAd(activity);
        assertEquals(0, AdManager.failCount);
        AdConfig.adMode = 1;
        // backoffStep is the threshold. With 3, the calls raise failCount to 1, 2 and 3, and only
        // the third sets isShowing.
        AdManager.backoffStep = 3;
        for (int i = 1; i <= 3; i++) {
            assertFalse(AdManager.isShowing);
            detail.showAd(activity);
            assertEquals(i, AdManager.failCount);
        }
        assertTrue(AdManager.isShowing);
        // Once the count is reached, a further view queues message 11 and does not count past 3.
        detail.showAd(activity);
        assertTrue(AdManager.getInstance(activity).handler.hasMessages(11));
        assertEquals(3, AdManager.failCount);
    }
}
