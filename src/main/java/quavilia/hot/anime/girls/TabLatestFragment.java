/*
 * Newest-first tab: it sorts by _id descending with loadMode 0, lives as a lazily created
 * process-wide singleton, and keeps its loading flag in DisplayConfig.latestLoaded.
 */
package quavilia.hot.anime.girls;

import android.os.Bundle;

import app.core.DisplayConfig;

/**
 * Tab with the newest images
 */
public class TabLatestFragment extends TabSuperFragment {

    public static volatile TabLatestFragment instance;

    public TabLatestFragment() {
        super();
        sortBy = "_id";
        sortOrder = "DESC";
        loadMode = 0;
    }

    /**
     * Double-checked locking on the volatile field creates the fragment once; every later call
     * resets its fields and reuses it.
     */
    public static TabLatestFragment getInstance() {
        if (instance == null) {
            synchronized (TabLatestFragment.class) {
                if (instance == null) {
                    instance = new TabLatestFragment();
                }
            }
        } else {
            instance.resetFields();
        }
        return instance;
    }

    @Override
    public void onLoadStateChanged(boolean newLoading) {
        // The loading state lives in DisplayConfig.latestLoaded, which hasMorePages reads back.
        DisplayConfig.latestLoaded = newLoading;
    }

    @Override
    public boolean hasMorePages() {
        return DisplayConfig.latestLoaded;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPageLoaded() {
        // When a page has loaded, the base class's resetState is called.
        resetState();
    }
}
