/*
 * Random-order tab: sortBy is SQLite's RANDOM() expression and loadMode is 2. One instance is
 * created lazily and is reset through resetFields on each later getInstance call.
 */
package quavilia.hot.anime.girls;

import android.os.Bundle;

/**
 * Tab with images in random order
 */
public class TabRandomFragment extends TabSuperFragment {
    public static volatile TabRandomFragment instance;

    public TabRandomFragment() {
        super();
        sortBy = "RANDOM()";
        sortOrder = "DESC";
        loadMode = 2;
    }

    public static TabRandomFragment getInstance() {
        if (instance == null) {
            synchronized (TabRandomFragment.class) {
                if (instance == null) {
                    instance = new TabRandomFragment();
                }
            }
        } else {
            instance.resetFields();
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
