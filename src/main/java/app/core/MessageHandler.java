/*
 * Runs messages on the main thread for one of two owners: built with an AdManager it reloads ad
 * networks and moves on to the next ad, built with a DetailFragment it updates progress, closes
 * the loading dialog and shows toasts. The owner set decides the meaning of a message, so 2 and 3
 * mean different things for each.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import quavilia.hot.anime.girls.DetailFragment;

/**
 * Runs AdManager's and DetailFragment's messages on the main thread.
 */
public class MessageHandler extends Handler {
    public AdManager adManager;
    public DetailFragment detail;
    /**
     * Read when message 0 is handled; set it before sending 0.
     */
    public int progress;
    public String toastText;

    public MessageHandler(AdManager adManager) {
        super(Looper.getMainLooper());
        this.adManager = adManager;
    }

    public MessageHandler(DetailFragment detail) {
        super(Looper.getMainLooper());
        this.detail = detail;
    }

    /**
     * toastText is one field, so if two toasts are sent before either is handled, both show the
     * later text.
     */
    public void sendToast(String text) {
        toastText = text;
        sendEmptyMessage(3);
    }

    @Override
    public void handleMessage(Message msg) {
        if (adManager != null) {
            // 1, 2 and 3 reload a network after its retry delay; 11 and 21 try the next ad.
            switch (msg.what) {
                case 1: adManager.loadAdmob(); break;
                case 2: adManager.loadFacebook(); break;
                case 3: adManager.initUnity(); break;
                case 11:
                case 21: adManager.showNext(); break;
            }
        } else {
            switch (msg.what) {
                case 0: detail.updateProgress(progress); break;
                case 2: detail.dismissLoadingDialog(); break;
                case 3: detail.showToast(toastText); break;
            }
        }
    }
}
