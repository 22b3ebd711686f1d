/*
 * Main screen. It runs SuperActivity.initialize, puts the latest, top and random fragments into a
 * ViewPager through TabPagerAdapter, and links the pager to a SmartTabLayout with custom
 * icon-and-text tabs. fragments and tabTitles are parallel lists filled in the same order as the
 * positions in setupTabs, so indexes 0, 1 and 2 must keep matching. The menu opens search or
 * favorites through SuperActivity, onPrepareOptionsMenu makes the overflow icons visible by
 * reflection, and back asks before exiting.
 */
package quavilia.hot.anime.girls;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Main screen with the latest, top and random tabs
 */
public class TabActivity extends SuperActivity {

    public SmartTabLayout tabLayout;

    public Toolbar toolbar;

    public ViewPager viewPager;
    /**
     * The adapter reads the outer fragments and tabTitles lists directly, so its page count and
     * titles follow whatever those lists hold.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Saved state is ignored
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged treat every page as changed, so the ViewPager
         * fetches the items again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Pager adapter
     */
    public TabPagerAdapter pagerAdapter;

    public ArrayList<TabSuperFragment> fragments = new ArrayList<TabSuperFragment>();

    public ArrayList<String> tabTitles = new ArrayList<String>();

    public TabSuperFragment latestFragment;

    public TabSuperFragment topFragment;

    public TabSuperFragment randomFragment;

    /**
     * onCreate calls this before tabLayout.setViewPager, and the tab views are built from this
     * provider when the pager is attached.
     */
    public void setupTabs(SmartTabLayout viewPagerTab) {
        final LayoutInflater inflater = LayoutInflater.from(viewPagerTab.getContext());
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View tab = inflater.inflate(R.layout.custom_tab_icon_and_text, container, false);
                ImageView icon = tab.findViewById(R.id.custom_tab_icon);
                TextView text = tab.findViewById(R.id.custom_tab_text);
                // Any position other than 0, 1 or 2 keeps the layout's default icon and text.
                switch (position) {
                    default:
                        break;
                    case 0:
                        icon.setImageResource(R.drawable.tab_latest);
                        text.setTextColor(getResources().getColor(R.color.tab_latest_color));
                        text.setText(R.string.tab_latest);
                        break;
                    case 1:
                        icon.setImageResource(R.drawable.tab_top);
                        text.setTextColor(getResources().getColor(R.color.tab_top_color));
                        text.setText(R.string.tab_top);
                        break;
                    case 2:
                        icon.setImageResource(R.drawable.tab_random);
                        text.setTextColor(getResources().getColor(R.color.tab_random_color));
                        text.setText(R.string.tab_random);
                        break;
                }
                return tab;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity);
        // initialize fills the static screen and level settings before the fragments below are
        // created.
        initialize();
        // Setup toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup view pager and tabs
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.viewpagertab);
        setupTabs(tabLayout);
        // Each getInstance call returns the one fragment object for its class and resets its
        // fields if it already exists, so a recreated activity reuses the same fragments.
        latestFragment = TabLatestFragment.getInstance();
        fragments.add(latestFragment);
        tabTitles.add(getString(R.string.tab_latest));
        topFragment = TabTopFragment.getInstance();
        fragments.add(topFragment);
        tabTitles.add(getString(R.string.tab_top));
        randomFragment = TabRandomFragment.getInstance();
        fragments.add(randomFragment);
        tabTitles.add(getString(R.string.tab_random));
        pagerAdapter = new TabPagerAdapter(
                getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, an offscreen limit of 2 keeps every page alive once it has been
        // created.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows an exit confirmation and is consumed, so the screen stays until the answer.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            try {
                MaterialDialog.Builder builder
                        = new MaterialDialog.Builder(TabActivity.this);
                builder.title(getString(R.string.dialog_exit_title));
                String message = getString(R.string.dialog_exit_message);
                builder.content(message);
                builder.positiveText(getString(R.string.dialog_positive));
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        // Ends the whole process, not just this activity.
                        System.exit(0);
                    }
                });
                builder.negativeText(getString(R.string.dialog_native));
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                    }
                });
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
            case R.id.menu_search:
                showSearchDialog();
                break;
            case R.id.menu_favorites:
                openFavorites();
                break;
        }

        // Even after search or favorites is handled, the item still goes to the base class, which
        // decides the return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            // Reflection is tried only on menus whose class is named MenuBuilder. A failure is
            // logged, and the menu still shows, without icons.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method method = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(TabActivity.class.getSimpleName(),
                            "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
