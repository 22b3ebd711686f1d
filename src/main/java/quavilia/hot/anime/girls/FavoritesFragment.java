/*
 * Lists the favorite wallpapers in a paged grid of 8 per page, read from WallpaperDatabase. Items
 * are fetched in blocks of 48. When the detail screen reports result code 10 for request 2, the
 * count drops by one, the page count and current page are corrected, and the grid reloads; the
 * activity finishes once none remain.
 */
package quavilia.hot.anime.girls;

import android.content.Intent;
import android.os.Bundle;

import app.core.WallpaperDatabase;

public class FavoritesFragment extends ThumbnailsGridSuperFragment {

    public static volatile FavoritesFragment instance = null;

    /**
     * An existing instance is reset instead of rebuilt, so every caller gets a clean shared
     * fragment.
     */
    public static FavoritesFragment getInstance() {

        if (instance == null)
            synchronized (FavoritesFragment.class) {
                if (instance == null)
                    instance = new FavoritesFragment();
            }
        else
            instance.resetFields();

        return instance;
    }

    public void setTotalCount(int count) {
        totalCount = count;
    }

    @Override
    public void queryItems() {
        database = WallpaperDatabase.getInstance(context);
        // Integer division rounds down to the block of 48 containing the page, e.g. pageIndex 7
        // gives 56/48 = 1, so offset 48; pageIndex 5 gives offset 0.
        offset = pageIndex * 8 / 48 * 48;
        items = database.loadFavoriteList(offset, 48);
    }

    @Override
    public void computePageCount() {

        // Page count is the total divided by 8, rounded up, e.g. 17 gives 3. The database is
        // counted only when the total is not above zero.
        if (totalCount > 0) {
            if (totalCount % 8 != 0)
                pageCount = (totalCount / 8) + 1;
            else
                pageCount = totalCount / 8;

        } else {
            database = WallpaperDatabase.getInstance(context);
            totalCount = database.countFavorites();
            if (totalCount % 8 != 0)
                pageCount = (totalCount / 8) + 1;
            else
                pageCount = totalCount / 8;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadFavorites();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 10 && requestCode == 2) {

            int position = data.getIntExtra("position", -1);

            if (position != -1) {

                totalCount--;

                if (totalCount == 0) {

                    getActivity().finish();

                } else {

                    // A total that falls to a multiple of 8 has lost its last page. Standing on
                    // that removed page at position 0 moves back one page, e.g. 17 → 16 gives
                    // pageCount 2, and pageIndex 2 becomes 1.
                    if (totalCount % 8 == 0) {
                        --pageCount;

                        if (pageIndex == pageCount && position == 0)
                            --pageIndex;
                    }

                    reloadInBackground();
                }
            }
        }
    }

    public void loadFavorites() {
        // Request code 2 is the one this fragment's result handling and DetailFragment's favorite
        // results check for.
        requestCode = 2;
        reloadInBackground();
    }
}
