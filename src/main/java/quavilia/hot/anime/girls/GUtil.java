/*
 * Client for the wallpaper servers, one shared instance. loadAllServers does its work on a single
 * background thread. It reads the config from the server_host setting and stores the server list,
 * selected ids, levels and ad settings. It then adds new catalog rows from the current server to
 * the database and finally asks the fragment to refresh. syncRemoteByOrder and addRemoteRatings
 * use the same get helper against host(currentServer). Image URLs are built from that host, and
 * downloadDetail hands the full-size URL to Fresco.
 */
package quavilia.hot.anime.girls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AdConfig;
import app.core.AdLoader;
import app.core.AdManager;
import app.core.DisplayConfig;
import app.core.PrefsHelper;
import app.core.WallpaperDatabase;
import app.core.WallpaperItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the wallpaper servers. The first config comes from the server_host setting; it names
 * the servers, and DisplayConfig.currentServer is the one in use.
 */
public class GUtil {
    public static volatile GUtil instance = null;
    public Context context;
    /**
     * Empty until a config loads; host() falls back to the server_host setting meanwhile.
     */
    public ArrayList<String> servers = new ArrayList<String>();
    /**
     * One thread, so loadAllServers and addRemoteRatings tasks run one at a time in the order they
     * were queued.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public static GUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (GUtil.class) {
                if (instance == null) {
                    instance = new GUtil(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public GUtil(Context context) {
        this.context = context;
    }

    /**
     * Host and port of a server id; before the config is loaded, the setting.
     */
    public String host(int server) {
        // Any id outside the list, such as -1 or any id before the config arrives, uses the
        // setting.
        if (server >= 0 && server < servers.size()) return servers.get(server);
        return context.getString(R.string.server_host);
    }

    public String get(String host, String path) throws IOException {
        // Plain HTTP to host plus path, with connect and read each limited to 10 seconds.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status but 200 throws, with the path and code in the message.
            if (connection.getResponseCode() != 200) throw new IOException(path + ": HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is always closed.
            connection.disconnect();
        }
    }

