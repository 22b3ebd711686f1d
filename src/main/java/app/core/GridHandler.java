package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import quavilia.hot.anime.girls.ThumbnailsGridSuperFragment;

/**
 * The grid's UI work: 0 shows the current page and ends a server rotation's reload, 1 the loading
 * dialog, 2 reloads from the database.
 */
public class GridHandler extends Handler {
    public ThumbnailsGridSuperFragment fragment;

    public GridHandler(ThumbnailsGridSuperFragment fragment) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: fragment.updateAdapter(); DisplayConfig.switchingServer = false; break;
            case 1: fragment.showProgress(); break;
            case 2: fragment.resetAndReload(); break;
        }
    }
}
