/*
 * Lists the rows whose title matches sqlKey within the icheck range, reading one 48-row block at a
 * time. The page count comes from totalCount, which is counted from the database only when the
 * intent gave 0.
 */
package quavilia.hot.anime.girls;

import android.os.Bundle;

import app.core.AdConfig;
import app.core.WallpaperDatabase;

/**
 * A paged grid of the rows whose title matches sqlKey, newest first, 8 per page from blocks of 48.
 */
public class SearchFragment extends ThumbnailsGridSuperFragment {

    public String sqlKey;

    @Override
    public void queryItems() {
        database = WallpaperDatabase.getInstance(context);
        // Integer division rounds down to the block's start: page 13 gives 104 / 48 = 2, so offset
        // 96.
        offset = pageIndex * 8 / 48 * 48;
        items = database.queryWallpapers(sqlKey, AdConfig.picsBonusLevel, AdConfig.picsBasicLevel, offset, 48);
    }

    @Override
    public void computePageCount() {
        if (totalCount == 0) {
            database = WallpaperDatabase.getInstance(context);
            totalCount = database.countWhere(sqlKey, AdConfig.picsBonusLevel, AdConfig.picsBasicLevel);
        }
        // Rounds up: 17 rows make 3 pages, and 0 rows make 0 pages.
        pageCount = (totalCount + 7) / 8;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadInBackground();
    }
}
