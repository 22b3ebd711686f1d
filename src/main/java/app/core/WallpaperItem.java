package app.core;

/**
 * One row of the "wps" table.
 */
public class WallpaperItem {
    public int id;
    public String filename;
    public String title;
    public int downloads;
    public int ratings;
    public String category;
    public int icheck;
}
