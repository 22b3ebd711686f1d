/*
 * Wraps one writable SQLite database from WallpaperDbHelper as a singleton and runs all reads and
 * writes on the wps table. Each query runs while holding the WallpaperDatabase class lock, so
 * calls from different threads are serialized. Each query method catches exceptions and prints
 * them, returning 0, "" or the list built so far instead of throwing. The listing methods fill in
 * only filename, and counts use COUNT(DISTINCT filename), so one count method and one listing
 * method with the same filter can be paired for paging.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class WallpaperDatabase {
    /**
     * volatile makes the double-checked creation in getInstance visible across threads.
     */
    public static volatile WallpaperDatabase instance = null;
    public SQLiteDatabase database;
    public WallpaperDbHelper dbHelper;

    /**
     * Only the first context is used; later calls return the existing instance.
     */
    public static WallpaperDatabase getInstance(Context context)   {
        if (WallpaperDatabase.instance == null)   {
            synchronized (WallpaperDatabase.class) {
                if (WallpaperDatabase.instance == null)   {
                    WallpaperDatabase.instance = new WallpaperDatabase(context);
                }
            }
        }
        return WallpaperDatabase.instance;
    }

    /**
     * Updates every row with that filename; downloads and ratings are bound as strings.
     */
    public void updateStats(WallpaperItem wallpaperItem) {
        try   {
            synchronized (WallpaperDatabase.class) {
                this.database.execSQL("UPDATE wps SET downloads=?,ratings=? WHERE filename=?;",
                        new Object[]{String.valueOf(wallpaperItem.downloads), String.valueOf(wallpaperItem.ratings), wallpaperItem.filename});
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
        }
    }

    public int countByCategory(String category, int minIcheck, int maxIcheck) {
        int count = 0;
        try {
            // The clause and its arguments are chosen together: "All" means any non-empty category
            // and has no placeholder, so args is null.
            String where = !"All".equals(category) ? "category = ?" : "category != ''";
            String[] args = !"All".equals(category) ? new String[]{category} : null;
            // BETWEEN includes both ends, so minIcheck = 0 and maxIcheck = 9 match ten icheck values.
            // DISTINCT means several rows for one filename count once.
            String query = "SELECT COUNT(DISTINCT filename) FROM wps WHERE " + where + " AND icheck BETWEEN " + minIcheck + " AND " + maxIcheck + ";";
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery(query, args);
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                    cursor.close();
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return count;
    }

    /**
     * Highest _id whose icheck lies in the inclusive range minIcheck..maxIcheck. Returns 0 if the
     * query throws.
     */
    public int getMaxId(int minIcheck, int maxIcheck) {
        // The lock is taken outside the try, so it is held for the whole query and the cursor
        // reads.
        synchronized (WallpaperDatabase.class) {
            int maxId = 0;
            try   {
                Cursor cursor = this.database.rawQuery("SELECT MAX(_id) FROM wps WHERE icheck BETWEEN " + minIcheck + " AND " + maxIcheck + ";", null);
                if (cursor.moveToNext())   {
                    maxId = cursor.getInt(0);
                    cursor.close();
                }
            }
            catch   (Exception exception) {
                exception.printStackTrace();
            }
            return maxId;
        }
    }

    /**
     * The row keeps the item's own id as _id. SQLiteDatabase.insert reports a failure such as a
     * constraint conflict by returning -1 rather than throwing, and that result is not checked
     * here.
     */
    public void insertItem(WallpaperItem wallpaperItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", Integer.valueOf(wallpaperItem.id));
        contentValues.put("filename", wallpaperItem.filename);
        contentValues.put("title", wallpaperItem.title);
        contentValues.put("downloads", Integer.valueOf(wallpaperItem.downloads));
        contentValues.put("ratings", Integer.valueOf(wallpaperItem.ratings));
        contentValues.put("category", wallpaperItem.category);
        contentValues.put("icheck", Integer.valueOf(wallpaperItem.icheck));
        synchronized (WallpaperDatabase.class)   {
            try   {
                this.database.insert("wps", null, contentValues);
            }
            catch   (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * SQLite "LIMIT offset,limit" means skip offset rows, then return at most limit. Only filename
     * is filled in.
     */
    public ArrayList<WallpaperItem> loadFavoriteList(int offset, int limit) {
        ArrayList<WallpaperItem> wallpaperItems = new ArrayList<WallpaperItem>();
        try   {
            synchronized (WallpaperDatabase.class) {
                // LENGTH(favorite) > 0 drops both empty and NULL values, because LENGTH(NULL) is
                // NULL. Example: offset 20, limit 10 returns rows 21 to 30 of the sorted result.
                Cursor cursor = this.database.rawQuery("SELECT DISTINCT filename,favorite FROM wps WHERE LENGTH(favorite) > 0 ORDER BY favorite DESC LIMIT " + offset + "," + limit + ";", null);
                while (cursor.moveToNext())   {
                    WallpaperItem wallpaperItem = new WallpaperItem();
                    wallpaperItem.filename = cursor.getString(cursor.getColumnIndex("filename"));
                    wallpaperItems.add(wallpaperItem);
                }
                cursor.close();
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
        }
        return wallpaperItems;
    }

    /**
     * category is "All" for any, minIcheck..maxIcheck the inclusive icheck range, sortColumn and
     * sortOrder the sort column and direction, limit the page size.
     */
    public ArrayList<WallpaperItem> queryByCategory(String category, int minIcheck, int maxIcheck, String sortColumn, String sortOrder, int offset, int limit) {
        ArrayList<WallpaperItem> wallpaperItems = new ArrayList<WallpaperItem>();
        try   {
            String where;
            String[] args;
            // Same rule as countByCategory, so the two give matching totals and pages for one
            // category.
            if (!"All".equals(category))   {
                where = "category = ?";
                args = new String[]{category};
            }
            else   {
                where = "category != ''";
                args = null;
            }
            synchronized (WallpaperDatabase.class) {
                // sortColumn and sortOrder go into the SQL as raw text, so they must be a valid column
                // name and ASC or DESC.
                Cursor cursor = this.database.rawQuery("SELECT DISTINCT filename,favorite FROM wps WHERE " + where + " AND icheck BETWEEN " + minIcheck + " AND " + maxIcheck + " ORDER BY " + sortColumn + " " + sortOrder + " LIMIT " + offset + "," + limit + ";", args);
                while (cursor.moveToNext())   {
                    WallpaperItem wallpaperItem = new WallpaperItem();
                    wallpaperItem.filename = cursor.getString(cursor.getColumnIndex("filename"));
                    wallpaperItems.add(wallpaperItem);
                }
                cursor.close();
            }
            return wallpaperItems;
        }
        catch   (Exception exception) {
            // A failure partway through the cursor loop returns the items collected before it.
            exception.printStackTrace();
            return wallpaperItems;
        }
    }

    /**
     * Uses the same non-empty favorite filter as loadFavoriteList, giving the total for paging
     * that list.
     */
    public int countFavorites() {
        int count = 0;
        try   {
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery("SELECT COUNT(DISTINCT filename) FROM wps WHERE LENGTH(favorite) > 0;", null);
                if (cursor.moveToNext())   {
                    count = cursor.getInt(0);
                    cursor.close();
                }
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
        }
        return count;
    }

    /**
     * favorite is the new value for filename; the bind array lists them in SQL order.
     * Passing "" takes the file out of every favorite query.
     */
    public void setFavorite(String filename, String favorite) {
        try   {
            synchronized (WallpaperDatabase.class) {
                this.database.execSQL("UPDATE wps SET favorite = ? WHERE filename = ?;", new Object[]{favorite, filename});
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads only the first matching row. The result is "" when there is no row or on error, and
     * null when the stored value is NULL.
     */
    public String getFavorite(String filename) {
        String favorite = "";
        try   {
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery("SELECT favorite FROM wps WHERE filename = ?;", new String[]{filename});
                if (cursor.moveToNext())   {
                    favorite = cursor.getString(0);
                }
                cursor.close();
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
            return favorite;
        }
        return favorite;
    }

    /**
     * where is spliced into the SQL as raw text and must be a valid condition; pair it with
     * queryWallpapers using the same clause and range.
     */
    public int countWhere(String where, int minIcheck, int maxIcheck) {
        int total = 0;
        try {
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery(
                    "SELECT COUNT(DISTINCT filename) FROM wps WHERE "
                    + where + " AND icheck BETWEEN " + minIcheck + " AND " + maxIcheck + ";", null);
                if (cursor.moveToNext())
                    total = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * where is inserted verbatim as a WHERE condition. Results are newest _id first, pageSize
     * rows after skipping offset.
     */
    public ArrayList<WallpaperItem> queryWallpapers(String where, int minIcheck,
            int maxIcheck, int offset, int pageSize) {
        ArrayList<WallpaperItem> results = new ArrayList<WallpaperItem>();
        try {
            synchronized (WallpaperDatabase.class) {
                // DISTINCT covers filename and favorite together, so a filename whose rows hold
                // different favorite values appears more than once.
                Cursor c = database.rawQuery(
                    "SELECT DISTINCT filename,favorite FROM wps WHERE "
                    + where + " AND icheck BETWEEN " + minIcheck + " AND " + maxIcheck
                    + " ORDER BY _id DESC LIMIT " + offset + "," + pageSize + ";", null);
                while (c.moveToNext()) {
                    WallpaperItem wi = new WallpaperItem();
                    wi.filename = c.getString(c.getColumnIndex("filename"));
                    results.add(wi);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Reduces the URI to its last path segment cut at the first dot, then sets icheck to 999 on
     * every row with that name. Example: path "/wp/abc.def.jpg" gives "abc.def.jpg", then "abc".
     * Queries whose maxIcheck is below 999 then skip that file. A URI with no path makes getPath
     * return null; the resulting exception is caught and printed.
     */
    public void markChecked(Uri uri) {
        try   {
            String filename = uri.getPath();
            int slash = filename.lastIndexOf("/");
            if (slash != -1)   {
                filename = filename.substring(slash + 1);
            }
            int dot = filename.indexOf(".");
            if (dot != -1)   {
                filename = filename.substring(0, dot);
            }
            synchronized (WallpaperDatabase.class) {
                this.database.execSQL("UPDATE wps SET icheck = 999 WHERE filename = ?", new Object[]{filename});
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Opens the writable database once; the singleton shares this connection across every caller.
     */
    public WallpaperDatabase(Context context) {
        dbHelper = WallpaperDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }
}
