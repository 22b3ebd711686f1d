/*
 * Base activity for the app's screens. initialize copies a bundled SQLite database out of the
 * assets on first run, measures the screen once to size the thumbnails, and loads stored level
 * settings into static config fields. openFavorites and showSearchDialog query WallpaperDatabase
 * and start FavoritesActivity or SearchActivity with a result count and, for search, a SQL
 * condition. Lifecycle callbacks report pause and resume to Umeng analytics, and onStart hands the
 * activity to AdManager and schedules ad reloads. State is shared through static fields of
 * AdConfig, DisplayConfig and AdManager, and through preference flags that let each first-run step
 * happen once.
 */
package quavilia.hot.anime.girls;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.umeng.analytics.MobclickAgent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.core.WallpaperDatabase;
import app.core.DisplayConfig;
import app.core.AdManager;
import app.core.PrefsHelper;
import app.core.AdConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SuperActivity extends AppCompatActivity {

    /**
     * Copies assets/info.db into the app's database directory when the "alreadyCopyDatabaseFile"
     * flag is unset. The count argument is the retry depth. On any exception the flag is cleared
     * and the method calls itself with count + 1, so calls with count 0, 1, 2 and 3 give at most
     * four attempts before the error is left printed.
     */
    public void copyDatabase(int count) {
        PrefsHelper preferencesHelper = PrefsHelper.getInstance(getApplicationContext());

        try {
            if (!preferencesHelper.preferences.getBoolean("alreadyCopyDatabaseFile", false)) {
                File databasePath = getDatabasePath("info.db");
                // On a fresh install the databases directory may not exist yet, so it is created
                // before the file.
                File folder = new File(databasePath.getParent());

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // If the file already exists this does nothing, and the FileOutputStream below
                // truncates and overwrites it.
                databasePath.createNewFile();
                try (InputStream inputStream = getAssets().open("info.db");
                     FileOutputStream outputStream = new FileOutputStream(databasePath)) {
                    // Data is copied in 1 KB chunks. Only length bytes are written each pass
                    // because the last read is usually short, and read returns -1 at the end of
                    // the asset.
                    byte[] buffer = new byte[1024];
                    int length;

                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                }
                // The try-with-resources block has already closed both streams here, so the flag
                // is set only after a complete copy.
                preferencesHelper.preferences.edit().putBoolean("alreadyCopyDatabaseFile", true).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The flag is cleared so the next attempt, or the next launch, copies the file again.
            preferencesHelper.preferences.edit().putBoolean("alreadyCopyDatabaseFile", false).apply();

            if (count < 3) {
                copyDatabase(count + 1);
            }
        }
    }

    /**
     * The favorites are counted first, so an empty list shows a toast instead of opening an empty
     * screen. The count is passed on as the "favoritesTotalCounts" extra.
     */
    public void openFavorites() {
        WallpaperDatabase database = WallpaperDatabase.getInstance(SuperActivity.this);
        int favoritesTotalCounts = database.countFavorites();

        if (favoritesTotalCounts > 0) {
            Intent nextActivity = new Intent(SuperActivity.this, FavoritesActivity.class);
            nextActivity.putExtra("favoritesTotalCounts", favoritesTotalCounts);
            ContextCompat.startActivity(SuperActivity.this, nextActivity, null);
        } else {
            showToast(getString(R.string.toast_no_favorites));
        }
    }

    /**
     * Shows a text-input dialog. Its positive button turns the typed words into an OR'ed title
     * LIKE condition, counts the matches, and either opens SearchActivity or explains why it did
     * not.
     */
    public void showSearchDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(SuperActivity.this);
        builder.title(getString(R.string.dialog_search_title));
        builder.inputType(InputType.TYPE_CLASS_TEXT);

        String hint = getString(R.string.dialog_search_hint);
        MaterialDialog.InputCallback inputCallback = new MaterialDialog.InputCallback() {
            public void onInput(MaterialDialog d, CharSequence i) {
            }
        };
        // Input field setup: hint, empty prefill, empty input allowed
        builder.input(hint, "", true, inputCallback);

        builder.positiveText(getString(R.string.dialog_search_positive));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
                EditText editText = dialog.getInputEditText();

                if (editText != null) {
                    String input = editText.getText().toString().trim();

                    // The trimmed input must have at least 2 characters; a single character gets
                    // the keywords toast.
                    if (input.length() > 1) {
                        // The split is on a single space or a comma. Consecutive separators yield
                        // empty strings, which the length check below drops together with
                        // one-letter words.
                        String[] arrKeys = input.split(" |,");
                        String sqlKey = "";
                        int nCountKeys = 0;

                        // For example, "cat, dog" splits into "cat", "", "dog", and the loop
                        // builds "(title LIKE '%cat%' OR title LIKE '%dog%'" before the closing
                        // parenthesis is added.
                        for (String strKey : arrKeys) {
                            if ((strKey != null) && (strKey.length() > 1)) {
                                nCountKeys++;

                                if (nCountKeys == 1) {
                                    sqlKey += "(title LIKE '%";
                                } else {
                                    sqlKey += " OR title LIKE '%";
                                }

                                // Quotes are doubled so the keyword stays inside the SQL literal
                                sqlKey += strKey.replace("'", "''") + "%'";
                            }
                        }

                        // sqlKey stays empty when every token is shorter than 2 characters, as in
                        // "a b", so that case also gets the keywords toast.
                        if (sqlKey.length() > 1) {
                            sqlKey += ")";

                            WallpaperDatabase database =
                                    WallpaperDatabase.getInstance(SuperActivity.this);
                            // The count uses the current AdConfig.picsBonusLevel and
                            // picsBasicLevel, which loadSettings fills from preferences.
                            int searchTotalCounts =
                                    database.countWhere(sqlKey, AdConfig.picsBonusLevel, AdConfig.picsBasicLevel);

                            if (searchTotalCounts > 0) {
                                Intent nextActivity =
                                        new Intent(SuperActivity.this, SearchActivity.class);
                                nextActivity.putExtra("searchTotalCounts", searchTotalCounts);
                                // SearchActivity receives the finished condition string together
                                // with the count computed for it.
                                nextActivity.putExtra("sqlKey", sqlKey);
                                ContextCompat.startActivity(SuperActivity.this,
                                        nextActivity, null);
                            } else {
                                showToast(getString(R.string.toast_no_search_results));
                            }
                        } else {
                            showToast(getString(R.string.toast_type_correct_keywords));
                        }
                    } else {
                        showToast(getString(R.string.toast_type_correct_keywords));
                    }

                    dialog.dismiss();
                }
            }
        });

        builder.negativeText(getString(R.string.dialog_search_native));
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
            }
        });

        builder.show();
    }

    /**
     * Initializes content application
     */
    public void initialize() {
        // TabActivity.onCreate calls this before it creates the tab fragments. The database file
        // is copied first, then the thumbnail sizes and levels are placed in the static config
        // fields.
        copyDatabase(0);
        calculateScreenSize();
        loadSettings();
    }

    /**
     * Each stored integer defaults to 0 when absent. Because onStart sets up ads only when
     * categoryLevel > 0, a fresh install with no stored levels skips ad setup.
     */
    public void loadSettings() {
        PrefsHelper preferencesHelper
                = PrefsHelper.getInstance(getApplicationContext());
        AdConfig.categoryLevel = preferencesHelper.preferences.getInt("categoryLv", 0);
        AdConfig.picsBasicLevel = preferencesHelper.preferences.getInt("picsBasicLv", 0);
        AdConfig.picsBonusLevel = preferencesHelper.preferences.getInt("picsBonusLv", 0);
        AdConfig.adLevel = preferencesHelper.preferences.getInt("ADLv", 0);
        DisplayConfig.mainServer = preferencesHelper.preferences.getInt("mainServer", 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every onPause and onResume of a subclass is reported, so analytics sees a matching pause
        // for each resume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Points an existing AdManager at the activity now starting, so it works with the visible
        // screen.
        if (AdManager.instance != null)
            AdManager.instance.activity = this;
        // Runs only while AdManager.enabled is true. Both branches set it to false, so the setup
        // happens once until enabled is set to true again.
        if (AdManager.enabled && AdConfig.categoryLevel > 0) {
            AdManager adManager = AdManager.getInstance(this);
            adManager.initAll();

            if (AdConfig.adDisabled == 0) {
                // Only when adDisabled is 0 is the reload delay copied from AdConfig and the first
                // message scheduled with it.
                AdManager.reloadDelay = AdConfig.reloadDelay;
                adManager.scheduleMessage(AdManager.reloadDelay);
                AdManager.enabled = false;
            } else {
                AdManager.enabled = false;
            }
        }
    }

    /**
     * Works out screen size
     */
    public void calculateScreenSize() {
        PrefsHelper preferencesHelper
                = PrefsHelper.getInstance(getApplicationContext());

        // The first run measures the display and stores the results.
        if (!preferencesHelper.preferences.getBoolean("alreadyCalculateScreen", false)) { // first run
            // 0. Get metrics
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // 1. Screen size and aspect ratio
            DisplayConfig.portraitWidth = displayMetrics.widthPixels;
            DisplayConfig.portraitHeight = displayMetrics.heightPixels;
            // For a 1080 x 1920 display the ratio is 1080 / 1920 = 0.5625.
            DisplayConfig.aspectRatio = (float) DisplayConfig.portraitWidth / (float) DisplayConfig.portraitHeight;
            // 2. Get bar heights and margins
            int statusBarHeight;
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                // The system status bar height is reduced by 2 pixels. If the resource is missing,
                // the code falls back to 25 dp, for example 75 px at density 3.0.
                statusBarHeight = getResources().getDimensionPixelSize(id) - 2;
            } else {
                statusBarHeight = dpToPx(this, 25);
            }
            int tabbarHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);
            int footbarHeight = getResources().getDimensionPixelSize(R.dimen.foot_bar_height);
            int thumbnailMargin = getResources().getDimensionPixelSize(R.dimen.thumbnails_margin);

            // contentHeight is the screen height left after the status, tab and foot bars.
            int contentHeight = DisplayConfig.portraitHeight - (statusBarHeight + tabbarHeight + footbarHeight);
            // Four rows, each with a margin above and below, use 8 × thumbnailMargin of vertical
            // space.
            int marginsHeight = 4 * (thumbnailMargin * 2);

            int gridHeight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android 9 and later, a status bar taller than 100 px is not subtracted, and
                // the grid takes the full height minus the tab and foot bars.
                if (statusBarHeight > 100) {
                    gridHeight = DisplayConfig.portraitHeight - (tabbarHeight + footbarHeight);
                    gridHeight -= marginsHeight;
                } else {
                    gridHeight = contentHeight - marginsHeight;
                }
            } else {
                gridHeight = contentHeight - marginsHeight;
            }

            // 3. Calculate thumbnail size
            DisplayConfig.smallWidth = (int) ((DisplayConfig.portraitWidth - (thumbnailMargin * 2) * 2) / 2.0f);
            DisplayConfig.smallHeight = (int) (gridHeight / 4.0f);
            // 4. Save to preferences
            preferencesHelper.preferences.edit().putInt("thumbWidth", DisplayConfig.smallWidth).apply();
            preferencesHelper.preferences.edit().putInt("thumbHeight", DisplayConfig.smallHeight).apply();
            preferencesHelper.preferences.edit().putInt("screenWidth", DisplayConfig.portraitWidth).apply();
            preferencesHelper.preferences.edit().putInt("screenHeight", DisplayConfig.portraitHeight).apply();
            preferencesHelper.preferences.edit().putBoolean("alreadyCalculateScreen", true).apply();
        } else { // 另外不是第一次运行，再次加载保存的偏好值，而不是再次计算它们
            // If a stored size is missing, the current static value is kept.
            DisplayConfig.smallWidth = preferencesHelper.preferences.getInt("thumbWidth", DisplayConfig.smallWidth);
            DisplayConfig.smallHeight = preferencesHelper.preferences.getInt("thumbHeight", DisplayConfig.smallHeight);
            // 5. Get screen sizes
            DisplayConfig.portraitWidth = preferencesHelper.preferences.getInt("screenWidth", -1);
            DisplayConfig.portraitHeight = preferencesHelper.preferences.getInt("screenHeight", -1);
            // aspectRatio is not stored; it is recomputed from the two restored sizes.
            DisplayConfig.aspectRatio = (float) DisplayConfig.portraitWidth / (float) DisplayConfig.portraitHeight;
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 25 dp at density
     * 2.625 is 65.625, which becomes 66.
     */
    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Shows toast
     */
    public void showToast(String message) {
        // The application context is used, and any exception is only printed, so callers never see
        // a failure from showing the toast.
        try {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
