package quavilia.hot.anime.girls;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

/**
 * Hosts the grid of search results; the count and the title filter come from the search dialog.
 */
public class SearchActivity extends SuperActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        SearchFragment searchFragment = new SearchFragment();
        searchFragment.totalCount = getIntent().getIntExtra("searchTotalCounts", 0);
        searchFragment.sqlKey = getIntent().getStringExtra("sqlKey");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_layout, searchFragment);
        transaction.commit();
    }
}
