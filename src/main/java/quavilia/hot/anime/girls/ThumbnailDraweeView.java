/*
 * Fresco image view for grid thumbnails. setPhotoUri builds a controller for a uri, reuses the
 * view's previous controller, and attaches a listener whose failure handler links load errors back
 * to WallpaperDatabase and the owning ThumbnailsGridSuperFragment. The intermediate and final
 * image callbacks only cast to ImageInfo and forward to the base listener. All four constructors
 * end in init, which does nothing here.
 */
package quavilia.hot.anime.girls;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import com.facebook.imagepipeline.image.ImageInfo;

import app.core.WallpaperDatabase;

/**
 * Drawee View of thumbnail
 */
public class ThumbnailDraweeView extends SimpleDraweeView {

    public ThumbnailDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public ThumbnailDraweeView(Context context) {
        super(context);
        init();
    }

    public ThumbnailDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThumbnailDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
    }

    /**
     * The fragment's context becomes the caller context. The uri is captured so the failure
     * handler can mark that exact image.
     */
    public void setPhotoUri(final Uri uri, final ThumbnailsGridSuperFragment fragment) {
        PipelineDraweeControllerBuilder controllerBuilder
                = Fresco.newDraweeControllerBuilder()
                .setCallerContext(fragment.getContext())
                .setUri(uri)
                .setOldController(getController());

        controllerBuilder.setControllerListener(new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, (ImageInfo) imageInfo, animatable);
            }

            @Override
            public void onIntermediateImageSet(String id, Object imageInfo) {
                super.onIntermediateImageSet(id, (ImageInfo) imageInfo);
            }

            // A failure whose message contains "reset" marks the uri as checked, but only while
            // the fragment still has a context, then asks the fragment to switch to the next
            // server. Errors here are logged so the callback never throws.
            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                if (throwable != null) {
                    try {
                        String exceptionMessage = throwable.getMessage();
                        if (exceptionMessage != null && exceptionMessage.contains("reset")) {
                            if (fragment.getContext() != null) {
                                WallpaperDatabase database =
                                        WallpaperDatabase.getInstance(fragment.getContext());
                                database.markChecked(uri);
                            }
                            fragment.switchServer();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                super.onIntermediateImageFailed(id, throwable);
            }
        });

        // Setting the new controller replaces the old one and starts the request for the new uri.
        setController(controllerBuilder.build());
    }
}
