/*
 * Top-rated tab: it sorts by ratings and then by filename, both descending, with loadMode 1, and
 * keeps its loading flag in DisplayConfig.topLoaded. The fragment is a lazily created singleton
 * that is reset on reuse.
 */
package quavilia.hot.anime.girls;

import android.os.Bundle;

import app.core.DisplayConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tab with the best rated images
 */
public class TabTopFragment extends TabSuperFragment {

    public static volatile TabTopFragment instance;

    public TabTopFragment() {
        super();
        sortBy = "ratings";
        sortOrder = "DESC,filename DESC";
        loadMode = 1;
    }

    public static TabTopFragment getInstance() {
        if (instance == null) {
            synchronized (TabTopFragment.class) {
                if (instance == null) {
                    instance = new TabTopFragment();
                }
            }
        } else {
            instance.resetFields();
        }
        return instance;
    }

    @Override
    public void onLoadStateChanged(boolean newLoading) {
        // The loading state lives in DisplayConfig.topLoaded, which hasMorePages reads back.
        DisplayConfig.topLoaded = newLoading;
    }

    @Override
    public boolean hasMorePages() {
        return DisplayConfig.topLoaded;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Work runs on a new single-thread executor. GUtil syncs the ratings order for the current
     * category filter, then the paging fields are zeroed, lastAction is set to -1, and the grid
     * reloads. If GUtil returns null, nothing is reset. shutdown lets the queued task finish and
     * then ends the thread.
     */
    @Override
    public void onPageLoaded() {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                GUtil gUtil = GUtil.getInstance(context);
                if (gUtil != null) {
                    gUtil.syncRemoteByOrder("ratings", DisplayConfig.categoryFilter, 0);

                    loading = false;
                    pageIndex = 0;
                    totalCount = 0;
                    pageCount = 0;
                    offset = 0;
                    lastAction = -1;

                    reloadGrid();
                }
            }
        });
        pool.shutdown();
    }

}
