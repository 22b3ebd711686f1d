/*
 * Shows wallpaper thumbnails in a grid with eight per page, fed by database queries that fetch up
 * to 48 rows (six pages) starting at the block that holds the current page. The first load starts
 * once both onActivityCreated and a visible hint have happened, whichever comes last. The page
 * buttons queue moves on a one-thread executor, so moves run one after another. A move within the
 * loaded block only sends message 0 to the GridHandler, while crossing into another block
 * re-queries through reloadGrid. Paging counters and the loading flag are shared by the UI thread
 * and the background threads, and switchServer clears them through resetState.
 */
package quavilia.hot.anime.girls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import app.core.AdConfig;
import app.core.AdLoader;
import app.core.DisplayConfig;
import app.core.GridHandler;
import app.core.StatsUpdateTask;
import app.core.ThumbnailAdapter;
import app.core.WallpaperDatabase;
import app.core.WallpaperItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailsGridSuperFragment extends SuperFragment {

    /**
     * Created in onAttach, so any message sent before attach would fail.
     */
    public GridHandler handler;

    public View rootView;
    public GGridView gridView;
    public ThumbnailAdapter adapter;

    public ImageView prevButton;
    public ImageView nextButton;

    /**
     * Sent both as an extra and as the request code, so the result comes back tagged with the same
     * value.
     */
    public int requestCode = 1;

    /**
     * Passed to each new AdLoader; in the page moves, a value other than 1 ends the move early
     * when hasMorePages is true.
     */
    public int loadMode = 0;

    public AdLoader adLoader;

    public WallpaperDatabase database;
    /**
     * Used directly as the query's sort column; the value "RANDOM()" makes both page buttons
     * re-query before they move.
     */
    public String sortBy = "filename";
    public String sortOrder = "DESC";
    public ArrayList<WallpaperItem> items = new ArrayList<>();

    public boolean userVisible = false;
    public boolean activityCreated = false;
    public boolean dataRequested = false;
    public boolean adapterReady = false;
    /**
     * Checked under the class lock before a move is queued and set inside the queued task, so a
     * press that arrives while a move runs is ignored.
     */
    public boolean loading = false;

    public int pageIndex = 0;
    public int totalCount = 0;
    public int pageCount = 0;
    public int offset = 0;
    /**
     * Id of the last page button handled in random order; -1 means none yet.
     */
    public int lastAction = -1;

    public ExecutorService executor =
            Executors.newFixedThreadPool(1);

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        handler = new GridHandler(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across view recreation, but a View can have only one parent, so it is
        // detached before it is returned again; listeners are set only when the view is first
        // inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.thumbnails_grid_super_fragment, container, false);

            gridView = rootView.findViewById(R.id.grid_view_thumbnails);
            gridView.setOnItemClickListener(itemClickListener);

            prevButton = rootView.findViewById(R.id.button_prev_thumbnails);
            prevButton.setOnClickListener(buttonClickListener);

            nextButton = rootView.findViewById(R.id.button_next_thumbnails);
            nextButton.setOnClickListener(buttonClickListener);
        }
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;

        // dataRequested lets only the later of this callback and the visible hint start loading.
        if (!dataRequested && userVisible) {
            GUtil.getInstance(context.getApplicationContext()).loadAllServers(this);
            dataRequested = true;
        }

        // The old loader is destroyed before a new one is bound to the current root view.
        if (adLoader != null) adLoader.destroy();
        adLoader = new AdLoader(context, rootView, loadMode);
        adLoader.load();
    }

    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible) {
            userVisible = true;
            if (!dataRequested && activityCreated) {
                reloadInBackground();
                dataRequested = true;
            }
        }
    }

    public void updateAdapter() {
        // The first call builds the adapter and attaches it; later calls swap in the current items
        // and page, then notify the grid.
        if (adapterReady) {
            if (adapter != null) {
                adapter.items = items;
                adapter.setPage(pageIndex);
                adapter.notifyDataSetChanged();
            }
        } else if (items != null) {
                adapter = new ThumbnailAdapter(this, items);
                gridView.setAdapter(adapter);
                adapterReady = true;
        }
    }

    public void resetAndReload() {
        // Zeroing pageCount forces reloadGrid to recount; all of this runs on the calling thread.
        pageCount = 0;
        reloadGrid();
        dismissProgress();
    }

    public void requestRefresh() {
        handler.sendEmptyMessage(2);
    }

    public void showAdIfNeeded() {
        if (adLoader != null && adLoader.isReady && AdConfig.adMode == 2
                && adLoader.state == 1) {
            adLoader.handler.sendEmptyMessage(0);
            // Math.random() is in [0, 1), so the delay lies between 500 and 3499 ms.
            int delay = (int) (Math.random() * 3000) + 500;
            adLoader.handler.sendEmptyMessageDelayed(1, delay);
        }
    }

    public void switchServer() {
        // The flag is checked without the lock and again inside it, so callers rotate the server
        // one at a time.
        if (!DisplayConfig.switchingServer) {
            synchronized (GUtil.class) {
                if (DisplayConfig.switchingServer) return;
                DisplayConfig.switchingServer = true;

                // This rotates at most twice while serverSwitches stays below 2.
                if (DisplayConfig.serverSwitches < 2) {
                    DisplayConfig.serverSwitches++;

                    int idCount = 0;
                    // With three ids and serverIndex 2, the next index is 3 % 3 = 0, which wraps
                    // to the first id; resetState then recounts and re-queries.
                    if (DisplayConfig.selectedIds != null && (idCount = DisplayConfig.selectedIds.size()) > 0) {
                        DisplayConfig.serverIndex++;
                        DisplayConfig.serverIndex %= idCount;
                        DisplayConfig.currentServer = DisplayConfig.selectedIds.get(DisplayConfig.serverIndex);
                        resetState();
                    }
                }
            }
        }
    }

    public boolean hasMorePages() {
        // Returns false in this class, so the early-return branch in both page moves is skipped.
        return false;
    }

    public void onLoadStateChanged(boolean enable) {
    }

    public void onPageLoaded() {

    }

    public void sendLoadMessage() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Moves to the next page in the background. In random order the
     * first press re-queries the grid and a repeated press advances.
     */
    public void nextPage() {
        synchronized(ThumbnailsGridSuperFragment.class) {
            if (!loading) {
                executor.execute(new Runnable() {
                    public void run() {
                        loading = true;
                        showAdIfNeeded();

                        if (!"RANDOM()".equals(sortBy)) {
                            if (pageIndex < pageCount - 1) {
                                goToNextPage(ThumbnailsGridSuperFragment.this);
                            }
                        } else if (pageIndex < pageCount - 2
                                && lastAction == (lastAction = R.id.button_next_thumbnails)) {
                            goToNextPage(ThumbnailsGridSuperFragment.this);
                        } else {
                            // With pageCount 10, pageIndex 9 wraps to 0, while pageIndex 8 is only
                            // re-queried in place.
                            if (pageIndex > pageCount - 2) {
                                pageIndex = 0;
                            }
                            reloadGrid();
                            loading = false;

                        }
                        loading = false;

                    }
                });
            }
        }
    }

    public static void goToNextPage(final ThumbnailsGridSuperFragment fragment) {
        fragment.pageIndex++;
        // For ratings or downloads, pageIndex 4, 10, 16 and so on make (pageIndex + 2) * 8 a
        // multiple of 48, two pages before each block boundary, and StatsUpdateTask then runs on
        // its own short-lived thread.
        if (("ratings".equals(fragment.sortBy) ||
                "downloads".equals(fragment.sortBy)) &&
                (fragment.pageIndex + 2) * 8 % 48 == 0) {
            ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
            singleThreadPool.execute(new StatsUpdateTask(fragment));
            singleThreadPool.shutdown();
        }

        if (fragment.hasMorePages()){
            fragment.onLoadStateChanged(false);
            fragment.onPageLoaded();
            fragment.loading = false;
            if (fragment.loadMode != 1) {
                return;
            }
        }

        // A multiple of 6 starts a new block; for example, going from 5 to 6 moves the offset from
        // 0 to 48, so the grid must be re-queried. Otherwise the page is already in items and
        // message 0 is enough.
        if (fragment.pageIndex * 8 % 48 == 0) {
            fragment.reloadGrid();
            fragment.loading = false;
            return;
        }

        fragment.handler.sendEmptyMessage(0);
        fragment.loading = false;
    }

    /**
     * Moves to the previous page in the background. In random order the
     * first press re-queries the grid and a repeated press goes back.
     */
    public void previousPage() {
        synchronized(ThumbnailsGridSuperFragment.class) {
            if (!loading) {
                executor.execute(new Runnable() {
                    public void run() {
                        loading = true;
                        showAdIfNeeded();

                        if (!"RANDOM()".equals(sortBy)) {
                            if (pageIndex > 0) {
                                goToPreviousPage(ThumbnailsGridSuperFragment.this);
                            }
                        } else if (pageIndex > 0
                                && lastAction == (lastAction = R.id.button_prev_thumbnails)) {
                            goToPreviousPage(ThumbnailsGridSuperFragment.this);
                        } else {
                            if (pageIndex <= 0) {
                                pageIndex = 0;
                            }
                            reloadGrid();
                            loading = false;

                        }
                        loading = false;
                    }
                });
            }
        }
    }

    public static void goToPreviousPage(final ThumbnailsGridSuperFragment fragment) {
        // the block boundary is checked against the page being left
        int previousIndex = fragment.pageIndex--;
        if (fragment.hasMorePages()) {
            fragment.onLoadStateChanged(false);
            fragment.onPageLoaded();
            fragment.loading = false;
            if (fragment.loadMode != 1) {
                return;
            }
        }

        // Leaving page 6 for page 5 drops the offset from 48 to 0, so a new query is needed.
        if (previousIndex * 8 % 48 == 0) {
            fragment.reloadGrid();
            fragment.loading = false;
            return;
        }

        fragment.handler.sendEmptyMessage(0);
        fragment.loading = false;
    }

    public void reloadGrid() {
        // A category with no items also leaves pageCount at 0, so such lists are recounted on
        // every reload.
        if (pageCount == 0) {
            computePageCount();
        }

        queryItems();

        handler.sendEmptyMessage(0);
    }

    public void queryItems() {
        database = WallpaperDatabase.getInstance(context);
        // Integer division rounds down to the block start: pageIndex 13 gives 104 / 48 = 2, so the
        // offset is 96.
        offset =  pageIndex * 8 / 48 * 48;
        items = database.queryByCategory(DisplayConfig.categoryFilter,
                AdConfig.picsBonusLevel, AdConfig.picsBasicLevel, sortBy, sortOrder,
                offset, 48);
    }

    public void reloadInBackground() {
        // Each call gets its own thread; shutdown lets the submitted reload finish before the
        // thread ends.
        ExecutorService singleThreadPool =
                Executors.newSingleThreadExecutor();
        singleThreadPool.execute(new Runnable() {
            public void run() {
                reloadGrid();
            }
        });
        singleThreadPool.shutdown();
    }

    public void computePageCount() {
        database = WallpaperDatabase.getInstance(context);
        totalCount = database.countByCategory(
                DisplayConfig.categoryFilter, AdConfig.picsBonusLevel, AdConfig.picsBasicLevel);
        // Rounds up: 50 items give 7 pages, and 48 items give exactly 6.
        if (totalCount % 8 != 0) {
            pageCount = (totalCount / 8)
                    + 1;
        } else {
            pageCount = (totalCount / 8);
        }
    }

    /**
     * Clears the paging counters and reloads the grid in the background.
     */
    public void resetState() {
        // pageIndex is kept, so the new query starts at the block that holds the current page.
        totalCount = 0;
        pageCount = 0;
        offset = 0;
        lastAction = -1;

        //reload
        reloadInBackground();
    }

    /**
     * Resets all state fields to their default state.
     */
    public void resetFields() {
        // Clearing dataRequested and adapterReady lets the next lifecycle start a fresh load and
        // build a new adapter; items are not cleared.
        userVisible = false;
        activityCreated = false;
        dataRequested = false;
        adapterReady = false;
        loading = false;

        pageIndex = 0;
        totalCount = 0;
        pageCount = 0;
        offset = 0;
        lastAction = -1;
    }

    /* Grid item click listener. */
    public AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                    // Only non-null items open the detail screen; position is the clicked cell in
                    // the grid.
                    WallpaperItem item = (WallpaperItem) parent.getItemAtPosition(position);
                    if (item != null) {
                        Intent i = new Intent(context, DetailActivity.class);
                        i.putExtra("filename", item.filename);
                        i.putExtra("requestCode", requestCode);
                        i.putExtra("position", position);
                        startActivityForResult(i, requestCode);
                    }
                }
    };

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View clickedView) {
            // One listener serves both page buttons; any other id is ignored.
            switch(clickedView.getId()) {
                case R.id.button_prev_thumbnails: previousPage(); break;
                case R.id.button_next_thumbnails: nextPage(); break;
            }
        }
    };

    @Override
    public void onDestroy() {
        if (adLoader != null) adLoader.destroy();
        super.onDestroy();
    }

}
