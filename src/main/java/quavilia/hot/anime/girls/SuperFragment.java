/*
 * Base fragment that holds a context, a lazily created LoadingDialog shared by showProgress and
 * dismissProgress, and initAds, which starts the ad SDKs that have configured ids. Both progress
 * methods lock on ThumbnailsGridSuperFragment.class, so showing and dismissing are serialized
 * across fragments, and one dialog is reused per fragment. context must be set before showProgress
 * or initAds runs.
 */
package quavilia.hot.anime.girls;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.amazon.device.ads.AdRegistration;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import app.core.AdLoader;
import app.core.AdManager;
import app.core.LoadingDialog;

public class SuperFragment extends Fragment {

    public Context context;
    public LoadingDialog progressDialog;

    public void onSetup() {
    }

    public void dismissProgress() {
        try {
            synchronized (ThumbnailsGridSuperFragment.class) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Init AD SDK before use
     */
    public void initAds() {
        // AdMob starts when either the app id or the banner unit id is non-empty; Amazon starts
        // when its key is non-empty.
        if (!"".equals(AdLoader.admobAppId) || !"".equals(AdManager.bannerUnitId)) {
            MobileAds.initialize(context.getApplicationContext(), AdLoader.admobAppId);
        }
        if (!"".equals(AdLoader.amazonAppKey)) {
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
            AdRegistration
                    .setAppKey(AdLoader.amazonAppKey);
        }

        // Audience Network starts when either the Facebook app id or the placement id is
        // non-empty.
        if (!"".equals(AdLoader.facebookAppId) || !"".equals(AdManager.facebookPlacementId)) {
            AudienceNetworkAds.initialize(context.getApplicationContext());
            AudienceNetworkAds.isInAdsProcess(context.getApplicationContext());
        }
    }

    /**
     * Shows progress dialog
     */
    public void showProgress() {
        // The dialog is created on the first call and shown again later only if it is not already
        // showing.
        try {
            synchronized (ThumbnailsGridSuperFragment.class) {
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(context);
                    progressDialog.show();
                } else if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
