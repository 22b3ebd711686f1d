package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Wraps the "wps" table. Every statement runs while holding the WallpaperDatabase class lock, so
 * calls from different threads go through the one connection one at a time.
 */
public class WallpaperDatabase {
    public static volatile WallpaperDatabase instance = null;
    public SQLiteDatabase database;
    public WallpaperDbHelper dbHelper;

    /**
     * Double-checked lazy creation. The volatile field makes the fully built instance visible to
     * other threads. The context only matters on the first call.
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
     * Writes the item's download and rating counts to every row with that filename. Errors are
     * printed and otherwise dropped.
     */
    public void updateStats(WallpaperItem wallpaperItem) {
        try   {
            synchronized (WallpaperDatabase.class) {
                this.database.execSQL("UPDATE wps SET downloads=?,ratings=? WHERE filename=?;",
                        new Object[]{String.valueOf(wallpaperItem.downloads), String.valueOf(wallpaperItem.ratings), wallpaperItem.filename});
            }
        }
        catch   (Exception exception2) {
            exception2.printStackTrace();
        }
    }

    public int countByCategory(String s, int n2, int n3) {
        int n4 = 0;
        try {
            // "All" matches every row with a non-empty category. Any other value is bound as a
            // parameter instead of being spliced into the SQL.
            String where = !"All".equals(s) ? "category = ?" : "category != ''";
            String[] args = !"All".equals(s) ? new String[]{s} : null;
            // BETWEEN includes both ends, so n2 = 0 and n3 = 9 match ten icheck values. DISTINCT
            // means several rows for one filename count once.
            String query = "SELECT COUNT(DISTINCT filename) FROM wps WHERE " + where + " AND icheck BETWEEN " + n2 + " AND " + n3 + ";";
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery(query, args);
                if (cursor.moveToNext()) {
                    n4 = cursor.getInt(0);
                    cursor.close();
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // Stays 0 when the query fails or returns no row.
        return n4;
    }

    /**
     * Highest _id whose icheck lies in the inclusive range n2..n3. Returns 0 if the query throws.
     */
    public int getMaxId(int n2, int n3) {
        synchronized (WallpaperDatabase.class) {
            int n4 = 0;
            try   {
                Cursor cursor = this.database.rawQuery("SELECT MAX(_id) FROM wps WHERE icheck BETWEEN " + n2 + " AND " + n3 + ";", null);
                if (cursor.moveToNext())   {
                    n4 = cursor.getInt(0);
                    cursor.close();
                }
            }
            catch   (Exception exception) {
                exception.printStackTrace();
            }
            return n4;
        }
    }

    /**
     * Copies every item field into its column. A failed insert is not reported to the caller.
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
            catch   (Exception exception2) {
                exception2.printStackTrace();
            }
        }
    }

    /**
     * SQLite "LIMIT n2,n3" means skip n2 rows, then return at most n3. Only filename is filled in;
     * the favorite value is read and discarded.
     */
    public ArrayList<WallpaperItem> loadFavoriteList(int n2, int n3) {
        ArrayList<WallpaperItem> wallpaperItems = new ArrayList<WallpaperItem>();
        try   {
            synchronized (WallpaperDatabase.class) {
                // LENGTH(favorite) > 0 excludes both NULL and empty favorites. Descending order
                // compares the stored favorite values.
                Cursor cursor = this.database.rawQuery("SELECT DISTINCT filename,favorite FROM wps WHERE LENGTH(favorite) > 0 ORDER BY favorite DESC LIMIT " + n2 + "," + n3 + ";", null);
                while (cursor.moveToNext())   {
                    WallpaperItem wallpaperItem = new WallpaperItem();
                    wallpaperItem.filename = cursor.getString(cursor.getColumnIndex("filename"));
                    cursor.getString(cursor.getColumnIndex("favorite"));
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
     * s is the category ("All" for any), n2..n3 the inclusive icheck range, s2 and s3 the sort
     * column and direction, n4 the offset and n5 the page size.
     */
    public ArrayList<WallpaperItem> queryByCategory(String s, int n2, int n3, String s2, String s3, int n4, int n5) {
        ArrayList<WallpaperItem> wallpaperItems = new ArrayList<WallpaperItem>();
        try   {
            String s5;
            String[] args;
            if (!"All".equals(s))   {
                s5 = "category = ?";
                args = new String[]{s};
            }
            else   {
                s5 = "category != ''";
                args = null;
            }
            synchronized (WallpaperDatabase.class) {
                // s2 and s3 go into the SQL as raw text, so they must be a valid column name and
                // ASC or DESC.
                Cursor cursor = this.database.rawQuery("SELECT DISTINCT filename,favorite FROM wps WHERE " + s5 + " AND icheck BETWEEN " + n2 + " AND " + n3 + " ORDER BY " + s2 + " " + s3 + " LIMIT " + n4 + "," + n5 + ";", args);
                while (cursor.moveToNext())   {
                    WallpaperItem wallpaperItem = new WallpaperItem();
                    wallpaperItem.filename = cursor.getString(cursor.getColumnIndex("filename"));
                    cursor.getString(cursor.getColumnIndex("favorite"));
                    wallpaperItems.add(wallpaperItem);
                }
                cursor.close();
            }
            return wallpaperItems;
        }
        catch   (Exception exception) {
            exception.printStackTrace();
            return wallpaperItems;
        }
    }

    /**
     * Counts distinct filenames with a non-empty favorite, matching the rows loadFavoriteList can
     * return.
     */
    public int countFavorites() {
        int n2 = 0;
        try   {
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery("SELECT COUNT(DISTINCT filename) FROM wps WHERE LENGTH(favorite) > 0;", null);
                if (cursor.moveToNext())   {
                    n2 = cursor.getInt(0);
                    cursor.close();
                }
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
        }
        return n2;
    }

    /**
     * s is the filename and s2 the new favorite value; the bind array lists them in SQL order.
     * Passing "" takes the file out of every favorite query.
     */
    public void setFavorite(String s, String s2) {
        try   {
            synchronized (WallpaperDatabase.class) {
                this.database.execSQL("UPDATE wps SET favorite = ? WHERE filename = ?;", new Object[]{s2, s});
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns the favorite of the first matching row, or "" when no row matches or the query
     * fails. A NULL column comes back as null.
     */
    public String getFavorite(String s) {
        String string = "";
        try   {
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery("SELECT favorite FROM wps WHERE filename = ?;", new String[]{s});
                if (cursor.moveToNext())   {
                    string = cursor.getString(0);
                }
                cursor.close();
            }
        }
        catch   (Exception exception) {
            exception.printStackTrace();
            return string;
        }
        return string;
    }

    /**
     * where is inserted verbatim and must be a complete SQL boolean expression. The icheck range
     * is inclusive.
     */
    public int countWhere(String where, int startIdx, int endIdx) {
        int total = 0;
        try {
            synchronized (WallpaperDatabase.class) {
                Cursor cursor = this.database.rawQuery(
                    "SELECT COUNT(DISTINCT filename) FROM wps WHERE "
                    + where + " AND icheck BETWEEN " + startIdx + " AND " + endIdx + ";", null);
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
     * wallType is inserted verbatim as a WHERE condition. Results are newest _id first, pageSize
     * rows after skipping offset.
     */
    public ArrayList<WallpaperItem> queryWallpapers(String wallType, int startIdx,
            int endIdx, int offset, int pageSize) {
        ArrayList<WallpaperItem> results = new ArrayList<WallpaperItem>();
        try {
            synchronized (WallpaperDatabase.class) {
                Cursor c = database.rawQuery(
                    "SELECT DISTINCT filename,favorite FROM wps WHERE "
                    + wallType + " AND icheck BETWEEN " + startIdx + " AND " + endIdx
                    + " ORDER BY _id DESC LIMIT " + offset + "," + pageSize + ";", null);
                while (c.moveToNext()) {
                    WallpaperItem wi = new WallpaperItem();
                    wi.filename = c.getString(c.getColumnIndex("filename"));
                    c.getString(c.getColumnIndex("favorite"));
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
     * Takes the last path segment up to its first dot, so a path ending "/abc.tmp.jpg" matches
     * filename "abc". Setting icheck to 999 drops the file from any range whose upper bound is
     * below 999.
     */
    public void markChecked(Uri uri) {
        try   {
            String s = uri.getPath();
            int n2 = s.lastIndexOf("/");
            if (n2 != -1)   {
                s = s.substring(n2 + 1);
            }
            int n3 = s.indexOf(".");
            if (n3 != -1)   {
                s = s.substring(0, n3);
            }
            synchronized (WallpaperDatabase.class) {
                this.database.execSQL("UPDATE wps SET icheck = 999 WHERE filename = ?", new Object[]{s});
            }
        }
        catch   (Exception exception2) {
            exception2.printStackTrace();
        }
    }

    /**
     * Opens the writable database here, so the first getInstance call may do disk work.
     */
    public WallpaperDatabase(Context context) {
        dbHelper = WallpaperDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }
}