    /**
     * URLEncoder turns a space into "+", so "a b" becomes "a+b"; on an exception the value is
     * returned unencoded.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * In the background: loads the config into the preferences and the ad settings, adds the
     * catalog rows after the newest one held, then asks the grid to reload.
     */
    public void loadAllServers(final ThumbnailsGridSuperFragment fragment) {
        // Called on the caller's thread, before the background task is queued.
        fragment.sendLoadMessage();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed request or a missing required key throws into the catch below,
                    // skipping every later step except requestRefresh.
                    JSONObject config = new JSONObject(get(context.getString(R.string.server_host), "/config"));
                    JSONArray list = config.getJSONArray("servers");
                    ArrayList<String> hosts = new ArrayList<String>();
                    for (int i = 0; i < list.length(); i++) hosts.add(list.getString(i));
                    // The list is filled completely before it replaces servers.
                    servers = hosts;
                    JSONArray ids = config.getJSONArray("selectedIds");
                    ArrayList<Integer> selected = new ArrayList<Integer>();
                    for (int i = 0; i < ids.length(); i++) selected.add(ids.getInt(i));
                    DisplayConfig.selectedIds = selected;

                    SharedPreferences.Editor editor = PrefsHelper.getInstance(context).preferences.edit();
                    // getInt throws if any of these five keys is missing, so all five are
                    // required.
                    for (String key : new String[]{"categoryLv", "picsBasicLv", "picsBonusLv", "ADLv", "mainServer"}) {
                        editor.putInt(key, config.getInt(key));
                    }
                    // apply updates the in-memory preferences at once, so loadSettings, called
                    // next, reads the new values.
                    editor.apply();
                    if (fragment.getActivity() instanceof SuperActivity) {
                        ((SuperActivity) fragment.getActivity()).loadSettings();
                    }
                    // Runs after loadSettings, so it takes whatever mainServer holds at that
                    // point.
                    DisplayConfig.currentServer = DisplayConfig.mainServer;

                    // From here optInt and optString keep the current value when a key is absent,
                    // so these keys are optional.
                    AdConfig.adMode = config.optInt("adMode", AdConfig.adMode);
                    AdConfig.adPriority = config.optInt("adPriority", AdConfig.adPriority);
                    AdConfig.useAdmob = config.optInt("useAdmob", AdConfig.useAdmob);
                    AdConfig.useFacebook = config.optInt("useFacebook", AdConfig.useFacebook);
                    AdConfig.useUnity = config.optInt("useUnity", AdConfig.useUnity);
                    AdConfig.adInterval = config.optInt("adInterval", AdConfig.adInterval);
                    AdConfig.reloadDelay = config.optInt("reloadDelay", AdConfig.reloadDelay);
                    AdConfig.adDisabled = config.optInt("adDisabled", AdConfig.adDisabled);
                    AdLoader.admobAppId = config.optString("admobAppId", AdLoader.admobAppId);
                    AdLoader.amazonAppKey = config.optString("amazonAppKey", AdLoader.amazonAppKey);
                    AdLoader.facebookAppId = config.optString("facebookAppId", AdLoader.facebookAppId);
                    AdManager.bannerUnitId = config.optString("bannerUnitId", AdManager.bannerUnitId);
                    AdManager.facebookPlacementId = config.optString("facebookPlacementId", AdManager.facebookPlacementId);
                    AdManager.unityGameId = config.optString("unityGameId", AdManager.unityGameId);
                    AdManager.unityPlacementId = config.optString("unityPlacementId", AdManager.unityPlacementId);
                    // initAds is posted to the main thread because this code runs on the executor
                    // thread, and it runs after the ad settings above are assigned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.initAds();
                        }
                    });

                    WallpaperDatabase database = WallpaperDatabase.getInstance(context);
                    // after is the largest id held within the icheck range, so only newer rows
                    // come back, from the server just made current.
                    JSONArray rows = new JSONArray(get(host(DisplayConfig.currentServer), "/catalog?after="
                            + database.getMaxId(AdConfig.picsBonusLevel, AdConfig.picsBasicLevel)));
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        WallpaperItem item = new WallpaperItem();
                        item.id = row.getInt("_id");
                        item.filename = row.getString("filename");
                        item.title = row.getString("title");
                        item.downloads = row.getInt("downloads");
                        item.ratings = row.getInt("ratings");
                        item.category = row.getString("category");
                        item.icheck = row.getInt("icheck");
                        // Rows are inserted one at a time; a malformed row throws, stops the loop
                        // and keeps the rows already inserted.
                        database.insertItem(item);
                    }
                    if (rows.length() > 0) {
                        // Signalled only when at least one new row arrived.
                        fragment.onLoadStateChanged(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try, so the refresh is requested after success and after any
                // failure, on the executor thread.
                fragment.requestRefresh();
            }
        });
    }

    /**
     * Writes the server's downloads and ratings of one 48-row block, ordered by order, into the
     * database. Returns how many rows came.
     */
    public int syncRemoteByOrder(String order, String category, int offset) {
        try {
            // Runs on the calling thread and blocks until the request finishes or times out.
            JSONArray rows = new JSONArray(get(host(DisplayConfig.currentServer), "/stats?order=" + encode(order)
                    + "&category=" + encode(category) + "&offset=" + offset));
            WallpaperDatabase database = WallpaperDatabase.getInstance(context);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                WallpaperItem item = new WallpaperItem();
                // Only filename, downloads and ratings are set; the rest of each item keeps its
                // default.
                item.filename = row.getString("filename");
                item.downloads = row.getInt("downloads");
                item.ratings = row.getInt("ratings");
                database.updateStats(item);
            }
            // The number of rows received; an empty answer and a failure both give 0.
            return rows.length();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Counts one rating for the file on the server, in the background.
     */
    public void addRemoteRatings(final String filename) {
        // Failures are only logged; the rating is not retried.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    get(host(DisplayConfig.currentServer), "/rate?filename=" + encode(filename));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public String thumbnailUrl(String filename, int server) {
        return "http://" + host(server) + "/thumb/" + encode(filename) + ".jpg";
    }

    public String detailUrl(Context context, String filename, int server) {
        // Same pattern as thumbnailUrl, under /full/.
        return "http://" + host(server) + "/full/" + encode(filename) + ".jpg";
    }

    /**
     * Shows the full image in the view; DetailFragment.dataLoaded becomes true once it is set.
     */
    public void downloadDetail(DetailFragment fragment, final ZoomableDraweeView view, String filename, int server) {
        view.setController(Fresco.newDraweeControllerBuilder()
                .setCallerContext(fragment)
                .setUri(detailUrl(context, filename, server))
                .setOldController(view.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        // The size goes to the view first, then dataLoaded is set; dataLoaded is
                        // static, so it is shared by every DetailFragment.
                        view.setImageSize(imageInfo.getWidth(), imageInfo.getHeight());
                        DetailFragment.dataLoaded = true;
                    }
                })
                .build());
    }
}
