/*
 * Creates one banner for the ad network picked by type, adds it to that network's frame inside
 * rootView and starts its load. When the network reports a loaded ad, onBannerLoaded marks the
 * loader ready and sends message 1 to the main-thread handler, which records the state and makes
 * the ad group visible. destroy must be called before load can run again cleanly: it drops pending
 * messages, destroys the banner, detaches it and clears the ready flag. No banner is created while
 * AdConfig.adLevel is 0 or below.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdLayout;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import quavilia.hot.anime.girls.R;

/**
 * Loads one banner into the layout's ad frames: type % 3 picks AdMob, Amazon or Facebook. The ad
 * group shows once the banner has loaded; message 0 hides it and 1 shows it again.
 */
public class AdLoader {
    /**
     * GUtil.loadAllServers fills these three from the server config's keys of the same names; they
     * keep their current value when a key is missing.
     */
    public static String admobAppId = "";
    public static String amazonAppKey = "";
    public static String facebookAppId = "";

    public Context context;
    public View rootView;
    /**
     * Only type % 3 is read, so 3 behaves like 0 and 4 like 1; a negative type such as -1 gives a
     * remainder of -1, which falls to the Facebook branch.
     */
    public int type;
    public View banner;
    /**
     * Set by onBannerLoaded and cleared only by destroy; a failed load leaves it false.
     */
    public boolean isReady = false;
    /**
     * 1 while the banner is shown.
     */
    public int state = 0;

    /**
     * Bound to the main looper, so the visibility change runs on the UI thread whichever thread
     * the network's callback arrives on.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any what other than 1 counts as hidden, so 0, 2 or anything else hides the group.
            state = msg.what == 1 ? 1 : 0;
            rootView.findViewById(R.id.ad_layout_group).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        }
    };

    public AdLoader(Context context, View rootView, int type) {
        this.context = context;
        this.rootView = rootView;
        this.type = type;
    }

    /**
     * Shared by all three networks' listeners; posting message 1 instead of changing visibility
     * here keeps every view change inside handleMessage.
     */
    public void onBannerLoaded() {
        isReady = true;
        handler.sendEmptyMessage(1);
    }

    public void load() {
        // With adLevel at 0 nothing is created, so banner stays null and destroy has nothing to
        // release.
        if (AdConfig.adLevel <= 0) return;
        switch (type % 3) {
            case 0:
                AdView admobView = new AdView(context);
                // The unit id is read once, at creation, so a later config change only affects
                // banners made after it.
                admobView.setAdUnitId(AdManager.bannerUnitId);
                admobView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        onBannerLoaded();
                    }
                });
                // Kept so destroy can find the view and call the right network's destroy on it.
                banner = admobView;
                ((FrameLayout) rootView.findViewById(R.id.admob_layout)).addView(banner);
                // The request starts only after the view is attached to its frame.
                admobView.loadAd(new AdRequest.Builder().build());
                break;
            case 1:
                AdLayout amazonView = new AdLayout(context);
                amazonView.setListener(new com.amazon.device.ads.AdListener() {
                    @Override
                    public void onAdLoaded(AdLayout view) {
                        onBannerLoaded();
                    }
                });
                banner = amazonView;
                ((FrameLayout) rootView.findViewById(R.id.amazon_layout)).addView(banner);
                amazonView.loadAd();
                break;
            default:
                com.facebook.ads.AdView facebookView = new com.facebook.ads.AdView(context, AdManager.facebookPlacementId);
                facebookView.setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(Ad ad, AdError error) { }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        onBannerLoaded();
                    }

                    @Override
                    public void onAdClicked(Ad ad) { }

                    @Override
                    public void onLoggingImpression(Ad ad) { }
                });
                banner = facebookView;
                ((FrameLayout) rootView.findViewById(R.id.facebook_layout)).addView(banner);
                facebookView.loadAd();
                break;
        }
    }

    public void destroy() {
        // Cleared first so a show message already queued cannot make the group visible after the
        // banner is gone.
        handler.removeCallbacksAndMessages(null);
        // Each instanceof check matches at most one network's view; a null banner passes none of
        // them.
        if (banner instanceof AdView) ((AdView) banner).destroy();
        if (banner instanceof AdLayout) ((AdLayout) banner).destroy();
        if (banner instanceof com.facebook.ads.AdView) ((com.facebook.ads.AdView) banner).destroy();
        // The parent is one of the FrameLayouts that load added the banner to.
        if (banner != null && banner.getParent() != null) ((FrameLayout) banner.getParent()).removeView(banner);
        banner = null;
        // After this the loader is back to its starting state and load can create a new banner.
        isReady = false;
    }
}
