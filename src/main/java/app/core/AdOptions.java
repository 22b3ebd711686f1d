package app.core;

/**
 * Interstitial settings from the server's config: which networks are used, in which order, and
 * how often ads are shown.
 */
public class AdOptions {
    /**
     * On until the config says otherwise: AdManager starts before this run's config is loaded.
     */
    public static int useAdmob = 1;
    public static int useFacebook = 1;
    public static int useUnity = 1;
    /**
     * 0 tries AdMob first, 1 Facebook, 2 Unity.
     */
    public static int adPriority = 0;
    /**
     * 0 shows ads on a timer; other values count opened images (DetailFragment.showAd).
     */
    public static int adMode = 0;
    public static int adInterval = 60000;
}
