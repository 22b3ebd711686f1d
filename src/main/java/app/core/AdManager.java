/*
 * Loads and shows interstitial ads from AdMob, Facebook Audience Network and Unity Ads, for
 * whichever networks AdOptions enables. Each network's listener sets its own loaded flag and hasAd
 * when an ad arrives. On a failed load or a closed ad, a schedule*Retry method clears that flag,
 * recomputes hasAd from the other two, and posts a per-network message code to handler 30 seconds
 * later. showNext picks one loaded network by AdOptions.adPriority and falls back through the
 * rest. The load and show methods use activity, so initAll needs an instance built with a live
 * Activity.
 */
package app.core;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.UnityAds;

/**
 * Chạy quảng cáo
 */
public class AdManager {
    /**
     * Nearly all state is static. The instance is created with the Activity of the first
     * getInstance call, and SuperActivity.onStart then hands it each Activity that starts.
     */
    public static volatile AdManager instance = null;

    public static String bannerUnitId = "";
    public static String facebookPlacementId = "";
    public static String unityGameId = "";
    public static String unityPlacementId = "";

    /**
     * Delay in milliseconds for message 11 when showNext finds nothing loaded in adMode 0;
     * resetBackoff replaces it with AdOptions.adInterval.
     */
    public static int reloadDelay = 60000;
    /**
     * Each loaded flag is set by its network's ready callback and cleared by that network's
     * schedule*Retry; showNext reads them to choose a network.
     */
    public static boolean admobLoaded = false;
    public static boolean facebookLoaded = false;
    public static boolean unityLoaded = false;

    public static boolean enabled = true;
    /**
     * True while at least one network has an ad ready; each retry method recomputes it from the
     * other two flags.
     */
    public static boolean hasAd = false;
    public static boolean isShowing = false;
    /**
     * Within this class these three are written only by resetBackoff, which sets backoffStep to 20
     * and retryDelay to 300000 ms and, outside adMode 0, clears failCount.
     */
    public static int failCount = 0;
    public static int backoffStep = 10;
    public static int retryDelay = 60000;

    public static InterstitialAd admobInterstitial = null;
    public static com.facebook.ads.InterstitialAd facebookInterstitial = null;

    /**
     * Receives codes 1, 2 and 3 from the per-network retry methods, 11 from scheduleMessage and 21
     * from resetBackoff.
     */
    public MessageHandler handler = new MessageHandler(this);
    public Activity activity;

