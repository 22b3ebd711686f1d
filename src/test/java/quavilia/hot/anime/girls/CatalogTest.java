/*
 * Checks the thumbnail grids against the stub server's 60 rows: paging on Latest in pages of
 * eight, newest first, where blocks are queried again, Top reordering after the rating stats sync,
 * Random querying again, and moving to the next server when a thumbnail comes back reset. Each
 * test launches TabActivity through AppTestBase, drives the page buttons, and waits on fragment
 * fields (loading, pageIndex, items, offset) that background work updates.
 */
package quavilia.hot.anime.girls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.core.DisplayConfig;
import app.core.WallpaperItem;

import java.util.ArrayList;
import java.util.Arrays;

public class CatalogTest extends AppTestBase {

    @Test
    public void firstPageShowsTheNewestRowsAfterTheUpdate() throws Exception {
        TabActivity activity = launchMain();
        TabLatestFragment latest = (TabLatestFragment) activity.latestFragment;
        // 60 rows at 8 per page make 8 pages, and the last one holds only wp004 to wp001.
        assertEquals(Arrays.asList("wp060", "wp059", "wp058", "wp057", "wp056", "wp055", "wp054", "wp053"), shown(latest));
        assertEquals(60, latest.totalCount);
        assertEquals(8, latest.pageCount);
        assertEquals(Arrays.asList(0, 1), DisplayConfig.selectedIds);
        // the cells load from the current server
        assertTrue(((ThumbnailDraweeView) latest.gridView.getChildAt(0)).getController().toString().contains("127.0.0.1"));
    }

    @Test
    public void pagesStepAndTheBlockIsQueriedAgainAtPageSix() throws Exception {
        TabLatestFragment latest = (TabLatestFragment) launchMain().latestFragment;
        press(latest, R.id.button_next_thumbnails, "wp052");
        assertEquals(1, latest.pageIndex);
        // Pages 1 to 5 come from this same list object, so the test compares identity, not
        // contents.
        ArrayList<WallpaperItem> firstBlock = latest.items;
        for (String first : new String[]{"wp044", "wp036", "wp028", "wp020"}) {
            press(latest, R.id.button_next_thumbnails, first);
        }
        assertTrue(latest.items == firstBlock);
        // At page 6 the block is queried again from offset 48, which is 6 × 8, and skipping wp060
        // to wp013 leaves wp012 first.
        press(latest, R.id.button_next_thumbnails, "wp012");
        assertEquals(6, latest.pageIndex);
        assertEquals(48, latest.offset);
        press(latest, R.id.button_next_thumbnails, "wp004");
        assertEquals(Arrays.asList("wp004", "wp003", "wp002", "wp001"), shown(latest));
        // the last page: next stays
        latest.rootView.findViewById(R.id.button_next_thumbnails).performClick();
        // Only loading is awaited because the last page has no next page to show.
        waitFor("the press", () -> !latest.loading);
        assertEquals(7, latest.pageIndex);
        // Stepping back below page 6 queries again from the start, so offset returns to 0 at page
        // 5, which starts with wp020.
        press(latest, R.id.button_prev_thumbnails, "wp012");
        press(latest, R.id.button_prev_thumbnails, "wp020");
        assertEquals(0, latest.offset);
    }

    @Test
    public void topFollowsTheServersRatingsAfterTheSync() throws Exception {
        TabActivity activity = launchMain();
        // The server now ranks wp002 highest, but the rows already loaded keep their own ratings
        // until the sync.
        server.setRatings("wp002", 500);
        activity.viewPager.setCurrentItem(1);
        TabTopFragment top = (TabTopFragment) activity.topFragment;
        // before the sync the rows keep the ratings that came with them: wp027 has the most
        waitFor("the top tab", () -> top.adapter != null && "wp027".equals(first(top)));
        for (int page = 1; page <= 4; page++) {
            top.rootView.findViewById(R.id.button_next_thumbnails).performClick();
            final int index = page;
            waitFor("page " + page, () -> !top.loading && top.pageIndex == index);
        }
        // two pages before the next block the stats arrive in the background
        waitFor("the stats", () -> DisplayConfig.topLoaded);
        // The fifth press does not show page 5; it reloads from page 0 in the synced order, and
        // topLoaded is cleared once the sync is used.
        top.rootView.findViewById(R.id.button_next_thumbnails).performClick();
        waitFor("the synced first page", () -> top.pageIndex == 0 && "wp002".equals(first(top)));
        assertFalse(DisplayConfig.topLoaded);
    }

    @Test
    public void randomQueriesAgainOnTheFirstPressAndPagesOnTheNext() throws Exception {
        TabActivity activity = launchMain();
        activity.viewPager.setCurrentItem(2);
        TabRandomFragment random = (TabRandomFragment) activity.randomFragment;
        waitFor("the random tab", () -> random.adapter != null && random.adapter.getCount() == 8);
        ArrayList<WallpaperItem> before = random.items;
        random.rootView.findViewById(R.id.button_next_thumbnails).performClick();
        // The first press on Random replaces the list but stays on page 0.
        waitFor("the query", () -> !random.loading && random.items != before);
        assertEquals(0, random.pageIndex);
        ArrayList<WallpaperItem> requeried = random.items;
        // The second press pages within the new list, keeping the same object and moving to page
        // 1.
        random.rootView.findViewById(R.id.button_next_thumbnails).performClick();
        waitFor("the next page", () -> !random.loading && random.pageIndex == 1);
        assertTrue(random.items == requeried);
        assertNotSame(before, requeried);
    }

    @Test
    public void aResetThumbnailDropsItsRowAndMovesToTheNextServer() throws Exception {
        // Added before launch, so the first page's check of wp059 already sees the reset.
        server.resetNames.add("wp059");
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        ThumbnailsGridSuperFragment latest = activity.latestFragment;
        waitFor("the next server", () -> DisplayConfig.currentServer == 1 && latest.adapter != null && "wp060".equals(first(latest))
                && !shown(latest).contains("wp059"));
        // With wp059 gone, the later rows move up and wp052 fills the eighth cell.
        assertEquals(Arrays.asList("wp060", "wp058", "wp057", "wp056", "wp055", "wp054", "wp053", "wp052"), shown(latest));
        // 59 is the 60 rows minus the one deleted.
        assertEquals(59, database().countByCategory("All", 0, 9));
        waitFor("cells from the next server", () -> ((ThumbnailDraweeView) latest.gridView.getChildAt(0)).getController().toString().contains("localhost"));
        // a second reset wraps back to the first server and reloads the same page without its row
        server.resetNames.add("wp048");
        press(latest, R.id.button_next_thumbnails, "wp051");
        waitFor("the first server again", () -> DisplayConfig.currentServer == 0 && !latest.loading && !shown(latest).contains("wp048"));
        // Page two is shown without wp048, so wp043 fills its last cell.
        assertEquals(Arrays.asList("wp051", "wp050", "wp049", "wp047", "wp046", "wp045", "wp044", "wp043"), shown(latest));
        // a third only drops its row: the rotation is capped at two
        server.resetNames.add("wp040");
        press(latest, R.id.button_next_thumbnails, "wp042");
        // 57 is 60 minus the three reset rows.
        waitFor("the third row checked", () -> database().countByCategory("All", 0, 9) == 57);
        // Lets any pending main-looper work run before checking that the server did not move.
        idleFor(500);
        assertEquals(0, DisplayConfig.currentServer);
        assertEquals(2, DisplayConfig.serverSwitches);
        // The shown page still holds wp040 even though its row was deleted.
        assertTrue(shown(latest).contains("wp040"));
    }
}
