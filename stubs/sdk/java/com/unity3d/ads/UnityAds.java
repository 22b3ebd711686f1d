// Stand-in for the Unity Ads SDK: becomes ready at once and reports on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Becomes ready one main-thread post after initialize and answers show with start then COMPLETED,
 * showing nothing; the real SDK loads ads over the network and plays them.
 */
public class UnityAds {

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR, INTERNAL_ERROR }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener listener;
    private static boolean initialized;
    private static boolean ready;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
        initialized = true;
        handler.post(() -> {
            ready = true;
            // The stand-in has no placements of its own, so it reports a null placement id.
            if (UnityAds.listener != null) {
                UnityAds.listener.onUnityAdsReady(null);
            }
        });
    }

    public static boolean isReady(String placementId) {
        return ready;
    }

    public static void show(Activity activity, String placementId) {
        if (!ready) {
            UnityAdsError error = initialized ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED;
            String message = initialized ? "Ad not ready" : "Not initialized";
            handler.post(() -> {
                if (listener != null) {
                    listener.onUnityAdsError(error, message);
                }
            });
            return;
        }
        ready = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onUnityAdsStart(placementId);
            }
        });
        handler.post(() -> {
            if (listener != null) {
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
