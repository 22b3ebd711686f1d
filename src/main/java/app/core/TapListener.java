package app.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

import quavilia.hot.anime.girls.ZoomableDraweeView;

/**
 * A double tap zooms in on the tapped point, and the next one zooms back out.
 */
public class TapListener extends GestureDetector.SimpleOnGestureListener {
    public ZoomableDraweeView view;

    public TapListener(ZoomableDraweeView view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        view.zoomTo(DisplayConfig.isZoomed ? 1.0f : 2.0f, event.getX(), event.getY());
        return true;
    }
}
