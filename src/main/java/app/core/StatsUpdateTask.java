package app.core;

import quavilia.hot.anime.girls.GUtil;
import quavilia.hot.anime.girls.ThumbnailsGridSuperFragment;

/**
 * Brings the server's stats for the next 48-item block, two pages before the grid reaches it.
 */
public class StatsUpdateTask implements Runnable {
    public ThumbnailsGridSuperFragment fragment;

    public StatsUpdateTask(ThumbnailsGridSuperFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int updated = GUtil.getInstance(fragment.context).syncRemoteByOrder(fragment.sortBy,
                DisplayConfig.categoryFilter, (fragment.pageIndex + 2) * 8);
        if (updated > 0) {
            fragment.onLoadStateChanged(true);
        }
    }
}
