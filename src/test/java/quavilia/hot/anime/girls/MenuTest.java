/*
 * Drives the main screen's options menu and back key: the favorites list and how it reacts to
 * results from the detail screen, the search dialog turning keywords into an SQL filter, and the
 * exit confirmation. Favorites are written straight into the database, search goes through the
 * MaterialDialog the menu item shows, and screens started from the menu are built from the
 * recorded Intent with startNext. The exit test swaps the JVM SecurityManager so that the app's
 * System.exit call surfaces as an ExitCalled exception instead of ending the test run.
 */
package quavilia.hot.anime.girls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;

public class MenuTest extends AppTestBase {

    /**
     * Stores a 13-digit value that grows with the id, for example "1700000000011" for id 1, so
     * higher ids count as newer and wp009 sorts first.
     */
    public static void favorite(int... ids) {
        for (int id : ids) database().setFavorite(String.format("wp%03d", id), "17000000000" + (10 + id));
    }

    @Test
    public void favoritesOpenNewestFirstAndAnUnfavoriteStepsBack() throws Exception {
        TabActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.menu_favorites);
        // With no favorites, the item only shows a toast and starts nothing.
        assertEquals(main.getString(R.string.toast_no_favorites), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        favorite(1, 2, 3, 4, 5, 6, 7, 8, 9);
        shadowOf(main).clickMenuItem(R.id.menu_favorites);
        // peek leaves the Intent in place for startNext to consume.
        Intent request = shadowOf(main).peekNextStartedActivity();
        // Nine favorites fill two pages of 8 and 1, so the second page holds only wp001.
        assertEquals(9, request.getIntExtra("favoritesTotalCounts", 0));
        FavoritesActivity favorites = startNext(main, FavoritesActivity.class);
        FavoritesFragment grid = FavoritesFragment.instance;
        waitFor("the favorites", () -> grid.adapter != null && "wp009".equals(first(grid)));
        assertEquals(Arrays.asList("wp009", "wp008", "wp007", "wp006", "wp005", "wp004", "wp003", "wp002"), shown(grid));
        press(grid, R.id.button_next_thumbnails, "wp001");

        // un-favoriting the only item of the last page comes back as result 10
        grid.gridView.performItemClick(grid.gridView.getChildAt(0), 0, 0);
        Intent open = shadowOf(favorites).getNextStartedActivity();
        // Request code 2 is the one that onActivityResult handles for favorites.
        assertEquals(2, open.getIntExtra("requestCode", 0));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        waitFor("the image and the favorite", () -> DetailFragment.dataLoaded && detail.detailFragment.favoriteButton.isSelected());
        detail.detailFragment.rootView.findViewById(R.id.detail_favorite_layout).performClick();
        waitFor("the result", () -> shadowOf(detail).getResultCode() == 10);
        // Feeds the detail screen's result back to the list as the platform would.
        shadowOf(favorites).receiveResult(open, 10, shadowOf(detail).getResultIntent());
        // Eight remaining favorites fit on one page, so the list steps back from page 1 to page 0.
        assertEquals(8, grid.totalCount);
        assertEquals(1, grid.pageCount);
        assertEquals(0, grid.pageIndex);
        waitFor("the first page", () -> "wp009".equals(first(grid)));
        assertFalse(favorites.isFinishing());
    }

    @Test
    public void favoritesCloseWhenTheLastIsRemoved() throws Exception {
        TabActivity main = launchMain();
        favorite(5);
        shadowOf(main).clickMenuItem(R.id.menu_favorites);
        FavoritesActivity favorites = startNext(main, FavoritesActivity.class);
        FavoritesFragment grid = FavoritesFragment.instance;
        waitFor("the favorite", () -> grid.adapter != null && "wp005".equals(first(grid)));
        Intent data = new Intent().putExtra("position", 0);
        // Removing position 0 when it is the only favorite leaves none, and the list finishes.
        grid.onActivityResult(2, 10, data);
        assertTrue(favorites.isFinishing());
    }

    public static MaterialDialog search(TabActivity main, String text) {
        // Opens the dialog, types the text and presses the positive button, which runs the search
        // before returning.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void searchShowsTheMatchingRowsNewestFirst() throws Exception {
        TabActivity main = launchMain();
        search(main, "Ocean, x Snow");
        Intent request = shadowOf(main).peekNextStartedActivity();
        // The text splits on commas and spaces into Ocean, x and Snow; the one-letter x does not
        // reach the filter, and each remaining word becomes an OR'd LIKE term.
        assertEquals("(title LIKE '%Ocean%' OR title LIKE '%Snow%')", request.getStringExtra("sqlKey"));
        // 20 matches at 8 per page make 3 pages.
        assertEquals(20, request.getIntExtra("searchTotalCounts", 0));
        SearchActivity results = startNext(main, SearchActivity.class);
        SearchFragment grid = (SearchFragment) results.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        waitFor("the results", () -> grid.adapter != null && grid.adapter.getCount() == 8);
        // The matching titles run every third row down from wp060.
        assertEquals(Arrays.asList("wp060", "wp057", "wp054", "wp051", "wp048", "wp045", "wp042", "wp039"), shown(grid));
        assertEquals(3, grid.pageCount);
    }

    @Test
    public void searchWithoutMatchesOrKeywordsShowsAToast() throws Exception {
        TabActivity main = launchMain();
        search(main, "Volcano");
        assertEquals(main.getString(R.string.toast_no_search_results), ShadowToast.getTextOfLatestToast());
        // A one-letter word alone, or only one-letter words, counts as no keyword at all.
        search(main, "a");
        assertEquals(main.getString(R.string.toast_type_correct_keywords), ShadowToast.getTextOfLatestToast());
        // Clears the last toast so the next check proves a new one appeared.
        ShadowToast.reset();
        MaterialDialog dialog = search(main, "a, b c");
        assertEquals(main.getString(R.string.toast_type_correct_keywords), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Extends SecurityException so checkExit can throw it, and it carries the exit status out to
     * the test.
     */
    static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        TabActivity main = launchMain();
        // A full press, down then up, opens the confirmation; the negative button dismisses it and
        // keeps the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_exit_message), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // A key down alone is enough to open the dialog again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        SecurityManager previous = System.getSecurityManager();
        // Only exit is blocked; the empty checkPermission lets every other check pass while this
        // manager is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            again.getActionButton(DialogAction.POSITIVE).performClick();
            // Reached only if the positive button returned without calling exit.
            fail("the app did not exit");
        } catch (ExitCalled e) {
            assertEquals(0, e.status);
        } finally {
            // Restores the earlier manager even if the assertion fails.
            System.setSecurityManager(previous);
        }
    }
}
