// Stand-in for the Amazon Mobile Ads SDK's banner: a plain view that loads at once and reports on the main thread.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public AdLayout(Context context) {
        super(context);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        if (AdRegistration.getAppKey() == null) {
            return false;
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
