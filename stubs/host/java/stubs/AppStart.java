// The start command's host: starts the stub wallpaper server, launches TabActivity in
// Robolectric, lets the first page load, prints what the main screen shows and writes a PNG.
// Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.WallpaperItem;
import quavilia.hot.anime.girls.R;
import quavilia.hot.anime.girls.TabActivity;
import quavilia.hot.anime.girls.ThumbnailsGridSuperFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds or the time runs out.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The stub server on the port of the app's server_host setting.
     */
    public static WallpaperServer startServer() throws Exception {
        String host = RuntimeEnvironment.getApplication().getString(R.string.server_host);
        WallpaperServer server = new WallpaperServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        server.start();
        return server;
    }

    @Test
    public void start() throws Exception {
        WallpaperServer server = startServer();
        try {
            TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
            ThumbnailsGridSuperFragment latest = activity.latestFragment;
            waitFor(() -> latest.adapter != null && latest.adapter.getCount() == 8, 30000);
            waitFor(() -> false, 3000);

            StringBuilder tabs = new StringBuilder();
            for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
                View tab = activity.tabLayout.getTabAt(i);
                tabs.append(i == 0 ? "" : " | ").append(((TextView) tab.findViewById(R.id.custom_tab_text)).getText());
            }
            System.out.println("Tabs: " + tabs);
            System.out.println("Page " + (latest.pageIndex + 1) + " of " + latest.pageCount + " (" + latest.totalCount + " wallpapers):");
            for (int i = 0; i < latest.adapter.getCount(); i++) {
                System.out.println("  " + ((WallpaperItem) latest.adapter.getItem(i)).filename);
            }

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // the thumbnails fade in from the first draw, on the looper's clock
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
