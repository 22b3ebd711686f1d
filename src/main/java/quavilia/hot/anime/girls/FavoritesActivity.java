/*
 * Sets the shared layout and adds the favorites fragment to its fragment frame. The count passed
 * to the fragment comes from the intent's "favoritesTotalCounts" extra.
 */
package quavilia.hot.anime.girls;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

/**
 * Hosts the favorites grid; the count comes from the main screen.
 */
public class FavoritesActivity extends SuperActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        FavoritesFragment favoritesFragment = FavoritesFragment.getInstance();
        // Without that extra the count passed is 0.
        favoritesFragment.setTotalCount(getIntent().getIntExtra("favoritesTotalCounts", 0));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_layout, favoritesFragment);
        transaction.commit();
    }
}
