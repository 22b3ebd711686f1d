/*
 * Shows one wallpaper by hosting the shared DetailFragment. The file name, list position and
 * request code come from the launching intent; obtain() hands them to the fragment before it is
 * placed into fragment_layout. Permission results arrive at the activity and are passed on to that
 * fragment.
 */
package quavilia.hot.anime.girls;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

public class DetailActivity extends SuperActivity {

    public DetailFragment detailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        Intent intent = this.getIntent();

        if (intent != null) {
            final String filename = intent.getStringExtra("filename");
            // Defaults: position -1 when absent, requestCode 0; FavoritesFragment and
            // DetailFragment treat code 2 specially.
            final int position = intent.getIntExtra("position", -1);
            final int requestCode = intent.getIntExtra("requestCode", 0);

            detailFragment = DetailFragment.obtain(filename, position, requestCode);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replaced at once, so a fragment restored after a recreation leaves before it is shown.
            transaction.replace(R.id.fragment_layout, detailFragment);
            transaction.commitNow();
        }
    }

    /**
     * ActivityCompat.requestPermissions is called with this activity in saveImage, so the result
     * lands here and must be forwarded for the save to resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (detailFragment != null)
            detailFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