    /**
     * Double-checked locking; the volatile field makes the constructed object visible to other
     * threads. Once the instance exists, act is ignored.
     */
    public static AdManager getInstance(Activity act) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(act);
                }
            }
        }
        return instance;
    }

    /**
     * Closing an ad resets the backoff and then reloads, a failed load only retries, and a
     * successful load sets the flags.
     */
    private class AdmobAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // resetBackoff runs first to schedule the next show; scheduleAdmobRetry then clears
            // admobLoaded because the ad just shown is used up.
            AdManager.this.resetBackoff();
            AdManager.this.scheduleAdmobRetry();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            AdManager.this.scheduleAdmobRetry();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            AdManager.admobLoaded = true;
            AdManager.hasAd = true;
        }
    }

    /**
     * The interstitial is created once and reused, so bannerUnitId must be set before the first
     * call. The early return keeps repeated calls from stacking load requests.
     */
    public void loadAdmob() {
        if (admobInterstitial == null) {
            admobInterstitial = new InterstitialAd(activity);
            admobInterstitial.setAdUnitId(bannerUnitId);
            admobInterstitial.setAdListener(new AdmobAdListener());
        }
        if (admobInterstitial.isLoading() || admobInterstitial.isLoaded())
            return;
        AdRequest adRequest = new AdRequest.Builder().build();
        admobInterstitial.loadAd(adRequest);
    }

    private class FacebookAdListener implements com.facebook.ads.InterstitialAdListener {
        @Override
        public void onAdClicked(Ad ad) { }

        @Override
        public void onAdLoaded(Ad ad) {
            AdManager.facebookLoaded = true;
            AdManager.hasAd = true;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            AdManager.this.scheduleFacebookRetry();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            AdManager.this.resetBackoff();
            AdManager.this.scheduleFacebookRetry();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) { }

        @Override
        public void onLoggingImpression(Ad ad) { }
    }

    /**
     * Unlike loadAdmob, every call destroys the previous Facebook interstitial and starts a fresh
     * one with a new listener.
     */
    public void loadFacebook() {
        com.facebook.ads.AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
        }
        facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, facebookPlacementId);

        FacebookAdListener adListener = new FacebookAdListener();
        facebookInterstitial.setAdListener(adListener);
        facebookInterstitial.loadAd();
    }

    /**
     * Any option value above 0 enables a network; each network is started independently of the
     * others.
     */
    public void initAll() {
        if (AdOptions.useAdmob > 0) {
            loadAdmob();
        }
        if (AdOptions.useFacebook > 0) {
            loadFacebook();
        }
        if (AdOptions.useUnity > 0) {
            initUnity();
        }
    }

    public void initUnity() {
        UnityListener unityListener = new UnityListener();
        // The last argument is Unity's test-mode switch, left off; readiness is reported later
        // through onUnityAdsReady.
        UnityAds.initialize(activity, unityGameId, unityListener, false);
    }

    /**
     * Example: if Facebook is loaded and Unity is not, hasAd stays true after AdMob is cleared, so
     * showNext can still show Facebook.
     */
    public final void scheduleAdmobRetry() {
        admobLoaded = false;
        if (facebookLoaded || unityLoaded) {
            hasAd = true;
        } else {
            hasAd = false;
        }
        // sendEmptyMessageDelayed does not remove an earlier pending code 1, so several failures
        // in a row queue several messages.
        handler.sendEmptyMessageDelayed(1, 30000L);
    }

    public final void scheduleFacebookRetry() {
        facebookLoaded = false;
        if (admobLoaded || unityLoaded) {
            hasAd = true;
        } else {
            hasAd = false;
        }
        handler.sendEmptyMessageDelayed(2, 30000L);
    }

    public void scheduleUnityRetry() {
        unityLoaded = false;
        if (admobLoaded || facebookLoaded) {
            hasAd = true;
        } else {
            hasAd = false;
        }
        handler.sendEmptyMessageDelayed(3, 30000L);
    }

    /**
     * The flag can say loaded while the ad object cannot be shown; that case is treated as a
     * failure and retried instead of shown.
     */
    public final void showAdmob() {
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            admobInterstitial.show();
        } else {
            scheduleAdmobRetry();
        }
    }

    public void showFacebook() {
        // An ad that has loaded but is reported invalidated goes to retry rather than being shown.
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded() && !facebookInterstitial.isAdInvalidated()) {
            facebookInterstitial.show();
        } else {
            scheduleFacebookRetry();
        }
    }

    /**
     * Priority 0 tries AdMob, then Facebook, then Unity; 1 tries Facebook, AdMob, Unity; 2 tries
     * Unity, Facebook, AdMob. At most one network shows per call. Example: priority 1 with
     * Facebook not loaded and AdMob loaded calls showAdmob. Other priority values show nothing,
     * and so does a true hasAd when no enabled network has its flag set.
     */
    public void showNext() {
        if (hasAd) {
            switch (AdOptions.adPriority) {
                case 0:
                    if (AdOptions.useAdmob > 0 && admobLoaded) {
                        showAdmob();
                        break;
                    }
                    if (AdOptions.useFacebook > 0 && facebookLoaded) {
                        showFacebook();
                    } else if (AdOptions.useUnity > 0 && unityLoaded) {
                        showUnity();
                    }
                    break;
                case 1:
                    if (AdOptions.useFacebook > 0 && facebookLoaded) {
                        showFacebook();
                        break;
                    }
                    if (AdOptions.useAdmob > 0 && admobLoaded) {
                        showAdmob();
                    } else if (AdOptions.useUnity > 0 && unityLoaded) {
                        showUnity();
                    }
                    break;
                case 2:
                    if (AdOptions.useUnity > 0 && unityLoaded) {
                        showUnity();
                        break;
                    }
                    if (AdOptions.useFacebook > 0 && facebookLoaded) {
                        showFacebook();
                    } else if (AdOptions.useAdmob > 0 && admobLoaded) {
                        showAdmob();
                    }
                    break;
            }
        } else if (AdOptions.adMode == 0) {
            // Only adMode 0 re-arms the timer here; in other modes nothing is scheduled.
            scheduleMessage(reloadDelay);
        }
    }

    public void showUnity() {
        if (UnityAds.isReady(unityPlacementId)) {
            UnityAds.show(activity, unityPlacementId);
        } else {
            scheduleUnityRetry();
        }
    }

    /**
     * Earlier pending code 11 messages are not removed, so each call adds one more.
     */
    public void scheduleMessage(int delay) {
        handler.sendEmptyMessageDelayed(11, delay);
    }

    /**
     * Runs after every closed or finished ad. In adMode 0 it restarts the show timer at
     * AdOptions.adInterval; otherwise it clears the failure state and arms a single code 21
     * message 300000 ms (five minutes) later.
     */
    public void resetBackoff() {
        backoffStep = 20;
        retryDelay = 300000;
        if (AdOptions.adMode == 0) {
            reloadDelay = AdOptions.adInterval;
            scheduleMessage(reloadDelay);
        } else {
            failCount = 0;
            isShowing = false;
            // Removing pending code 21 first leaves exactly one of them queued.
            handler.removeMessages(21);
            handler.sendEmptyMessageDelayed(21, retryDelay);
        }
    }

    public AdManager(Activity act) {
        this.activity = act;
    }

    /**
     * A finished Unity ad is handled like a closed one: reset the backoff, then clear the flag and
     * retry. An error only retries.
     */
    public class UnityListener implements com.unity3d.ads.IUnityAdsListener {
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            AdManager.this.scheduleUnityRetry();
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            AdManager.this.resetBackoff();
            AdManager.this.scheduleUnityRetry();
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            AdManager.unityLoaded = true;
            AdManager.hasAd = true;
        }

        @Override
        public void onUnityAdsStart(String placementId) { }
    }
}
