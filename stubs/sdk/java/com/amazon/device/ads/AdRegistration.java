// Stand-in for the Amazon Mobile Ads SDK's registration: only keeps the settings.
package com.amazon.device.ads;

public class AdRegistration {

    private static boolean testing;
    private static boolean logging;
    private static String appKey;

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void setAppKey(String appKey) {
        AdRegistration.appKey = appKey;
    }

    public static String getAppKey() {
        return appKey;
    }
}
