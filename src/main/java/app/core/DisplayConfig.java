/*
 * Holds process-wide display and browsing state in static fields: screen and image sizes, drawing
 * rectangles, the category filter, server selection, paging indices and playback flags. There are
 * no methods; the static block only gives starting values. Fields not named in it, such as
 * isZoomed, mainServer, latestLoaded and topLoaded, start at Java defaults (false or 0), and
 * cropRect, imageMatrix and roundingParams start null.
 */
package app.core;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.facebook.drawee.generic.RoundingParams;

import java.util.ArrayList;

public class DisplayConfig {
    public static boolean isZoomed;
    public static RoundingParams roundingParams;
    public static int portraitWidth = 480;
    public static int portraitHeight = 800;
    /**
     * Matches the portrait defaults: 800 / 480 = 1.6.
     */
    public static float aspectRatio = 1.6f;
    public static int smallWidth = 320;
    public static int smallHeight = 240;
    public static float baseWidth = 480.0f;
    public static float baseHeight = 800.0f;
    public static float maxWidth = 1000.0f;
    public static float maxImageHeight = 1000.0f;
    public static RectF cropRect;
    public static Matrix imageMatrix;
    public static boolean imageDrawn;
    /**
     * Field initializers and the static block run in textual order at class load, so drawRect and
     * the four rectangles below all exist before first use.
     */
    public static RectF drawRect = new RectF();
    public static RectF frameRect;
    public static RectF viewRect;
    public static RectF srcRect;
    public static RectF dstRect;
    public static float scale;
    public static boolean imageReady;
    public static String categoryFilter;
    public static int currentServer;
    public static ArrayList<Integer> selectedIds;
    public static boolean layoutDone;
    public static int startIndex;
    public static int endIndex;
    public static boolean autoPlay;
    public static boolean isEnabled;
    public static boolean isMuted;
    public static boolean isPaused;
    public static boolean switchingServer;
    public static boolean latestLoaded;
    public static boolean topLoaded;
    public static int mainServer;
    public static boolean imageLoaded;
    public static int totalCount;
    public static int serverIndex;
    public static int serverSwitches;
    public static int itemCount;

    static {
        frameRect = new RectF();
        viewRect = new RectF();
        srcRect = new RectF();
        dstRect = new RectF();
        scale = 0.0f;
        imageReady = false;
        // "All" is the value WallpaperDatabase treats as no category filter.
        categoryFilter = "All";
        currentServer = 0;
        // One mutable list shared by every caller; nothing here synchronizes access to it.
        selectedIds = new ArrayList<Integer>();
        layoutDone = false;
        startIndex = 0;
        endIndex = 0;
        autoPlay = true;
        isEnabled = true;
        isMuted = false;
        isPaused = false;
        switchingServer = false;
        imageLoaded = false;
        totalCount = 0;
        serverIndex = 0;
        serverSwitches = 0;
        itemCount = 0;
    }
}
