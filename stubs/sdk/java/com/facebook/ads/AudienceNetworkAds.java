// Stand-in for the Audience Network SDK's entry point: only records that it was initialized.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInAdsProcess(Context context) {
        // The stand-in runs no separate ads process.
        return false;
    }
}
