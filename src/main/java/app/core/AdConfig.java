package app.core;

/**
 * Levels saved from the server's config. adMode is the one held by AdOptions.
 */
public class AdConfig extends AdOptions {
    public static int categoryLevel = 0;
    /**
     * The icheck range that the catalog lists: picsBonusLevel to picsBasicLevel, inclusive.
     */
    public static int picsBasicLevel = 0;
    public static int picsBonusLevel = 0;
    /**
     * Banners load only when it is above 0.
     */
    public static int adLevel = 0;
    public static int adDisabled = 0;
    public static int reloadDelay = 60000;
}
