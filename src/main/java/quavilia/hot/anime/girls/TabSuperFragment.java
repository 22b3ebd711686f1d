package quavilia.hot.anime.girls;

import android.os.Bundle;

/**
 * Base class of the main screen tabs
 */
public class TabSuperFragment extends ThumbnailsGridSuperFragment {

    /**
     * Adds no behaviour of its own to the thumbnail grid. It only groups the three tabs.
     */
    public TabSuperFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
