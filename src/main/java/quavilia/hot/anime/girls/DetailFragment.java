/*
 * Shows one wallpaper full screen with a download percentage, an ad area and four actions: back,
 * set as wallpaper, save to the Pictures folder and toggle favorite. A single fragment instance is
 * reused: obtain() and init() swap in a new file and clear the state, and onCreateView hands back
 * the same view tree after resetting it. Each action locks DetailFragment.class, then checks the
 * static dataLoaded gate and its own in-progress flag. Save and wallpaper fetch the image through
 * Fresco's pipeline. Background callbacks report to messageHandler through numbered messages
 * instead of touching views directly.
 */
package quavilia.hot.anime.girls;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.binaryresource.FileBinaryResource;

import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;

import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.AdConfig;
import app.core.AdLoader;
import app.core.AdManager;
import app.core.CdnRequestFactory;
import app.core.DetailLoadTask;
import app.core.DisplayConfig;
import app.core.LoadingDialog;
import app.core.MessageHandler;
import app.core.TapListener;
import app.core.WallpaperDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetailFragment extends SuperFragment {

    /**
     * Kept across view recreations so the shared instance inflates its layout only once.
     */
    public View rootView;
    public String filename;
    public int position;
    /**
     * toggleFavorite compares the new favorite state with this value to choose result code 10 or
     * 11.
     */
    public boolean wasFavorite = false;
    public Group adGroup;
    public ImageView favoriteButton;
    public ProgressBar progressBar;
    public TextView progressText;
    public FrameLayout backLayout;
    public FrameLayout wallpaperLayout;
    public FrameLayout saveLayout;
    public FrameLayout favoriteLayout;
    public ZoomableDraweeView imageView;
    public LoadingDialog loadingDialog;

    /**
     * Each in-progress flag blocks a second start of the same action until its work ends; init
     * clears all three.
     */
    public boolean wallpaperInProgress = false;
    public boolean saveInProgress = false;
    public boolean favoriteInProgress = false;
    /**
     * Static gate: saveImage, toggleFavorite and setWallpaper return at once while it is false,
     * and init sets it back to false for each new file.
     */
    public static boolean dataLoaded = false;
    public String note;

    /**
     * Set to 1 by saveImage; onRequestPermissionsResult re-runs the save only for code 1.
     */
    public static int permissionRequestCode;
    /**
     * Receives work from pipeline and worker threads as numbered messages: 0 carries a progress
     * value, 2 follows each save or wallpaper outcome, 3 goes with toastText.
     */
    public MessageHandler messageHandler = new MessageHandler(this);

    public AdLoader adLoader;

    public int requestCode;

    /**
     * Lets addRemoteRatings run only once per init, however often the wallpaper action is tapped.
     */
    public boolean wallpaperRequested = false;

    /**
     * Exceptions are swallowed, so a dialog whose window is already gone cannot crash the caller.
     */
    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Starts loading the full image into imageView from the server currently chosen in
        // DisplayConfig.
        GUtil.getInstance(context).downloadDetail(this, imageView, filename, DisplayConfig.currentServer);

        // Used as the hierarchy's progress image, so the pipeline's level changes drive the
        // percentage text through ProgressDrawable.
        ProgressDrawable progressDrawable = new ProgressDrawable();

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setProgressBarImage(progressDrawable)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();

        imageView.setHierarchy(hierarchy);

        // Math.random() is below 1, so the index runs from 0 to 8.
        final int layoutIndex = (int) (Math.random() * 9);
        adLoader = new AdLoader(getActivity(), rootView, layoutIndex);

        adLoader.load();
        showAd(getActivity());


        // DetailLoadTask gets this fragment and runs on its own thread, off the main thread.
        Executors.newSingleThreadExecutor().execute(new DetailLoadTask(this));

    }

    @Override
    public void onAttach(Context context) {

        // Stored before super.onAttach; showToast, the dialogs and the pipeline callbacks use it.
        this.context = context;

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A reused instance keeps its old view. A view that still has a parent cannot be added to
        // a new container, so it is detached first. Progress, favorite state and the ad group are
        // then reset so the new file starts clean.
        if (rootView != null) {

            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null)
                parent.removeView(rootView);

            progressText.setText("0%");
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            favoriteButton.setSelected(false);

            adGroup.setVisibility(View.GONE);

            return rootView;
        }

        rootView = inflater.inflate(R.layout.detail_fragment, container, false);

        imageView = rootView.findViewById(R.id.detail_image);
        // Pinch and tap handling on the image goes through TapListener.
        imageView.setTapListener(new TapListener(imageView));

        adGroup = rootView.findViewById(R.id.ad_layout_group);

        progressBar = rootView.findViewById(R.id.detail_progress);
        progressText = rootView.findViewById(R.id.detail_progress_txt);

        backLayout = rootView.findViewById(R.id.detail_back_layout);
        // One listener serves all four actions and dispatches on the view id.
        backLayout.setOnClickListener(clickListener);

        wallpaperLayout = rootView.findViewById(R.id.detail_wallpaper_layout);
        wallpaperLayout.setOnClickListener(clickListener);

        saveLayout = rootView.findViewById(R.id.detail_save_layout);
        saveLayout.setOnClickListener(clickListener);

        favoriteLayout = rootView.findViewById(R.id.detail_favorite_layout);
        favoriteLayout.setOnClickListener(clickListener);

        favoriteButton = rootView.findViewById(R.id.detail_favorite_button);

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Cleared so the next showLoadingDialog builds a dialog with the current context. Pending
        // messages are dropped so none reaches views of a destroyed fragment.
        loadingDialog = null;

        if (messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);

        if (adLoader != null)
            adLoader.destroy();

    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.detail_back_layout:
                    Activity a = getActivity();
                    if (a != null) a.finish();
                    break;
                case R.id.detail_wallpaper_layout:
                    // The rating call does not depend on setWallpaper getting past its dataLoaded
                    // check; it runs on the first tap either way.
                    startWallpaper(DetailFragment.this);
                    if (!wallpaperRequested) {
                        wallpaperRequested = true;
                        GUtil.getInstance(context).addRemoteRatings(filename);
                    }
                    break;

                case R.id.detail_save_layout:
                    startSave(DetailFragment.this);
                    break;

                case R.id.detail_favorite_layout:
                    startFavorite(DetailFragment.this);
                    break;
            }
        }
    };

    /**
     * The static helpers only forward to the instance methods.
     */
    public static void startWallpaper(DetailFragment detailFragment) {
        detailFragment.setWallpaper();
    }

    public static void startSave(DetailFragment detailFragment) {
        detailFragment.saveImage();
    }

    public static void startFavorite(DetailFragment detailFragment) {
        detailFragment.toggleFavorite();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is ever requested, so checking the first entry is enough. An
        // interrupted request gives an empty array and falls into the refusal toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == 1) {
                saveImage();
            }

        } else {

            showToast(getString(R.string.toast_save_permission_required));
        }
    }

    /**
     * One fragment shared by every DetailActivity, created under double-checked locking; volatile
     * makes the constructed object visible to other threads.
     */
    public static volatile DetailFragment instance = null;

    public static DetailFragment obtain(String filename, int position, int requestCode) {

        if (instance == null) {
            synchronized (DetailFragment.class) {
                if (instance == null)
                    instance = new DetailFragment();
            }
        }
        // Runs for a new instance and for a reused one alike, replacing the file and clearing the
        // flags.
        instance.init(filename, position, requestCode);

        return instance;
    }

    public void init(String filename, int position, int requestCode) {

        this.filename = filename;
        this.position = position;
        this.requestCode = requestCode;
        wallpaperInProgress = false;
        saveInProgress = false;
        favoriteInProgress = false;
        // Blocks the actions until loading for the new file sets the gate again.
        dataLoaded = false;
        wallpaperRequested = false;
    }

    public void showToast(String text) {

        try {
            // The application context lets the toast outlive the fragment; failures are only
            // logged.
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With adMode 0 nothing happens. Otherwise each call either schedules the ad or counts a miss.
     * Once failCount reaches backoffStep, isShowing is set and the next call schedules message 0.
     * For example, with backoffStep 3 and a count starting at 0, the third call sets the flag and
     * the fourth schedules.
     */
    public void showAd(Activity activity) {
            if (AdConfig.adMode == 0)
                return;
        if (AdManager.isShowing) {
            AdManager.getInstance(activity).scheduleMessage(0);
        } else {
            AdManager.failCount++;
            if (AdManager.failCount >= AdManager.backoffStep)
                AdManager.isShowing = true;
        }
    }

    public void setFavoriteSelected(boolean selected) {
        favoriteButton.setSelected(selected);
    }

    /**
     * After the gate checks, the save needs mounted storage and the write permission. Without the
     * permission it asks for it and leaves; the granted result calls this method again. The image
     * goes to Pictures as the file name plus ".jpg". A copy already in Fresco's disk cache is
     * copied byte for byte at once. Otherwise the decoded bitmap is fetched and re-encoded as JPEG
     * in a callback.
     */
    public final void saveImage() {

        synchronized (DetailFragment.class) {

            if (!dataLoaded || saveInProgress)
                return;

            try {

                saveInProgress = true;

                // Without mounted external storage nothing is created and the flag is released.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    showToast(getString(R.string.no_sd_card));
                    saveInProgress = false;
                    return;
                }

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    permissionRequestCode = 1;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    saveInProgress = false;
                    return;
                }

                showLoadingDialog(getString(R.string.saving_image));

                // The public Pictures directory is created if needed.
                final String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();

                final String jpgName = filename + ".jpg";

                File d = new File(directory);

                if (!d.exists())
                    d.mkdirs();

                // The target file is created before the image is fetched; a failed fetch deletes it.
                File imageFile = new File(directory, jpgName);

                if (!imageFile.exists())
                    imageFile.createNewFile();


                // Built the same way as in setWallpaper, so both fetch the same URL.
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(GUtil.getInstance(context.getApplicationContext()).detailUrl(context.getApplicationContext(), filename, DisplayConfig.currentServer)));

                builder.setProgressiveRenderingEnabled(true);

                ImageRequest imageRequest = builder.build();


                // The lookup finds the file only if this key matches the one used during the
                // download; GApplication sets the same CdnRequestFactory as Fresco's cache key
                // factory.
                File f = getCachedFile(CdnRequestFactory.getInstance(context.getPackageName()).getEncodedCacheKey(imageRequest, this));

                if (f != null) {

                    // Copies in 1 KB chunks until read returns no more bytes; both streams close
                    // even if a write fails.
                    try (FileInputStream in = new FileInputStream(f);
                         FileOutputStream out = new FileOutputStream(imageFile)) {

                        byte[] buffer = new byte[1024];
                        int length;

                        while ((length = in.read(buffer)) > 0)
                            out.write(buffer, 0, length);
                    }

                    // The media scanner broadcast makes the new file visible to gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(imageFile);
                    intent.setData(uri);
                    context.sendBroadcast(intent);

                    showToast(getString(R.string.saving_image_success));
                    dismissLoadingDialog();
                    saveInProgress = false;

                } else {

                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);

                    BaseBitmapDataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(Bitmap bitmap) {


                            if (bitmap == null) {
                                messageHandler.sendToast(getString(R.string.saving_image_failed));
                                messageHandler.sendEmptyMessage(2);
                                return;
                            }

                            File appDir = new File(Environment.getExternalStorageDirectory(), "Wallworks");

                            if (!appDir.exists())
                                appDir.mkdir();

                            File file = new File(directory, jpgName);

                            try {

                                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                    // Quality 100 re-encodes the decoded pixels, unlike the cached
                                    // path, which keeps the downloaded bytes.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                    fileOutputStream.flush();
                                }

                                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.fromFile(file);
                                scanIntent.setData(uri);
                                context.sendBroadcast(scanIntent);

                                messageHandler.sendToast(getString(R.string.saving_image_success));
                                messageHandler.sendEmptyMessage(2);

                            } catch (IOException e) {

                                messageHandler.sendEmptyMessage(2);
                                messageHandler.sendToast(getString(R.string.saving_image_failed));
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            imageFile.delete();
                            messageHandler.sendToast(getString(R.string.saving_image_failed));
                            messageHandler.sendEmptyMessage(2);
                        }
                    };

                    // CallerThreadExecutor runs the callbacks on whatever thread delivers the
                    // result, which is why they report through messageHandler rather than
                    // showToast.
                    dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());

                    saveInProgress = false;
                }

            } catch (Exception e) {

                // Any exception in the synchronous part releases the flag, closes the dialog and
                // shows the failure toast.
                saveInProgress = false;

                dismissLoadingDialog();

                showToast(getString(R.string.saving_image_failed));

                e.printStackTrace();
            }
        }
    }

    // Returns the file from Fresco's main disk cache for the key, or null if it is not cached.
    public static File getCachedFile(CacheKey key) {

        return (key != null && ImagePipelineFactory.getInstance().getMainFileCache().hasKey(key)) ?
                ((FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(key)).getFile() : null;
    }

    /**
     * Flips the button at once, then writes to the database on a worker thread. The stored value
     * is the current time in milliseconds when the image becomes a favorite, and an empty string
     * when it stops being one. With requestCode 2 the activity result is 10 when the new state
     * differs from wasFavorite and 11 when it matches. For example, with wasFavorite true, one tap
     * gives 10 and a second tap gives 11; FavoritesFragment treats 10 as a removal.
     */
    public final void toggleFavorite() {

        synchronized (DetailFragment.class) {

            if (!dataLoaded || favoriteInProgress)
                return;

            favoriteInProgress = true;

            final boolean selected = favoriteButton.isSelected();

            favoriteButton.setSelected(!selected);

            // Taken here, as the worker may run after the fragment has left its activity.
            final Activity activity = getActivity();

            // A fresh single-thread pool per toggle; shutdown lets the submitted task finish and
            // then lets the thread end.
            ExecutorService pool = Executors.newSingleThreadExecutor();

            pool.execute(new Runnable() {

                @Override
                public void run() {

                    final String favorite;

                    if (!selected)
                        favorite = Long.toString(System.currentTimeMillis());
                    else
                        favorite = "";

                    WallpaperDatabase.getInstance(context.getApplicationContext()).setFavorite(filename, favorite);

                    if (requestCode == 2) {

                        if ((!selected && !wasFavorite) || (selected && wasFavorite)) {

                            Intent data = new Intent();
                            data.putExtra("filename", filename);
                            data.putExtra("position", position);
                            data.putExtra("favorite", favorite);
                            activity.setResult(10, data);

                        } else {

                            Intent data = new Intent();
                            data.putExtra("filename", filename);
                            data.putExtra("position", position);
                            data.putExtra("favorite", favorite);
                            activity.setResult(11, data);
                        }
                    }

                    favoriteInProgress = false;
                }
            });
            pool.shutdown();
        }
    }

    public void updateProgress(int progress) {

        // Below 100 only the text changes; at 100 or more both progress views are hidden.
        progressText.setText(progress + "%");

        if (progress >= 100) {
            progressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Drawable levels run from 0 to 10000, so dividing by 100 gives a percentage, e.g. level 5000
     * posts 50 with message 0.
     */
    public class ProgressDrawable extends AnimationDrawable {

        @Override
        public boolean onLevelChange(int level) {

            messageHandler.progress = (int) (level / 100f);
            messageHandler.sendEmptyMessage(0);

            return super.onLevelChange(level);
        }
    }

    /**
     * An existing dialog is closed, given the new text and shown again; this is how it switches
     * between the saving and wallpaper messages.
     */
    public void showLoadingDialog(String text) {

        try {

            if (loadingDialog == null) {

                loadingDialog = new LoadingDialog(context, text);

            } else {

                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();

                loadingDialog.message = text;

                TextView textView = loadingDialog.findViewById(R.id.tv_load_dialog);

                if (textView != null)
                    textView.setText(loadingDialog.message);
            }

            loadingDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the decoded bitmap and cuts out the part of the zoomed image that DisplayConfig
     * describes as on screen. The cut uses drawRect, the base size, aspectRatio and scale, and is
     * then set as the wallpaper. wallpaperInProgress is cleared on every outcome: success,
     * exception, null bitmap, fetch failure and the outer catch.
     */
    public final void setWallpaper() {

        synchronized (DetailFragment.class) {

            if (!dataLoaded || wallpaperInProgress)
                return;

            try {

                wallpaperInProgress = true;

                showLoadingDialog(getString(R.string.setting_wallpaper));

                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(GUtil.getInstance(context.getApplicationContext()).detailUrl(context.getApplicationContext(), filename, DisplayConfig.currentServer)));

                builder.setProgressiveRenderingEnabled(true);

                ImageRequest imageRequest = builder.build();

                DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);

                BaseBitmapDataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {

                    @Override
                    public void onNewResultImpl(Bitmap b) {

                        if (b != null) {

                            try {

                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());

                                final int width = b.getWidth();
                                final int height = b.getHeight();

                                // Bitmap pixels per unit of maxWidth, e.g. a 2160-pixel-wide
                                // bitmap with maxWidth 1080 gives 2.
                                final float pixelsPerUnit = b.getWidth() / (DisplayConfig.maxWidth);

                                // Crop the part of the zoomed image that is on screen, in view coordinates
                                int lineX, lineY, cropWidth, cropHeight;

                                // Picks the branch by shape: a bitmap wider than aspectRatio
                                // allows takes its crop width from the crop height, and a narrower
                                // one takes the height from the width. E.g. 2000×1000 with ratio
                                // 0.5625 gives 562.5 < 2000, so the wide branch runs.
                                if (height * DisplayConfig.aspectRatio < width) {

                                    // When drawRect is wider than the base width, the horizontal
                                    // crop position depends on where the drawn image sits.
                                    if (DisplayConfig.drawRect.width() > DisplayConfig.baseWidth) {

                                        if (DisplayConfig.drawRect.height() > DisplayConfig.baseHeight) {

                                            cropHeight = (int) DisplayConfig.baseHeight - 1;
                                            cropWidth = (int) (cropHeight * DisplayConfig.aspectRatio) - 1;
                                            // drawRect.top is zero or negative when the image is
                                            // panned up, so its absolute value is the hidden part
                                            // above the view.
                                            lineY = (int) Math.abs(DisplayConfig.drawRect.top);

                                        } else {

                                            cropHeight = (int) (DisplayConfig.drawRect.height()) - 1;
                                            cropWidth = (int) (cropHeight * DisplayConfig.aspectRatio) - 1;
                                            lineY = 0;
                                        }

                                        // This is how far the right edge lies past the view's
                                        // centre. If that is less than half the crop, a centred
                                        // crop would overrun the edge, so the crop's right side is
                                        // aligned with drawRect.right instead. E.g. base width
                                        // 1080, left -500, right 1660 and crop 607 give 1120 ≥
                                        // 303.5, so the crop is centred: 500 - (607-1080)/2 = 736.
                                        float edgePastCentre = (Math.abs(DisplayConfig.drawRect.right) - (DisplayConfig.baseWidth / 2));

                                        if (edgePastCentre < cropWidth / 2f) {

                                            lineX = (int) (Math.abs(DisplayConfig.drawRect.left) - (cropWidth - Math.abs(DisplayConfig.drawRect.right))) - 1;

                                        } else {
                                            lineX = (int) (Math.abs(DisplayConfig.drawRect.left) - (cropWidth - DisplayConfig.baseWidth) / 2);
                                        }


                                    } else {

                                        // The drawn image fits inside the base width, so the crop
                                        // uses its full height and is centred horizontally.
                                        cropHeight = (int) (DisplayConfig.drawRect.height()) - 1;
                                        cropWidth = (int) (cropHeight * DisplayConfig.aspectRatio) - 1;
                                        lineY = 0;
                                        lineX = (int) ((DisplayConfig.drawRect.width() - cropWidth) / 2);
                                    }

                                    // Negative starts are clamped so the crop begins inside the
                                    // image.
                                    if (lineX < 0)
                                        lineX = 0;

                                } else {

                                    // This mirrors the wide case with the axes swapped, checking
                                    // the height first and deriving crop height from width.
                                    if (DisplayConfig.drawRect.height() > DisplayConfig.baseHeight) {

                                        if (DisplayConfig.drawRect.width() > DisplayConfig.baseWidth) {

                                            cropWidth = (int) DisplayConfig.baseWidth - 1;
                                            cropHeight = (int) (cropWidth / DisplayConfig.aspectRatio) - 1;
                                            lineX = (int) Math.abs(DisplayConfig.drawRect.left);

                                        } else {

                                            cropWidth = (int) (DisplayConfig.drawRect.width()) - 1;
                                            cropHeight = (int) (cropWidth / DisplayConfig.aspectRatio) - 1;
                                            lineX = 0;
                                        }

                                        // If the bottom edge is too close to the vertical centre,
                                        // the crop is aligned with drawRect.bottom; otherwise it
                                        // is centred on the view.
                                        float edgePastCentre = (Math.abs(DisplayConfig.drawRect.bottom) - (DisplayConfig.baseHeight / 2));

                                        if (edgePastCentre < cropHeight / 2f) {

                                            lineY = (int) (Math.abs(DisplayConfig.drawRect.top) - (cropHeight - Math.abs(DisplayConfig.drawRect.bottom))) - 1;

                                        } else {

                                            lineY = (int) (Math.abs(DisplayConfig.drawRect.top) - (cropHeight - DisplayConfig.baseHeight) / 2);
                                        }

                                    } else {

                                        cropWidth = (int) (DisplayConfig.drawRect.width()) - 1;
                                        cropHeight = (int) (cropWidth / DisplayConfig.aspectRatio) - 1;
                                        lineY = (int) ((DisplayConfig.drawRect.height() - cropHeight) / 2);
                                        lineX = 0;
                                    }

                                    if (lineY < 0)
                                        lineY = 0;
                                }

                                // Convert the crop from view coordinates to bitmap pixels
                                int pixelHeight = (int) ((cropHeight / DisplayConfig.scale) * pixelsPerUnit);
                                // E.g. crop 1078, scale 2 and pixelsPerUnit 2 give 1078 px. A
                                // crop past the bitmap makes createBitmap throw, which the catch
                                // below handles.
                                int pixelWidth = (int) ((cropWidth / DisplayConfig.scale) * pixelsPerUnit);

                                // Offsets are converted the same way as sizes, e.g. lineX 736,
                                // scale 2 and 2 pixels per unit give 736.
                                int startX = (int) ((lineX / DisplayConfig.scale) * pixelsPerUnit);
                                int startY = (int) ((lineY / DisplayConfig.scale) * pixelsPerUnit);

                                // With a null matrix and no filtering, the cut region is copied as
                                // it is.
                                wallpaperManager.setBitmap(Bitmap.createBitmap(b, startX, startY, pixelWidth, pixelHeight, null, false));

                                // toastText is set before message 3 so the handler has the text
                                // when it runs.
                                messageHandler.toastText = "Set Wallpaper Success";
                                messageHandler.sendEmptyMessage(3);
                                messageHandler.sendEmptyMessage(2);
                                wallpaperInProgress = false;

                            } catch (Exception e) {

                                // A failed cut or set only sends message 2; no text is prepared.
                                messageHandler.sendEmptyMessage(2);

                                wallpaperInProgress = false;
                                e.printStackTrace();
                            }
                        } else {
                            messageHandler.sendEmptyMessage(2);
                            wallpaperInProgress = false;
                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        messageHandler.sendEmptyMessage(2);
                        wallpaperInProgress = false;
                    }
                };

                dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());

            } catch (Exception e) {
                e.printStackTrace();
                wallpaperInProgress = false;
            }
        }
    }
}
