/*
 * Gives one shared SQLiteOpenHelper for info.db at schema version 1, created lazily from the
 * application context. onCreate runs only when the framework has to create the file itself, and
 * onUpgrade does nothing.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens info.db, the catalog that SuperActivity.copyDatabase copies from the assets. The table is
 * created only when no copy is there.
 */
public class WallpaperDbHelper extends SQLiteOpenHelper {
    public static volatile WallpaperDbHelper instance = null;

    public static WallpaperDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WallpaperDbHelper.class) {
                if (instance == null) {
                    instance = new WallpaperDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public WallpaperDbHelper(Context context) {
        super(context, "info.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // favorite defaults to an empty string, which DetailLoadTask reads as not a favorite.
        db.execSQL("CREATE TABLE IF NOT EXISTS wps (_id INTEGER PRIMARY KEY, filename TEXT, title TEXT, downloads INTEGER,"
                + " ratings INTEGER, category TEXT, icheck INTEGER, favorite TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
